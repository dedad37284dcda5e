package com.ralvalio.background;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.ralvalio.ui.ui.R;
import com.ralvalio.util.BitmapMgr;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.Constants;
import com.ralvalio.util.KSharedPreference;
import com.ralvalio.ux.SettingsActivity;

import java.io.File;

/**
 * The application: holds the idle timer of the signed-in session and the shared resource helpers.
 */
public class KApplication extends Application {
	/**
	 * A session idle for longer than this is logged out: 15 minutes, the span of
	 * RemoteDataMgr.QUERY_INTERVAL.
	 */
	static final long AUTO_LOGOUT_INTERVAL = 1000 * 60 * 15;

	private static KApplication mInstance = null;
	long mLastAccessTime = 0;
	boolean mBackgroundMode = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		BitmapMgr.init(this);
		// CommonUtil's static Handler binds to the Looper of the thread that loads the class.
		CommonUtil.getHandler();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		KSharedPreference.setSharePreferenceInt(this, Constants.SCREEN_WIDTH, metrics.widthPixels);
		KSharedPreference.setSharePreferenceInt(this, Constants.SCREEN_HEIGHT, metrics.heightPixels);

		// log and download folder
		new File(Constants.sdCardDir + Constants.dataDir).mkdirs();

		setLastAccessTime();
	}

	public static KApplication getInstance() {
		return mInstance;
	}

	public static int getDimenPixelSize(int id) {
		return mInstance.getResources().getDimensionPixelSize(id);
	}

	public static int getHorizontalMargin() {
		return getDimenPixelSize(R.dimen.activity_horizontal_margin);
	}

	public static int getVerticalMargin() {
		return getDimenPixelSize(R.dimen.activity_vertical_margin);
	}

	public static String getResString(int id) {
		return mInstance.getString(id);
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(mInstance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public void setLastAccessTime() {
		mLastAccessTime = System.currentTimeMillis();
	}

	public void setBackgroundMode(boolean backgroundMode) {
		mBackgroundMode = backgroundMode;
	}

	public void performAutoLogout(Activity activity) {
		if (System.currentTimeMillis() - mLastAccessTime > AUTO_LOGOUT_INTERVAL) {
			SettingsActivity.logout(activity);
		}
	}
}
