/*
 * Validates a resident ID number step by step and returns the message for the first problem found,
 * or "" when every check passes.
 */
package com.galriren.mz.pay.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Checks of what the user types.
 */
public class Checkingroutine {

	/** The mainland resident ID card number (GB 11643): 18 characters, or the older 15 digits. */
	public static class IDCard {
		private static final List<String> PROVINCES = Arrays.asList("11", "12", "13", "14", "15",
				"21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44",
				"45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81",
				"82", "91");
		/**
		 * One weight for each of the first 17 digits.
		 */
		private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		/**
		 * Indexed by the weighted sum mod 11: a remainder of 0 expects '1', and a remainder of 2
		 * expects 'X'.
		 */
		private static final String CHECK_DIGITS = "10X98765432";

		/** "" when the number is valid, else what is wrong with it. */
		public static String IDCardValidate(String id) throws ParseException {
			if (id.length() != 15 && id.length() != 18) {
				return "身份证号码长度应该为15位或18位";
			}
			// A 15-digit number gets "19" inserted after its first six characters, so both lengths
			// yield 17 digits with an 8-digit birth date at positions 6 to 13. For example,
			// "110105800101123" becomes "11010519800101123".
			String digits = id.length() == 18 ? id.substring(0, 17)
					: id.substring(0, 6) + "19" + id.substring(6);
			if (!digits.matches("\\d{17}")) {
				return "身份证15位号码都应为数字；18位号码除最后一位外都应为数字";
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			// Strict parsing rejects dates such as 19800230 instead of rolling them over into the
			// next month.
			format.setLenient(false);
			String birth = digits.substring(6, 14);
			Date date;
			try {
				date = format.parse(birth);
			} catch (ParseException e) {
				return "身份证生日无效";
			}
			// Years before 1900 and dates after today both fail.
			if (Integer.parseInt(birth.substring(0, 4)) < 1900 || date.after(new Date())) {
				return "身份证生日不在有效范围";
			}
			if (!PROVINCES.contains(digits.substring(0, 2))) {
				return "身份证地区编码错误";
			}
			if (id.length() == 18) {
				int sum = 0;
				for (int i = 0; i < 17; i++) {
					sum += (digits.charAt(i) - '0') * WEIGHTS[i];
				}
				// Upper-casing lets a lowercase 'x' pass as the check character.
				if (Character.toUpperCase(id.charAt(17)) != CHECK_DIGITS.charAt(sum % 11)) {
					return "身份证无效，不是合法的身份证号码";
				}
			}
			return "";
		}
	}
}
