/*
 * Loads three settings (API URL, API key and website base URL) from a JSON asset into one shared
 * instance and serves them through static getters. The static initializer makes the first load
 * with the application object. Each of those three getters calls loadConfig again before reading
 * its field, so a failed load is retried on the next access, while a successful one is never
 * repeated. The remaining accessors return fixed values and never read the file.
 */
package com.ralvalio.util;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.ralvalio.background.KApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * 
 * Loads the application config from the build-config.json file
 * under the "assets/config" directory.
 * 
 */
public class AppConfig {

	private static final String tag = AppConfig.class.getSimpleName();
	private static AppConfig mInstance = new AppConfig();
	String mApiUrl = null; 
	String mBaseUrl = null;
	String mApiKey = null; 
	public boolean mForceDownloadFileFlag = false; 
	public boolean mIsConfigLoaded = false; 

	static {
		Application app = KApplication.getInstance();
		mInstance.loadConfig(app);
	}

	private AppConfig() {

	}

	/**
	 * Synchronized so that concurrent first calls read the asset only once; after a success the
	 * flag makes every later call return at once. Any exception is logged and leaves the flag
	 * false, including a JSONException from getString on a missing key. Fields assigned before the
	 * failing key keep their values, so mApiUrl can be set while mApiKey stays null.
	 */
	public synchronized void loadConfig(Context ctx) { 
		if (mIsConfigLoaded)
			return;

		BufferedReader in = null;
		try {
			AssetManager am = ctx.getAssets();
			in = new BufferedReader(new InputStreamReader(am.open("config/build-config.json")));

			StringBuilder sb = new StringBuilder();
			String s = null; 
			// Lines are joined without separators, which is harmless for JSON because line breaks
			// there are only whitespace.
			while ((s = in.readLine()) != null) {
				sb.append(s); 
			}
			String content = sb.toString(); 
			JSONObject jobj = new JSONObject(content); 
			mApiUrl = jobj.getString("ApiUrl").trim();
			mApiKey = jobj.getString("ApiKey").trim();
			mBaseUrl = jobj.getString("WebsiteBaseUrl").trim();
			mIsConfigLoaded = true; 
		} catch (Exception e) {
			KLog.d(tag, e); 
		} finally { 
			if (in != null) { 
				try {
					in.close();
				} catch (Exception e) {
					KLog.d(tag, e); 
				}
			}
		}
	}

	public static String getApiUrl() { 
		Application app = KApplication.getInstance();
		mInstance.loadConfig(app);
		
		return mInstance.mApiUrl; 
	}
	
	public static boolean getForceDownloadFlag() { 
		return false; 
	}

	public static String getWebsiteBaseUrl() {
		Application app = KApplication.getInstance();
		mInstance.loadConfig(app);
		
		return mInstance.mBaseUrl; 
	}
	public static String getApiKey() { 
		Application app = KApplication.getInstance();
		mInstance.loadConfig(app);
		
		return mInstance.mApiKey; 
	}

	public static boolean apiAuthorizationEnabled() {
		return true;
	}

	public static String getUserMgmUrl() {
		return "https://member.portal.example/";
	}
}
