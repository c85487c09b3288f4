/*
 * Pins down isNumberInPositiveWhichHasTwolengthAfterPoint2: a whole amount or one with two
 * decimals, from 1 upward, passes; anything below 1, with three decimals, empty, ending in a bare
 * point, negative or non-numeric fails.
 */
package com.galriren.mz.pay.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpresssoinValidateUtilTest {

	@Test
	public void amountsOfAtLeastOneYuanWithTwoDecimalsPass() {
		assertTrue(ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2("1"));
		assertTrue(ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2("12.34"));
	}

	@Test
	public void otherAmountsFail() {
		for (String s : new String[] { "0.99", "1.234", "", "1.", "-5", "abc" }) {
			// Each input is its own message, so a failure names the string that passed.
			assertFalse(s, ExpresssoinValidateUtil.isNumberInPositiveWhichHasTwolengthAfterPoint2(s));
		}
	}
}
