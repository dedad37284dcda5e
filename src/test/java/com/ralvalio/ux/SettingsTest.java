/*
 * Robolectric tests of the settings screen. Its three account links must open web pages under the
 * account path, and logging out must start sign-in in a cleared task and drop the old session's
 * state.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	@Test
	public void settingsOpenTheStubsLinks() throws Exception {
		SettingsActivity settings = (SettingsActivity) AppHost.open(
				AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD), R.id.settings);
		// ids and links are parallel arrays: ids[i] must open the account page named links[i].
		int[] ids = { R.id.change_username, R.id.change_password, R.id.change_email };
		String[] links = { "username", "password", "email" };
		for (int i = 0; i < ids.length; i++) {
			settings.findViewById(ids[i]).performClick();
			Intent web = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals("https://member.portal.example/account/" + links[i], web.getDataString());
		}
	}

	@Test
	public void logoutReturnsToSignInAndTheNextSignInStartsClean() throws Exception {
		SettingsActivity settings = (SettingsActivity) AppHost.open(
				AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD), R.id.settings);
		settings.findViewById(R.id.logout).performClick();
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Exactly these two flags are expected. NEW_TASK with CLEAR_TASK removes the dashboard and
		// settings from the back stack.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertTrue(settings.isFinishing());

		// A refused sign-in leaves neither the old session's data nor its token.
		assertNull(AppHost.signIn(AppHost.start(login), AppHost.FAMILY_USER, "wrong"));
		// After the refused sign-in, the links must be null and the notification list empty, so
		// nothing of the family member's session is left.
		assertNull(RemoteDataMgr.getLinks());
		assertTrue(RemoteDataMgr.getNotifications(true).isEmpty());
	}
}
