package com.galriren.mz.pay.utils;

import java.math.BigDecimal;

/**
 * Checks typed amounts.
 */
public class ExpresssoinValidateUtil {

	/** An amount in yuan: digits with at most two after the point, and at least 1. */
	public static boolean isNumberInPositiveWhichHasTwolengthAfterPoint2(String s) {
		if (s == null || !s.matches("\\d+(\\.\\d{1,2})?")) {
			return false;
		}
		return new BigDecimal(s).compareTo(BigDecimal.ONE) >= 0;
	}
}
