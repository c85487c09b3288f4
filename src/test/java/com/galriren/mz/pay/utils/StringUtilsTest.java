/*
 * Covers StringUtils.hideString(s, front, back), which keeps the first front and last back
 * characters and puts one star per hidden character between them.
 */
package com.galriren.mz.pay.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void hideStringMasksTheMiddleOneStarPerCharacter() {
		// 19 characters keep 4 + 4, leaving 11 stars.
		assertEquals("6222***********0123", StringUtils.hideString("6222021234567890123", 4, 4));
		assertEquals("王*明", StringUtils.hideString("王小明", 1, 1));
		assertEquals("张*", StringUtils.hideString("张三", 1, 0));
	}

	@Test
	public void hideStringLeavesShortStringsAlone() {
		assertEquals("张三", StringUtils.hideString("张三", 1, 1));
		// A string no longer than front plus back, including the empty string object2String gives
		// for null, comes back unchanged.
		assertEquals("", StringUtils.hideString(StringUtils.object2String(null), 4, 4));
	}
}
