/*
 * Moves KApplication's last access time back, then pauses and resumes a set-up SettingsActivity.
 * It checks that resuming starts LoginActivity only once the idle span is longer than the
 * 15-minute AUTO_LOGOUT_INTERVAL.
 */
package com.ralvalio.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralvalio.ux.LoginActivity;
import com.ralvalio.ux.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IdleLogoutTest {
	static final long MINUTE = 60 * 1000;

	@Test
	public void screenResumedAfterTheIdleLimitReturnsToSignIn() {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();

		// 14 minutes idle is under the 15-minute limit, so the resume starts nothing.
		KApplication.getInstance().mLastAccessTime = System.currentTimeMillis() - 14 * MINUTE;
		settings.pause().resume();
		assertNull(shadowOf(settings.get()).getNextStartedActivity());

		// 16 minutes is over the limit, so the resume opens the sign-in screen and finishes the
		// settings screen.
		KApplication.getInstance().mLastAccessTime = System.currentTimeMillis() - 16 * MINUTE;
		settings.pause().resume();
		Intent login = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(settings.get().isFinishing());
	}
}
