/* Stand-in for the Newland ME3x reader SDK (com.newland.mtype.module.common.emv): the issuer's answer sent back to the card. */
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {

	private String authorisationResponseCode;

	public void setAuthorisationResponseCode(String code) {
		this.authorisationResponseCode = code;
	}

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}
}
