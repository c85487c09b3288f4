package com.galriren.mz.pay.utils;

/**
 * Bank card numbers for display.
 */
public class CardUtil {

	/** The card number with all but its first and last four digits hidden. */
	public static String getCardNo(String cardNo) {
		return StringUtils.hideString(cardNo, 4, 4);
	}
}
