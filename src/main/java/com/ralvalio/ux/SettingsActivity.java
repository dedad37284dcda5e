/*
 * A settings screen whose rows open account pages or log out. The username, password and email
 * rows each open a URL from the server-provided link map under a fixed key, or else the
 * user-management login page. Logout starts the login screen in a cleared task. Resume and pause
 * switch the application's background mode, and resume also runs the auto-logout check.
 */
package com.ralvalio.ux;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.AppConfig;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GoogleAnalyticsUtil;

import java.util.Map;

public class SettingsActivity extends Activity implements View.OnClickListener{
	
	public static final String TAG = SettingsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        View v = findViewById(R.id.change_username);
        v.setOnClickListener(this);
        
        v = findViewById(R.id.change_password);
        v.setOnClickListener(this);
        
        v = findViewById(R.id.change_email);
        v.setOnClickListener(this);
        
        v = findViewById(R.id.logout);
        v.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId ();
		KApplication.getInstance ().setLastAccessTime ();
		// Looked up on each click; a missing key falls back to backUpUrl rather than failing.
		Map <String, String> linkMap = RemoteDataMgr.getLinks ();
		String backUpUrl = AppConfig.getUserMgmUrl () + "account/login";
		switch (id) {
			case R.id.change_username:
				if (linkMap.containsKey ("updateUsername")) {
					CommonUtil.showWebSite(v.getContext(), linkMap.get("updateUsername"));
				} else {
					CommonUtil.showWebSite(v.getContext(), backUpUrl);
				}
				break;
			case R.id.change_password:
				if (linkMap.containsKey ("updatePassword")) {
					CommonUtil.showWebSite(v.getContext(), linkMap.get("updatePassword"));
				} else {
					CommonUtil.showWebSite(v.getContext(), backUpUrl);
				}
				break;
			case R.id.change_email:
				if (linkMap.containsKey ("updateEmail")) {
					CommonUtil.showWebSite(v.getContext(), linkMap.get("updateEmail"));
				} else {
					CommonUtil.showWebSite(v.getContext(), backUpUrl);
				}
				break;
			case R.id.logout:
				logout (this);
				break;
		}
	}
	
	/**
	 * Static, so any Activity can use it. NEW_TASK with CLEAR_TASK makes LoginActivity the root of
	 * a fresh task, dropping the back stack, and finish ends the caller.
	 */
	public static void logout (Activity act) {
		Intent i = new Intent ();
		i.setClass (act, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		act.startActivity (i);
		act.finish ();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KApplication.getInstance ().setBackgroundMode (false);
		// Runs after leaving background mode, on every return to this screen.
		KApplication.getInstance ().performAutoLogout (this);
		GoogleAnalyticsUtil.reportScreenHit("settings");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		KApplication.getInstance ().setBackgroundMode (true);
	}
	
}
