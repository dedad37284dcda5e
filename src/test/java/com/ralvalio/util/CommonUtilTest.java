/*
 * Parses an HTTP date that uses English day and month names while the default locale is German;
 * 784126177000 ms is that instant counted from the epoch. The finally block restores the default
 * locale for later tests.
 */
package com.ralvalio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
	@Test
	public void httpDatesReadTheSameInAnyLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(784126177000L, CommonUtil.convertHttpDateToLong("Sun, 06 Nov 1994 12:49:37 GMT"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
