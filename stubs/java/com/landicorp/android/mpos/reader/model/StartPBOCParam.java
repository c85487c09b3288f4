/* Stand-in for the Landi mPOS reader SDK (com.landicorp.android.mpos.reader.model): what the app gives a chip (PBOC) transaction. */
package com.landicorp.android.mpos.reader.model;

/**
 * The stub reads back only forbidContactCard; a real reader also uses the amounts, date and time
 * in the transaction.
 */
public class StartPBOCParam {

	private byte transactionType;
	private String authorizedAmount, otherAmount, date, time;
	private boolean forbidContactCard, forceOnline, forbidMagicCard, forbidContactlessCard;

	public void setTransactionType(byte type) {
		this.transactionType = type;
	}

	public void setAuthorizedAmount(String amount12) {
		this.authorizedAmount = amount12;
	}

	public void setOtherAmount(String amount12) {
		this.otherAmount = amount12;
	}

	public void setDate(String yyMMdd) {
		this.date = yyMMdd;
	}

	public void setTime(String HHmmss) {
		this.time = HHmmss;
	}

	public void setForbidContactCard(boolean b) {
		this.forbidContactCard = b;
	}

	public void setForceOnline(boolean b) {
		this.forceOnline = b;
	}

	public void setForbidMagicCard(boolean b) {
		this.forbidMagicCard = b;
	}

	public void setForbidContactlessCard(boolean b) {
		this.forbidContactlessCard = b;
	}

	public boolean isForbidContactCard() {
		return forbidContactCard;
	}
}
