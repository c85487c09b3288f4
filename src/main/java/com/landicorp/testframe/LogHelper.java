package com.landicorp.testframe;

/**
 * Holds the screen's LogView for its log.
 */
public class LogHelper {

	private LogView view;

	public LogHelper(LogView view) {
		this.view = view;
	}
}
