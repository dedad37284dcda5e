/*
 * Robolectric tests of sign-in: the launcher activity and its fields, which screen each member
 * reaches, and how a wrong password is handled.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;


import com.ralvalio.background.KApplication;
import com.ralvalio.ui.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	@Test
	public void launcherIsTheSignInScreenOfTheApp() throws Exception {
		Activity login = AppHost.launch();
		assertTrue(RuntimeEnvironment.getApplication() instanceof KApplication);
		assertTrue(login instanceof LoginActivity);
		assertTrue(login.findViewById(R.id.user_name) instanceof EditText);
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		assertNotNull(login.findViewById(R.id.sign_in));
	}

	@Test
	public void memberWithNothingToAcceptReachesTheDashboard() throws Exception {
		// The single member has no agreement to accept and goes straight to the dashboard. The
		// family member is sent to the agreements first.
		Activity next = AppHost.signIn(AppHost.SINGLE_USER, AppHost.SINGLE_PASSWORD);
		assertTrue(next instanceof DashboardActivity);
	}

	@Test
	public void memberWithPendingAgreementsReachesThem() throws Exception {
		Activity next = AppHost.signIn(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		assertTrue(next instanceof AgreementActivity);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndOpensNothing() throws Exception {
		Activity login = AppHost.launch();
		// A refused sign-in must return null, show the server's own message, start no activity and
		// keep the sign-in screen open. A refused dashboard request, by contrast, shows the
		// generic message.
		assertNull(AppHost.signIn(login, AppHost.SINGLE_USER, "wrong"));
		assertEquals("The user name or password is incorrect.",
				AppHost.text(AppHost.popup(), R.id.warning_msg));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}
}
