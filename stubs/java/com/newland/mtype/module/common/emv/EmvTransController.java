/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.module.common.emv): controls a running chip transaction. */
package com.newland.mtype.module.common.emv;

public interface EmvTransController {
	void cancelEmv();
	void secondIssuance(SecondIssuanceRequest request);
}
