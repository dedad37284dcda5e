package com.ralvalio.ux;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.AppConfig;

import memberapi.MemberApiStub;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: starts the member API stub and the app's screens under Robolectric, types,
 * taps and waits as a user would.
 */
public class AppHost {
	public static final String FAMILY_USER = "jordan.rivera";
	public static final String FAMILY_PASSWORD = "Family-2026";
	public static final String SINGLE_USER = "casey.lee";
	public static final String SINGLE_PASSWORD = "Single-2026";

	/** The stub at the app's ApiUrl, serving the data file of -Ddata or the shipped one. */
	public static MemberApiStub startStub() throws Exception {
		return MemberApiStub.start(AppConfig.getApiUrl(), System.getProperty("data"));
	}

	/** Runs the member API stub around each test. */
	public static class Stub extends ExternalResource {
		MemberApiStub stub;

		@Override
		protected void before() throws Exception {
			stub = startStub();
		}

		@Override
		protected void after() {
			stub.stop();
		}

		/** A new stub, which knows no session. */
		public void restart() throws Exception {
			stub.stop();
			stub = startStub();
		}
	}

	/** Runs the main looper until the condition holds, for 20 s at the most. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the screen's background work run for the given time. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** The manifest's launcher activity, created, started and resumed. */
	public static Activity launch() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Types the pair into the sign-in screen and taps sign-in. Returns the screen it opens, or null
	 * when it shows a popup instead.
	 */
	public static Activity signIn(String userName, String password) throws Exception {
		Activity login = launch();
		return signIn(login, userName, password);
	}

	public static Activity signIn(Activity login, String userName, String password) throws Exception {
		Intent next = signInIntent(login, userName, password);
		return next == null ? null : start(next);
	}

	/** The intent of the screen that the sign-in opens, not yet started; null for a popup. */
	public static Intent signInIntent(Activity login, String userName, String password) {
		((EditText) login.findViewById(R.id.user_name)).setText(userName);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in).performClick();
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || popup() != null);
		return next[0];
	}

	/** Signs in and waits for the dashboard to show its data or a popup. */
	public static DashboardActivity dashboard(String user, String password) throws Exception {
		Activity next = signIn(user, password);
		if (next instanceof AgreementActivity) {
			// accepted before: the dashboard comes straight after the sign-in
			RemoteDataMgr.postAgreementAcceptedDate(true, true);
			next = signIn(user, password);
		}
		DashboardActivity dashboard = (DashboardActivity) next;
		waitUntil(() -> dashboard.dashboardDisplayed || popup() != null);
		return dashboard;
	}

	/** Taps the view and starts the screen it opens. */
	public static Activity open(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		return start(shadowOf(activity).getNextStartedActivity());
	}

	/** Drops the network, opens the screen behind the view and returns its popup's message. */
	public static String offlinePopup(Activity activity, int id) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		open(activity, id);
		waitUntil(() -> popup() != null);
		return text(popup(), R.id.warning_msg);
	}

	/** The dialog on screen, or null. */
	public static Dialog popup() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Every text shown in the view tree, in order. */
	public static List<String> visibleTexts(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return texts;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}
}
