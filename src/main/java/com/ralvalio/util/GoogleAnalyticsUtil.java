package com.ralvalio.util;

/**
 * Stand-in for the analytics service, which is not served here: each hit is only recorded in the
 * log.
 */
public class GoogleAnalyticsUtil {
	private static final String tag = GoogleAnalyticsUtil.class.getSimpleName();

	public static void reportScreenHit(String screen) {
		KLog.i(tag, "screen: " + screen);
	}

	public static void reportEvent(String category, String action) {
		KLog.i(tag, "event: " + category + ", " + action);
	}
}
