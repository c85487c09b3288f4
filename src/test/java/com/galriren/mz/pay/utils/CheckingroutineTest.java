/*
 * Checks that Checkingroutine.IDCard.IDCardValidate returns an empty string for accepted numbers,
 * whether 18 characters with an upper- or lower-case X or 15 digits, and a non-empty message for
 * rejected ones.
 */
package com.galriren.mz.pay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CheckingroutineTest {

	@Test
	public void validNumbersGiveEmpty() throws Exception {
		assertEquals("", Checkingroutine.IDCard.IDCardValidate("11010519491231002X"));
		assertEquals("", Checkingroutine.IDCard.IDCardValidate("11010519491231002x"));
		assertEquals("", Checkingroutine.IDCard.IDCardValidate("110105491231002"));
	}

	@Test
	public void invalidNumbersGiveAMessage() throws Exception {
		String[] bad = { "11010519491231002", "1101051949123100AX", "110105194902300023",
				"990105194912310021", "110105194912310021" };
		for (String id : bad) {
			// The number itself is the assertion message, so a failure names the input that was
			// wrongly accepted.
			assertNotEquals(id, "", Checkingroutine.IDCard.IDCardValidate(id));
		}
	}
}
