/*
 * Signs in as a member whose reply asks for both agreements and drives AgreementActivity through
 * them: Terms of Use first, then Release of Health Information. Each agreement is refused with a
 * toast until its accept button is on. After both are accepted the screen opens DashboardActivity,
 * and the posted acceptances make a later sign-in go straight to the dashboard.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralvalio.ui.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	/**
	 * Reads the HTML last loaded into the screen's web view, which shows the agreement text.
	 */
	String html(Activity activity) {
		return shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void bothAgreementsAreAcceptedInTurnAndRecorded() throws Exception {
		Activity agreement = AppHost.signIn(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		assertTrue(html(agreement).contains("Terms of Use"));

		// Continue is refused until the agreement on screen is accepted.
		agreement.findViewById(R.id.accept_bttn).performClick();
		// The accept button toggles, so this second tap undoes the first and continue is still
		// refused.
		agreement.findViewById(R.id.accept_bttn).performClick();
		agreement.findViewById(R.id.continue1).performClick();
		assertEquals("You must accept the Terms of Use before continuing", ShadowToast.getTextOfLatestToast());
		assertTrue(html(agreement).contains("Terms of Use"));

		agreement.findViewById(R.id.accept_bttn).performClick();
		agreement.findViewById(R.id.continue1).performClick();
		assertTrue(html(agreement).contains("Release of Health Information"));
		assertEquals("I accept the Release of Health Information",
				((TextView) agreement.findViewById(R.id.accept_text)).getText().toString());

		agreement.findViewById(R.id.accept_bttn).performClick();
		agreement.findViewById(R.id.continue1).performClick();
		Intent next = shadowOf(agreement).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(agreement.isFinishing());

		// The acceptances are posted 5 s later; then the member's next sign-in skips them.
		AppHost.settle(5000);
		// The acceptance post may land after the 5 s wait. Sign-in is therefore retried up to 20
		// times, 500 ms apart, until it opens the dashboard instead of the agreements.
		Activity dashboard = null;
		for (int i = 0; i < 20 && !(dashboard instanceof DashboardActivity); i++) {
			AppHost.settle(500);
			dashboard = AppHost.signIn(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		}
		assertTrue(dashboard instanceof DashboardActivity);
	}

	@Test
	public void releaseOfHealthInformationMustBeAcceptedToo() throws Exception {
		Activity agreement = AppHost.signIn(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		agreement.findViewById(R.id.accept_bttn).performClick();
		agreement.findViewById(R.id.continue1).performClick();
		// The first continue, after accepting only the terms, moves on to the release. This second
		// continue, without accepting the release, is refused and starts no screen.
		agreement.findViewById(R.id.continue1).performClick();
		assertEquals("You must accept the Release of Health Information before continuing",
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(agreement).getNextStartedActivity());
	}
}
