package com.ralvalio.ux;

import android.app.Activity;

import com.ralvalio.ui.ui.R;

import memberapi.MemberApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not part of the test run: starts the member API stub and the app,
 * signs in with -Duser and -Dpassword and prints the screen reached and its texts, or the popup's
 * message for a refused sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTry {
	@Test
	public void signIn() throws Exception {
		MemberApiStub stub = AppHost.startStub();
		try {
			Activity next = AppHost.signIn(System.getProperty("user", ""), System.getProperty("password", ""));
			if (next == null) {
				System.out.println("Sign-in refused: " + AppHost.text(AppHost.popup(), R.id.warning_msg));
				return;
			}
			AppHost.settle(3000);
			System.out.println("Screen reached: " + next.getClass().getSimpleName());
			for (String text : AppHost.visibleTexts(next.getWindow().getDecorView()))
				System.out.println("  " + text);
		} finally {
			stub.stop();
		}
	}
}
