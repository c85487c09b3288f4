/* Stand-in for the itron CSwiper audio reader SDK (com.itron.cswiper4): why a swipe failed to decode. */
package com.itron.cswiper4;

public enum DecodeResult {
	DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_UNKNOWN_ERROR, DECODE_COMM_ERROR
}
