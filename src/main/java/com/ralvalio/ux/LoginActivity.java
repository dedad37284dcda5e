/*
 * Runs the sign-in with the screen's two fields on an AsyncTask and routes the reply map on the
 * main thread. An empty "error" value means success, and then the "terms_of_use" and
 * "release_health_info" flags choose the next screen. mLoginTask is the only state shared between
 * the click handler and the task: it is set when a task starts and cleared when its result
 * arrives.
 */
package com.ralvalio.ux;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.KWarningPopup;

import java.util.Map;

/**
 * The sign-in screen. After a successful sign-in it opens the agreements when the server asks for
 * them, else the dashboard.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	public static final String TAG = LoginActivity.class.getSimpleName();

	LoginTask mLoginTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		View v = findViewById(R.id.sign_in);
		v.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One sign-in at a time.
		if (mLoginTask != null)
			return;

		// The user name is trimmed but the password is taken as typed, so any spaces in it count.
		String userName = ((EditText) findViewById(R.id.user_name)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();
		mLoginTask = new LoginTask(userName, password);
		mLoginTask.execute();
	}

	/**
	 * Signs in off the main thread, so that the agreements are fetched with it.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Map<String, String>> {
		String mUserName;
		String mPassword;

		LoginTask(String userName, String password) {
			mUserName = userName;
			mPassword = password;
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			// A new sign-in starts from a clean session.
			RemoteDataMgr.cleanupCache();
			return RemoteDataMgr.performLogin(mUserName, mPassword);
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			// Cleared before the result is read, so after an error popup the next tap can start a
			// new attempt.
			mLoginTask = null;

			String error = result.get("error");
			if (error.isEmpty()) {
				// Restarts the idle clock that KApplication.performAutoLogout measures, so the new
				// session is not judged idle against an older time.
				KApplication.getInstance().setLastAccessTime();
				Intent i = new Intent();
				// Either flag alone is enough: terms "no" with release "yes" still opens
				// AgreementActivity.
				if (result.get("terms_of_use").equals("yes")
						|| result.get("release_health_info").equals("yes")) {
					i.setClass(getApplicationContext(), AgreementActivity.class);
				} else {
					i.setClass(getApplicationContext(), DashboardActivity.class);
				}
				startActivity(i);
				// Finishing removes the sign-in screen, so going back from the next screen does
				// not return to it.
				finish();
			} else {
				String msg = error;
				// Only ERROR_UNKNOWN is replaced by the generic localized message; any other error
				// text is shown as received.
				if (error.equals(RemoteDataMgr.ERROR_UNKNOWN))
					msg = KApplication.getResString(R.string.generic_error_msg);
				ViewGroup root = (ViewGroup) findViewById(R.id.login_panel);
				new KWarningPopup(KApplication.getResString(R.string.generic_error_title), msg, root, LoginActivity.this);
			}
		}
	}
}
