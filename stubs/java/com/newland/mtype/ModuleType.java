/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype): the reader modules a transfer may use. */
package com.newland.mtype;

public enum ModuleType {
	COMMON_SWIPER, COMMON_ICCARD
}
