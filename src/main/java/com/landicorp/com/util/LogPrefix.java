package com.landicorp.com.util;

/** The prefix of a log line: the name of the thread that writes it. */
public class LogPrefix {

	public static String get() {
		return "[" + Thread.currentThread().getName() + "] ";
	}
}
