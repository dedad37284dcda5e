/*
 * Fetches JSON from a remote API over Apache HttpClient and parses it into static fields and small
 * holder classes for login, dashboard, benefits, ID cards, agreements and notifications.
 * postDataToCMS and getJsonFromCMS return the raw response body as a string, or an empty string
 * when an exception occurs. Each getter passes that body through getResponseStatus and then fills
 * the shared static maps and lists that the UI reads back. Most refreshes are throttled by
 * needQuery and updateQueryTime, keyed on URL plus mUserName with a 15-minute window, while
 * getJStrThroughPost uses the bare doc path, a 30-second window and mRunningQueries. performLogin
 * must succeed before the other calls, because it sets mSessionToken, which every later request
 * sends as its bearer token, and it stores an encrypted copy that resetSessionToken can restore.
 */
package com.ralvalio.background;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.ralvalio.util.AppConfig;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.KAES;
import com.ralvalio.util.KLog;
import com.ralvalio.util.KSharedPreference;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteDataMgr {
	private static String tag = RemoteDataMgr.class.getSimpleName();

	/**
	 * postDataToCMS checks whether a URL ends with this path to decide between the API key and the
	 * session token.
	 */
	final static String LOGIN_DOC_PATH = "signin";
	final static String DASHBOARD_DOC_PATH = "dashboard";
	final static String BENEFIT_DOC_PATH = "benefitStatus";
	/**
	 * getResponseStatus treats a message reading "null", in any case, as success.
	 */
	final static String NULL_STRING = "null";
	/**
	 * Every caller compares status.msg against this value ignoring case, so getResponseStatus
	 * rewrites every success variant to exactly this text.
	 */
	final static String SUCCESS_MSG = "ok";

	/**
	 * One agreement text; getAgreements sets type to "terms_of_use" or "release_health_info" and
	 * fills bodyText from the response's htmlText field.
	 */
	public static class SHPAgreement {
		public SHPAgreement(String type, String text) {
			bodyText = text;
			this.type = type;
		}

		public String type = "";
		public String bodyText = "";
	}

	/**
	 * code stays "-1" unless the response's status object supplies one, and getResponseStatus puts
	 * it back to "-1" when parsing fails.
	 */
	public static class RESPONSE_STATUS {
		public String msg = "";
		public String code = "-1";
	}

	public static class MemberInfo {
		public String name;
		public String dateOfBirth;
		public String memberId;
	}

	/**
	 * Contact details parsed from the dashboard's nurseLine and customerService sections;
	 * textLines holds one display line per entry.
	 */
	public static class SHPContactInfo {
		/**
		 * This default survives only when the dashboard's customerService value is not a JSON
		 * object, because both parse paths otherwise overwrite it.
		 */
		public String phoneNumber = "818-1234-567";
		public List<String> textLines = new ArrayList<String>();
		public String info;
		public String type;

		/**
		 * Joins textLines with "\n" and adds no trailing newline, so ["A","B"] gives "A\nB", one
		 * line gives it unchanged, and an empty list gives "".
		 */
		public String getFormatDesc() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < textLines.size(); i++) {
				String line = textLines.get(i);
				if (i == textLines.size() - 1) {
					sb.append(line); // no new line
				} else {
					sb.append(line + "\n");
				}
			}

			return sb.toString();
		}
	}

	/**
	 * Last successful fetch time in milliseconds, using two key shapes: url + "_" + mUserName from
	 * needQuery and updateQueryTime, and the bare doc path from getJStrThroughPost. The map is
	 * synchronized because background threads write to it.
	 */
	static Map<String, Long> apiQueryTimeMap = Collections
			.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Clearing the timestamps makes the next getter fetch again. The token becomes null rather
	 * than "", and getNotificationSummary treats null as missing and reloads it from preferences.
	 * mBenefitInfo, mCards, mAgreements, mBenefitSummary and the contact objects keep their
	 * current values.
	 */
	public static void cleanupCache() {
		apiQueryTimeMap.clear();
		mSessionToken = null;
		mUserName = null;
		dashboardInfo.clear();
		mNotifications.clear();
	}

	// placeholder: supply the real 16-byte key
	final static byte encryptKey[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// a mapping to track ongoing requests
	static Map<String, Long> mRunningQueries = Collections
			.synchronizedMap(new HashMap<String, Long>());

	/**
	 * 900000 ms; needQuery fetches again only once more time than this has passed.
	 */
	static int QUERY_INTERVAL = 1000 * 60 * 15; // 15 minutes
	/**
	 * 60000 ms, passed to the HTTP client constructors by getJsonFromCMS; postDataToCMS builds its
	 * clients without a timeout argument.
	 */
	static int QUERY_CONNECTION_TIMEOUT = 1000 * 60;

	/**
	 * Turns a flat JSON object into UTF-8 form parameters, one pair per key in json.keys() order,
	 * taking each value through getString. For example, {"a":"1"} gives a=1. A parse failure is
	 * swallowed, so the result is null.
	 */
	static UrlEncodedFormEntity getUrlEncodedFormEntity(String jStr) {
		UrlEncodedFormEntity entity = null;

		try {
			JSONObject json = new JSONObject(jStr);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			Iterator<String> it = json.keys();
			while (it.hasNext()) {
				String key = it.next();
				String val = json.getString(key);
				nvps.add(new BasicNameValuePair(key, val));
			}

			entity = new UrlEncodedFormEntity(nvps, "UTF-8");
		} catch (Exception e) {

		}

		return entity;
	}

	/**
	 * Sends postData as a JSON body and returns the whole response body whatever the HTTP status.
	 * Callers therefore have to judge success from the JSON status through getResponseStatus. Any
	 * exception, including a null postData reaching isEmpty, is logged, and the method returns "".
	 */
	public static String postDataToCMS(String url, String postData, Context ctx) {
		String jStr = "";
		try {
			DefaultHttpClient httpclient = null;
			if (url.startsWith("https")) {
				httpclient = KDefaultHttpClient.createHttpsClient();
			} else {
				httpclient = new KDefaultHttpClient();
			}

			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			// Before login mSessionToken is "", and after cleanupCache it is null, which string
			// concatenation sends as the text "null".
			if (url.endsWith(LOGIN_DOC_PATH)) // for initial reqeust, use API
												// key
				post.setHeader("Authorization", "Bearer " + AppConfig.getApiKey());
			else
				// for all other reqeust, use session token
				post.setHeader("Authorization", "Bearer " + mSessionToken);

			// An empty postData sends a POST with neither a body nor a Content-Type header.
			if (!postData.isEmpty()) {
				post.setHeader("Content-Type", "application/json");

				StringEntity requestEntity = new StringEntity(postData);
				post.setEntity(requestEntity);
			}
			HttpResponse response = httpclient.execute(post);
			StatusLine sLine = response.getStatusLine();
			InputStream data = response.getEntity().getContent();

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(data));
			StringBuilder responseBuilder = new StringBuilder();
			String responseLine;
			// readLine strips line terminators, so a multi-line body is joined into one line,
			// which does not affect JSON parsing.
			while ((responseLine = bufferedReader.readLine()) != null) {
				responseBuilder.append(responseLine);
			}

			jStr = responseBuilder.toString();

			// A non-200 response is only logged, and its body is still returned to the caller.
			if (sLine == null || sLine.getStatusCode() != 200) {
				Log.d(tag, "error from CMS: " + jStr + ", url: " + url);
			}
		} catch (Exception e) {
			KLog.d(tag, e);
		}

		return jStr;
	}

	/**
	 * GETs url with a bearer token and the given timeout. A 200 response returns its body, and a
	 * 304 response returns "" so callers keep their cached data. Any other status still returns
	 * its body after logging it, and an exception returns "".
	 */
	public static String getJsonFromCMS(String url, Context ctx,
			int queryTimeoutInMs) {
		String jStr = "";

		try {

			DefaultHttpClient httpclient = null;
			if (url.startsWith("https")) {
				httpclient = KDefaultHttpClient.createHttpsClient(queryTimeoutInMs);
			} else {
				httpclient = new KDefaultHttpClient(queryTimeoutInMs);
			}

			HttpGet request = new HttpGet(url);
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + mSessionToken);

			HttpResponse response = httpclient.execute(request);
			StatusLine sLine = response.getStatusLine();
			InputStream data = response.getEntity().getContent();

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(data));
			StringBuilder responseBuilder = new StringBuilder();
			String responseLine;
			while ((responseLine = bufferedReader.readLine()) != null) {
				responseBuilder.append(responseLine);
			}

			// A null status line falls through to the else branch, so its body is returned as an
			// error.
			if (sLine != null && sLine.getStatusCode() == 200) {
				jStr = responseBuilder.toString();
			} else {
				if(sLine != null && sLine.getStatusCode() == 304) {
					KLog.d(tag, "Data is not modified for url: " + url);
				} else {
					jStr = responseBuilder.toString();
					KLog.d(tag, "error from CMS: " + jStr + ", url: " + url);
				}
			}
		} catch (Exception e) {
			KLog.d(tag, e);
		}

		return jStr;
	}

	/**
	 * Serves a POST response from SharedPreferences keyed by URL plus request body, fetching
	 * synchronously when needed and otherwise refreshing in the background. Returns "" without
	 * touching the network when ctx is null.
	 */
	static String getJStrThroughPost(final String docPath, String requestData,
			Context ctx, boolean forceDownload) {
		final Context ctxCopy = ctx;
		String jStr = "";

		if (ctx == null) {
			KLog.d(tag, "Context is null, cannot to the server");
			return jStr;
		}

		final String urlStr = AppConfig.getApiUrl() + docPath;

		// The cache key is the full URL directly followed by the request text, so the same path
		// with a different body is cached separately.
		jStr = KSharedPreference.getSharePreferenceString(ctx, urlStr
				+ requestData);

		// && binds tighter than ?:, so a forced download stays forced only while a network is
		// reported available.
		forceDownload = forceDownload && CommonUtil.isNetworkAvailable(ctx) ? true
				: false;

		final String requestDataCopy = requestData;
		// Any true clause fetches synchronously: a forced refresh, a missing or empty cache, a
		// running query on docPath older than 30 s, or a docPath timestamp that is missing or
		// older than 30 s. For example, with a non-empty cache and the last fetch 20 s ago the
		// else branch runs, but at 40 s this branch runs.
		if (forceDownload
				|| (jStr == null || jStr.isEmpty())
				|| (mRunningQueries.containsKey(docPath) && System
						.currentTimeMillis()
						- mRunningQueries.get(docPath) > 30000)
				|| (!apiQueryTimeMap.containsKey(docPath) || apiQueryTimeMap
						.containsKey(docPath)
						&& System.currentTimeMillis()
								- apiQueryTimeMap.get(docPath) > 30000)) {
			// Offline, nothing is fetched and jStr keeps whatever the cache held.
			if (CommonUtil.isNetworkAvailable(ctx)) {
				// Marks docPath as in progress so the background refresh below skips while this
				// fetch runs.
				mRunningQueries.put(docPath, System.currentTimeMillis());
				jStr = postDataToCMS(urlStr, requestData, ctxCopy);
				// Any non-empty body, whatever its HTTP status, replaces the stored value, while
				// an empty one leaves it alone.
				if (!jStr.isEmpty())
					KSharedPreference.setSharePreferenceString(ctx, urlStr + requestData, jStr);
				mRunningQueries.remove(docPath);
				// The timestamp advances even when the fetch returned nothing, so calls within the
				// next 30 s take the cached branch.
				apiQueryTimeMap.put(docPath, System.currentTimeMillis());
			}
		} else {
			// serve the cached response and refresh in the background
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// Skips the refresh when a fetch for docPath is already marked or the network
					// is down; otherwise the post starts about 5 seconds after this call.
					if (!mRunningQueries.containsKey(docPath)
							&& CommonUtil.isNetworkAvailable(ctxCopy)) {
						mRunningQueries.put(docPath, System.currentTimeMillis());
						CommonUtil.sleep(5000);
						String resp = postDataToCMS(urlStr, requestDataCopy, ctxCopy);
						if (!resp.isEmpty())
							KSharedPreference.setSharePreferenceString(ctxCopy, urlStr + requestDataCopy, resp);
						mRunningQueries.remove(docPath);
						apiQueryTimeMap.put(docPath, System.currentTimeMillis());
					}
				}
			});
			t.start();
		}

		// Covers the offline case and an empty fetch by re-reading the stored value, which may
		// itself be empty.
		if (jStr == null || jStr.isEmpty()) {
			jStr = KSharedPreference.getSharePreferenceString(ctx, urlStr
					+ requestData);
		}

		return jStr;
	}

	/**
	 * Zeroes the locally cached unread count at once, even offline. When a network is reported
	 * available, it posts {"readNotificationIds":[...]} on a new thread and only logs the reply.
	 */
	public static void updateNotificationStatus(final List<String> ids,
			final Context ctx) {
		resetUnreadNotificationCount();

		if (CommonUtil.isNetworkAvailable(ctx)) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					JSONObject jObj = new JSONObject();
					try {
						JSONArray jsonArray = new JSONArray();
						for (String id : ids) {
							jsonArray.put(id);
						}
						jObj.put("readNotificationIds", jsonArray);
					} catch (Exception e) {
						KLog.d(tag, e);
						return;
					}

					String postData = jObj.toString();
					final String urlStr = AppConfig.getApiUrl()
							+ "notification";
					String resp = postDataToCMS(urlStr, postData, ctx);
					KLog.d(tag, "Notification status update: " + resp);
				}
			});

			t.start();
		}
	}

	/**
	 * Set by performLogin and appended to needQuery keys, so a new user name does not reuse
	 * another user's fetch times. Before login the suffix is "_null".
	 */
	static String mUserName = null;

	/**
	 * Returns true when key has no recorded time or more than QUERY_INTERVAL has passed. For
	 * example, with the last fetch at t, a call at t+600000 returns false and one at t+900001
	 * returns true.
	 */
	static boolean needQuery(String key) {
		Long lastQueryTime = apiQueryTimeMap.get(key + "_" + mUserName);
		if (lastQueryTime == null
				|| System.currentTimeMillis() - lastQueryTime > QUERY_INTERVAL) {
			return true;
		}

		return false;
	}

	static void updateQueryTime(String key) {
		apiQueryTimeMap.put(key + "_" + mUserName, System.currentTimeMillis());
	}

	// dashboard part
	static Map<String, Map<String, String>> dashboardInfo = Collections
			.synchronizedMap(new HashMap<String, Map<String, String>>());

	/**
	 * Returns null until a dashboard response with links has been parsed, and otherwise returns
	 * the live map stored in dashboardInfo.
	 */
	public static Map<String, String> getLinks() {
		return dashboardInfo.get("links");
	}

	/**
	 * Fills dashboardInfo under "primary", "idCardSummary", "notificationSummary" and "links". As
	 * side effects it rebuilds mBenefitSummary and sets mBenefitType, mNurseLine and
	 * mCustomerService. It always returns the same shared map object.
	 */
	public static Map<String, Map<String, String>> getDashboardInfo(
			boolean forceUpdate) {
		String urlStr = AppConfig.getApiUrl() + DASHBOARD_DOC_PATH;

		// Within 15 minutes of the last fetch, and without forceUpdate, the cached map is returned
		// untouched.
		if (!RemoteDataMgr.needQuery(urlStr) && !forceUpdate) {
			return dashboardInfo;
		}

		try {
			String jstr = getJsonFromCMS(urlStr, KApplication.getInstance(),
					QUERY_CONNECTION_TIMEOUT);
			// An empty body, from an exception or a 304, keeps the previous map and does not
			// advance the timestamp.
			if (jstr.isEmpty()) {
				return dashboardInfo;
			} else {
				// The timestamp advances and the map is emptied before the JSON is checked, so a
				// malformed or non-success body leaves the map empty until the next refresh
				// window.
				RemoteDataMgr.updateQueryTime(urlStr);
				dashboardInfo.clear();
			}

			JSONObject json = new JSONObject(jstr);

			RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(json);
			if (!status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				return dashboardInfo;
			}

			JSONObject data = json.getJSONObject("data");

			// Both spellings are accepted. If the key holds something other than an object,
			// enrollment is null, the getString below throws, and every later section is skipped.
			if (data.has("enrollment") || data.has("enrollmment")) {
				JSONObject enrollment = data.optJSONObject("enrollment");
				if (enrollment == null) {
					enrollment = data.optJSONObject("enrollmment");
				}

				// LinkedHashMap keeps these display labels in insertion order.
				Map<String, String> primaryMemberInfo = new LinkedHashMap<String, String>();
				primaryMemberInfo.put("Name",
						enrollment.getString("fullname"));
				primaryMemberInfo.put("My Plan",
						enrollment.getString("healthPlanName"));
				primaryMemberInfo.put("Member #",
						enrollment.getString("memberId"));
				primaryMemberInfo.put("Subscriber #",
						enrollment.getString("subscriberId"));
				String utcTime = enrollment.getString("effectiveDate");
				primaryMemberInfo.put("Coverage Effective", utcTime);

				dashboardInfo.put("primary", primaryMemberInfo);
			}

			// parse benefitStatusSummary

			mBenefitSummary.clear();
			{
				// Each item's left value is amount minus spent, so amount 500 and spent 120 give
				// 380. A missing type, amount or spent throws and aborts the rest of the parse.
				JSONObject benefitSummary = data
						.optJSONObject("benefitStatusSummary");
				if (benefitSummary != null) {
					mBenefitType = benefitSummary.getString("type");
					JSONArray jsonArray = benefitSummary.optJSONArray("benefits");
					if (jsonArray == null)
						jsonArray = benefitSummary.optJSONArray("benefitInfos");
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject itemJson = jsonArray.getJSONObject(i);
							float tAmount = (float) itemJson.getDouble("amount");
							SHPBenefitItem item = new SHPBenefitItem(
									itemJson.getString("name"), tAmount,
									tAmount
											- (float) itemJson
													.getDouble("spent"));
							mBenefitSummary.add(item);
						}
					}
				}
			}

			// This section is stored only when generatedDate is present and non-empty.
			JSONObject idCardSummaryJson = data.optJSONObject("idCardSummary");
			if (idCardSummaryJson != null) {
				String utcTime = idCardSummaryJson.optString("generatedDate");
				if (utcTime != null && !utcTime.isEmpty()) {
					Map<String, String> info = new LinkedHashMap<String, String>();
					info.put("summary_id_card_generated_date", utcTime);
					dashboardInfo.put("idCardSummary", info);
				}
			}

			// unreadCount handling
			if (data.has("notificationSummary")) {
				JSONObject notificationSummary = data
						.getJSONObject("notificationSummary");
				// Kept as a string; getNewNotificationCount parses it back with Integer.parseInt.
				String unreadCount = notificationSummary
						.getString("unreadNotificationCount");

				Map<String, String> info = new LinkedHashMap<String, String>();
				info.put("unreadCount", unreadCount);
				dashboardInfo.put("notificationSummary", info);
			}

			if (data.has("nurseLine")) {
				JSONObject nurseLineJson = data.getJSONObject("nurseLine");

				// A fresh object replaces the previous one on each parse, and its display lines
				// come from either of two array keys.
				mNurseLine = new SHPContactInfo();
				mNurseLine.phoneNumber = nurseLineJson.getString("phoneNumber");
				mNurseLine.info = nurseLineJson.getString("infoText");
				JSONArray jsonArray = nurseLineJson
						.optJSONArray("textlinesToDisplay");
				if (jsonArray == null) {
					jsonArray = nurseLineJson.optJSONArray("textsToDisplay");
				}
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						mNurseLine.textLines.add(jsonArray.getString(i));
					}
				}
			}

			if (data.has("customerService")) {
				JSONObject customerServiceJson = data
						.optJSONObject("customerService");
				// The object is created even when the value is not a JSON object, leaving the
				// default phone number and no lines. Unlike nurseLine, textlinesToDisplay is
				// required here.
				mCustomerService = new SHPContactInfo();
				if (customerServiceJson != null) {
					mCustomerService.phoneNumber = customerServiceJson
							.getString("phoneNumber");
					JSONArray jsonArray = customerServiceJson
							.getJSONArray("textlinesToDisplay");
					for (int i = 0; i < jsonArray.length(); i++) {
						mCustomerService.textLines.add(jsonArray.getString(i));
					}
				}
			}

			// Links come from "links" or "link", and all four entries must exist or getString
			// throws.
			if (data.has("links") || data.has("link")) {
				Map<String, String> linkInfo = new LinkedHashMap<String, String>();

				JSONObject linksJson = data.optJSONObject("links");
				if (linksJson == null) {
					linksJson = data.optJSONObject("link");
				}

				if (linksJson != null) {
					linkInfo.put("footer", linksJson.getString("footer"));
					linkInfo.put("updateUsername",
							linksJson.getString("updateUsername"));
					linkInfo.put("updatePassword",
							linksJson.getString("updatePassword"));
					linkInfo.put("updateEmail",
							linksJson.getString("updateEmail"));

					dashboardInfo.put("links", linkInfo);
				}
			}

		} catch (Exception e) {
			// A parse failure stops at that point, and sections already put into dashboardInfo
			// stay there.
			e.printStackTrace();
		}

		return dashboardInfo;
	}

	/**
	 * Built fresh on each benefitStatus fetch. memberInfoMap and benefitInfoMap are keyed by
	 * member name, so two members with the same name overwrite each other. whatYouPay maps a tier
	 * name to its blob names and texts.
	 */
	public static class BenefitInfo {
		public String startDate = "";
		public String endDate = "";

		public Map<String, MemberInfo> memberInfoMap = new LinkedHashMap<String, MemberInfo>();
		public List<SHPBenefitItem> familyBenefit = new ArrayList<RemoteDataMgr.SHPBenefitItem>();
		public Map<String, Map<String, String>> whatYouPay = new LinkedHashMap<String, Map<String, String>>();
		public Map<String, String> whatYouPayForPharmacy = new LinkedHashMap<String, String>();

		public Map<String, List<SHPBenefitItem>> benefitInfoMap = Collections
				.synchronizedMap(new HashMap<String, List<SHPBenefitItem>>());
	}

	/**
	 * Returned as-is until needQuery allows a new fetch or the caller forces one.
	 */
	public static BenefitInfo mBenefitInfo = null;

	/**
	 * Only ever incremented, so placeholder names stay distinct for as long as the class stays
	 * loaded.
	 */
	static int nameIndex = 0;

	/**
	 * Replaces an empty name with "FAKENAME_" plus a counter, such as FAKENAME_0 and then
	 * FAKENAME_1, so blank names do not collide as map keys.
	 */
	static String nameConversion(String name) {
		if (name.isEmpty()) {
			name = "FAKENAME_" + nameIndex;
			nameIndex++;
		}

		return name;
	}

	/**
	 * left is computed by callers as amount minus spent and goes negative when spent exceeds
	 * amount.
	 */
	public static class SHPBenefitItem {
		public SHPBenefitItem(String name, float amount, float left) {
			this.name = name;
			this.amount = amount;
			this.left = left;
		}

		public String name;
		public float amount;
		public float left;
	}

	/**
	 * imageArray holds a front image followed by a back image for each card entry, so index 2k is
	 * the front and 2k+1 is the back of entry k.
	 */
	public static class SHPCardInfo {
		public String lastUpdateTime;
		public ArrayList<String> imageArray = new ArrayList<String>();

		/**
		 * The type argument is stored as name.
		 */
		public SHPCardInfo(String type, String desc, String lastUpdateTime) {
			this.name = type;
			this.desc = desc;
			this.lastUpdateTime = lastUpdateTime;
		}

		public String name;
		public String desc;
	}

	/**
	 * Unlike the dashboard, an empty body is not checked for. The timestamp advances, and a new
	 * empty BenefitInfo replaces the old one before JSONObject("") throws, so the caller gets an
	 * empty result.
	 */
	public static BenefitInfo getBenefitStatus(boolean forceQuery) {
		String urlStr = AppConfig.getApiUrl() + BENEFIT_DOC_PATH;

		if (!needQuery(urlStr) && !forceQuery) {
			return mBenefitInfo;
		}

		try {
			String jstr = getJsonFromCMS(urlStr, KApplication.getInstance(),
					QUERY_CONNECTION_TIMEOUT);
			RemoteDataMgr.updateQueryTime(urlStr);

			mBenefitInfo = new BenefitInfo();

			JSONObject json = new JSONObject(jstr);

			RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(json);
			if (!status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				return mBenefitInfo;
			}

			JSONObject data = json.optJSONObject("data");
			if (data == null)
				return mBenefitInfo;

			mBenefitInfo.startDate = data.optString("benefitStartDate");
			mBenefitInfo.endDate = data.optString("benefitEndDate");

			// Both spellings of the array key are accepted, and likewise fullName/fullname and
			// dateOfBirth/dob below.
			JSONArray ib = data.optJSONArray("individualsBenefit");
			if (ib == null) {
				ib = data.optJSONArray("individualBenefit");
			}

			if (ib != null) {
				for (int i = 0; i < ib.length(); i++) {
					JSONObject individual = ib.getJSONObject(i);

					JSONObject jMember = individual.getJSONObject("member");
					MemberInfo memberInfo = new MemberInfo();
					memberInfo.name = jMember.optString("fullName");
					if (memberInfo.name.isEmpty()) {
						memberInfo.name = jMember.optString("fullname");
					}
					memberInfo.dateOfBirth = jMember.optString("dateOfBirth");
					if (memberInfo.dateOfBirth == null
							|| memberInfo.dateOfBirth.isEmpty()) {
						memberInfo.dateOfBirth = jMember.optString("dob");
					}

					memberInfo.memberId = jMember.optString("memberId");
					mBenefitInfo.memberInfoMap.put(memberInfo.name, memberInfo);

					// Each member gets a list even when it has no benefit entries.
					List<SHPBenefitItem> bList = new ArrayList<SHPBenefitItem>();
					mBenefitInfo.benefitInfoMap.put(memberInfo.name, bList);

					JSONArray bArray = individual.optJSONArray("benefitInfos");
					if (bArray == null) {
						bArray = individual.optJSONArray("benefits");
					}

					if (bArray != null) {
						for (int j = 0; j < bArray.length(); j++) {
							JSONObject jItem = bArray.getJSONObject(j);
							// optDouble gives NaN for a missing amount, making both amount and
							// left NaN, while a missing spent throws through getDouble.
							float tAmount = (float) jItem.optDouble("amount");
							SHPBenefitItem item = new SHPBenefitItem(
									nameConversion(jItem.optString("name")),
									tAmount,
									tAmount - (float) jItem.getDouble("spent"));
							bList.add(item);
						}
					}
				}
			}

			if ((data.optJSONObject("familyBenefit") != null)) {

				JSONArray bArray = data.getJSONObject("familyBenefit")
						.optJSONArray("benefitInfos");
				if (bArray == null) {
					bArray = data.getJSONObject("familyBenefit").optJSONArray(
							"benefits");
				}

				if (bArray != null) {
					for (int i = 0; i < bArray.length(); i++) {
						JSONObject jItem = bArray.getJSONObject(i);
						float tAmount = (float) jItem.optDouble("amount");
						SHPBenefitItem item = new SHPBenefitItem(
								nameConversion(jItem.optString("name")),
								tAmount,
								tAmount - (float) jItem.getDouble("spent"));
						mBenefitInfo.familyBenefit.add(item);
					}
				}
			}

			// Both capitalizations are accepted. Each tier becomes one whatYouPay entry, and a
			// tier without textBlobs falls back to the parent's TextBlob array, so such tiers
			// share the same texts.
			if ((data.optJSONObject("WhatYouPay") != null)
					|| (data.optJSONObject("whatYouPay") != null)) {
				JSONObject ph = data.optJSONObject("WhatYouPay");
				if (ph == null) {
					ph = data.optJSONObject("whatYouPay");
				}
				if (ph != null) {
					JSONArray jArray = ph.optJSONArray("tiers");
					if (jArray != null) {
						for (int j = 0; j < jArray.length(); j++) {
							JSONObject elm = jArray.getJSONObject(j);
							Map<String, String> networkMap = new LinkedHashMap<String, String>();
							mBenefitInfo.whatYouPay.put(
									elm.getString("tierName"), networkMap);

							JSONArray blobs = elm.optJSONArray("textBlobs");
							if (blobs == null) {
								blobs = ph.optJSONArray("TextBlob");
							}

							for (int i = 0; blobs != null && i < blobs.length(); i++) {
								JSONObject item = blobs.getJSONObject(i);
								networkMap.put(
										nameConversion(item.optString("name")),

										item.getString("text"));
							}
						}
					}
				}

			}

			// When neither blob key exists, blobs is null and the loop below throws into the
			// catch, leaving the pharmacy map empty.
			JSONObject ph = data.optJSONObject("WhatYouPayForPharmacy");
			if (ph == null) {
				ph = data.optJSONObject("whatYouPayForPharmacy");
			}

			if (ph != null) {
				JSONArray blobs = ph.optJSONArray("textBlobs");
				if (blobs == null) {
					blobs = ph.optJSONArray("TextBlob");
				}

				for (int i = 0; i < blobs.length(); i++) {
					JSONObject item = blobs.getJSONObject(i);
					mBenefitInfo.whatYouPayForPharmacy.put(

							nameConversion(item.getString("name")),

							item.getString("text"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mBenefitInfo;
	}

	/**
	 * Joins "message" and "Message" from the status object, or from the top level, with optString
	 * turning missing keys into "". Then it reads status.code. With
	 * {"status":{"code":"200","message":"Created"}} the msg becomes "ok", and with code "401" and
	 * message "Bad login" the msg stays "Bad login".
	 */
	static RESPONSE_STATUS getResponseStatus(JSONObject json) {
		RESPONSE_STATUS status = new RESPONSE_STATUS();
		String msg = "";

		try {
			if (json.has("status")) {
				msg = json.getJSONObject("status").optString("message")
						+ json.getJSONObject("status").optString("Message");
			} else {
				msg = json.optString("message") + json.optString("Message");
			}

			// This needs a status object, so a response without one always ends in the catch with
			// msg "1" and code "-1".
			status.code = json.getJSONObject("status").optString("code");

			// An empty msg with a non-200 code stays "" and so does not count as success.
			if (msg == null || msg.equalsIgnoreCase(NULL_STRING)
					|| msg.equalsIgnoreCase(SUCCESS_MSG)
					|| status.code.equals("200")) {
				msg = SUCCESS_MSG;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg = ERROR_UNKNOWN + "";
			status.code = "-1";
		}

		status.msg = msg;
		return status;
	}

	/**
	 * Sent as the bearer token by both HTTP helpers, and set by performLogin or resetSessionToken.
	 */
	static String mSessionToken = "";
	static List<SHPAgreement> mAgreements = new ArrayList<SHPAgreement>();
	static List<SHPBenefitItem> mBenefitSummary = Collections
			.synchronizedList(new ArrayList<SHPBenefitItem>());
	/**
	 * Keeps "family" until a dashboard response supplies benefitStatusSummary.type.
	 */
	static String mBenefitType = "family";
	static SHPContactInfo mNurseLine;
	static SHPContactInfo mCustomerService;

	/**
	 * Returns "terms_of_use" and "release_health_info" as "yes" or "no", plus "error", which is ""
	 * on success, the server message on rejection, or ERROR_UNKNOWN on any exception.
	 * getAgreements returns its cache when called on the main looper, so this has to run on
	 * another thread for agreements to be fetched here.
	 */
	public static Map<String, String> performLogin(String userName,
			String password) {
		Map<String, String> loginPiggyback = new HashMap<String, String>();

		try {

			String baseUrl = AppConfig.getApiUrl();
			// Set before the request, so the needQuery keys switch to this name even when login
			// fails.
			mUserName = userName;

			JSONObject json = new JSONObject();
			json.put("Username", userName);
			json.put("Password", password);
			json.put("DeviceId", "Android:" + KApplication.getAndroidId());

			String resp = postDataToCMS(baseUrl + LOGIN_DOC_PATH,
					json.toString(), KApplication.getInstance());

			// An empty response makes this parse throw, which reports ERROR_UNKNOWN.
			JSONObject respJson = new JSONObject(resp);
			RESPONSE_STATUS status = getResponseStatus(respJson);
			if (status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				// success
				JSONObject data = respJson.getJSONObject("data");
				mSessionToken = data.getString("bearerToken");
				String encoded;
				// The token is encrypted with KAES and stored as Base64 under "bearer_toaken", and
				// resetSessionToken reverses both steps with the same key.
				byte[] b16 = KAES.encrypt(mSessionToken.getBytes("UTF-8"),
						encryptKey);
				encoded = Base64.encodeToString(b16, Base64.DEFAULT);

				KSharedPreference
						.setSharePreferenceString(KApplication.getInstance(),
								"bearer_toaken", encoded);

				loginPiggyback.put("terms_of_use",
						data.optBoolean("toDisplayAgreementTerms", false) ? "yes"
								: "no");
				loginPiggyback.put("release_health_info",
						data.optBoolean("toDisplayAgreementRHI", false) ? "yes"
								: "no");

				loginPiggyback.put("error", "");
				if (loginPiggyback.get("terms_of_use").equals("yes")
						|| loginPiggyback.get("release_health_info")
								.equals("yes")) {
					// Runs only when at least one agreement has to be displayed, filling
					// mAgreements for the caller to show.
					getAgreements();
				}
			} else {
				loginPiggyback.put("error", status.msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			loginPiggyback.put("error", ERROR_UNKNOWN + "");
		}

		return loginPiggyback;
	}

	public static final String ERROR_UNKNOWN = "1";

	/**
	 * Returns mAgreements without any network call when within the refresh window or on the main
	 * looper. Otherwise it clears the list and fetches TERMS, then RHI, adding each agreement
	 * whose response reports success.
	 */
	public static List<SHPAgreement> getAgreements() {
		String urlStr = AppConfig.getApiUrl() + "agreement";

		if (!needQuery(urlStr)
				|| Looper.myLooper() == Looper.getMainLooper()) {
			return mAgreements;
		}

		mAgreements.clear();
		try {
			// i == 0 requests TERMS and stores it as terms_of_use, and i == 1 requests RHI and
			// stores it as release_health_info. An exception in the first pass skips the second.
			for (int i = 0; i < 2; i++) {
				String urlStrFull = urlStr;

				if (i == 0) {
					urlStrFull += "?type=TERMS";
				} else {
					urlStrFull += "?type=RHI";
				}

				String jstr = getJsonFromCMS(urlStrFull,
						KApplication.getInstance(), QUERY_CONNECTION_TIMEOUT);
				// The timestamp key is the URL without the ?type query, so both passes refresh the
				// same entry.
				RemoteDataMgr.updateQueryTime(urlStr);

				JSONObject json = new JSONObject(jstr);

				RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(json);
				if (status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
					JSONObject data = json.optJSONObject("data");
					if (data != null) {
						SHPAgreement item;
						if (i == 0) {
							item = new SHPAgreement("terms_of_use",
									data.getString("htmlText"));
						} else {
							item = new SHPAgreement("release_health_info",
									data.getString("htmlText"));
						}
						mAgreements.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mAgreements;
	}

	/**
	 * Posts {"type":"TERMS"} and/or {"type":"RHI"}, reusing one JSON object whose type the second
	 * put overwrites. Only the last response decides success. With both flags false nothing is
	 * posted, parsing the null jstr fails into the catch, and the method returns false.
	 */
	public static boolean postAgreementAcceptedDate(boolean updateTerms,
			boolean updateRHI) {
		boolean success = false;

		String urlStr = AppConfig.getApiUrl() + "agreement";

		try {
			JSONObject json = new JSONObject();
			String jstr = null;
			if (updateTerms) {
				json.put("type", "TERMS");
				jstr = RemoteDataMgr.postDataToCMS(urlStr, json.toString(),
						KApplication.getInstance());
			}

			if (updateRHI) {
				json.put("type", "RHI");
				jstr = RemoteDataMgr.postDataToCMS(urlStr, json.toString(),
						KApplication.getInstance());
			}

			JSONObject respJson = new JSONObject(jstr);
			RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(respJson);
			if (status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * These getters return the live shared objects, and the contact getters give null until a
	 * dashboard parse creates them.
	 */
	public static List<SHPBenefitItem> getDashboardBenefitSummary() {
		return mBenefitSummary;
	}

	public static String getBenefitType() {
		return mBenefitType;
	}

	public static SHPContactInfo getNurseLineInfo() {
		return mNurseLine;
	}

	public static SHPContactInfo getCustomerServiceInfo() {
		return mCustomerService;
	}

	/**
	 * Keyed by "Medical insurance card" and "Pharmacy card", and not synchronized.
	 */
	static Map<String, SHPCardInfo> mCards = new HashMap<String, SHPCardInfo>();

	/**
	 * The map is cleared only after a success status. The medical card is stored before
	 * pharmacyCard is read, so a missing pharmacyCard array leaves only the medical entry.
	 */
	public static Map<String, SHPCardInfo> getCardInfos(boolean forceUpdate) {
		try {
			String urlStr = AppConfig.getApiUrl() + "idCard";

			if (!needQuery(urlStr) && !forceUpdate) {
				return mCards;
			}

			String jstr = getJsonFromCMS(urlStr, KApplication.getInstance(),
					QUERY_CONNECTION_TIMEOUT);
			if (jstr.isEmpty())
				return mCards;

			RemoteDataMgr.updateQueryTime(urlStr);

			JSONObject json = new JSONObject(jstr);

			RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(json);
			if (!status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				return mCards;
			}

			mCards.clear();

			JSONObject data = json.getJSONObject("data");
			// Both cards share the response's type and generatedDate values.
			String cardDesc = data.optString("type");
			String generatedDate = data.optString("generatedDate");

			// medical card
			String cardType = "Medical insurance card";
			SHPCardInfo card = new SHPCardInfo(cardType, cardDesc,
					generatedDate);
			JSONArray medCards = data.getJSONArray("insuranceCard");
			int i = 0;
			for (i = 0; i < medCards.length(); i++) {
				JSONObject cardImageStrs = medCards.getJSONObject(i);
				card.imageArray.add(cardImageStrs.getString("imageFront"));
				card.imageArray.add(cardImageStrs.getString("imageBack"));
			}
			mCards.put(cardType, card);

			// pharmacy card
			cardType = "Pharmacy card";
			SHPCardInfo pharmacyCard = new SHPCardInfo(cardType, cardDesc,
					generatedDate);
			JSONArray phaCards = data.getJSONArray("pharmacyCard");
			for (i = 0; i < phaCards.length(); i++) {
				JSONObject cardImageStrs = phaCards.getJSONObject(i);
				pharmacyCard.imageArray
						.add(cardImageStrs.getString("imageFront"));
				pharmacyCard.imageArray.add(cardImageStrs.getString("imageBack"));
			}
			mCards.put(cardType, pharmacyCard);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mCards;
	}

	/**
	 * Restores mSessionToken from the encrypted preference written by performLogin, leaving it
	 * unchanged when nothing is stored. new String uses the platform charset, which is UTF-8 on
	 * Android and matches the encoding used at login.
	 */
	static void resetSessionToken(Context ctx) {
		String encoded = KSharedPreference.getSharePreferenceString(ctx,
				"bearer_toaken");

		if (encoded != null && !encoded.isEmpty()) {
			byte[] b = Base64.decode(encoded, Base64.DEFAULT);
			b = KAES.decrypt(b, encryptKey);
			mSessionToken = new String(b);
		}
	}

	/**
	 * The last count read from the notificationSummary endpoint, returned unchanged whenever a
	 * call skips the fetch or fails.
	 */
	static int lastNewMsgCount = 0;

	/**
	 * Restores the token from preferences when the in-memory one is null or empty, as after
	 * cleanupCache or before login in this process. Returns the unread count, which
	 * data.unreadNotificationCount must supply as an integer.
	 */
	public static int getNotificationSummary(boolean forceUpdate, Context ctx) {
		try {
			if (mSessionToken == null || mSessionToken.isEmpty()) {
				resetSessionToken(ctx);
			}

			String urlStr = AppConfig.getApiUrl()
					+ "notification/notificationSummary";

			if (!needQuery(urlStr) && !forceUpdate) {
				return lastNewMsgCount;
			}

			String jstr = getJsonFromCMS(urlStr, KApplication.getInstance(),
					QUERY_CONNECTION_TIMEOUT);
			if (jstr.isEmpty())
				return lastNewMsgCount;

			RemoteDataMgr.updateQueryTime(urlStr);

			JSONObject json = new JSONObject(jstr);

			RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(json);
			if (!status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				return lastNewMsgCount;
			}

			lastNewMsgCount = json.getJSONObject("data").getInt(
					"unreadNotificationCount");
			Log.d(tag, "New notification count: " + lastNewMsgCount);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(tag, "New notification count e:" + e.toString());

		}
		return lastNewMsgCount;
	}

	/**
	 * Not synchronized; getNotifications and cleanupCache clear it in place, so holders of the
	 * returned list see those changes.
	 */
	static List<SHPNotification> mNotifications = new ArrayList<SHPNotification>();
	static String mNotificationDesc = "";

	/**
	 * Each notification needs date, text, id and isUnread, and a missing field throws mid-loop,
	 * leaving the notifications parsed so far. mNotificationDesc comes from data.text.
	 */
	public static List<SHPNotification> getNotifications(boolean forceUpdate) {
		try {
			String urlStr = AppConfig.getApiUrl()
					+ "notification";

			if (!needQuery(urlStr) && !forceUpdate) {
				return mNotifications;
			}

			String jstr = getJsonFromCMS(urlStr, KApplication.getInstance(),
					QUERY_CONNECTION_TIMEOUT);
			if (jstr.isEmpty())
				return mNotifications;

			RemoteDataMgr.updateQueryTime(urlStr);

			JSONObject json = new JSONObject(jstr);

			RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(json);
			if (!status.msg.equalsIgnoreCase(SUCCESS_MSG)) {
				return mNotifications;
			}

			mNotifications.clear();
			mNotificationDesc = "";

			JSONArray nt = json.getJSONObject("data").optJSONArray(
					"notifications");
			if (nt != null) {
				for (int i = 0; i < nt.length(); i++) {
					JSONObject item = nt.getJSONObject(i);
					SHPNotification notification = new SHPNotification(
							item.getString("date"), item.getString("text"),
							item.getString("id"), item.getBoolean("isUnread"));

					mNotifications.add(notification);
				}
			}

			mNotificationDesc = json.getJSONObject("data").optString("text");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mNotifications;
	}

	public static String getNotificationDesc() {
		return mNotificationDesc;
	}

	/**
	 * isNew carries the response's isUnread flag.
	 */
	public static class SHPNotification {
		public SHPNotification(String date, String msg, String id, boolean isNew) {
			this.date = date;
			this.msg = msg;
			this.id = id;
			this.isNew = isNew;
		}

		public String date;
		public String msg;
		public String id;
		public boolean isNew;
	}

	/**
	 * Reads the count cached by getDashboardInfo rather than the summary endpoint, giving 0 before
	 * a dashboard parse; for example, "3" gives 3. A non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getNewNotificationCount() {
		Map<String, String> notificationSummary = dashboardInfo
				.get("notificationSummary");
		if (notificationSummary == null || notificationSummary.isEmpty()) {
			return 0;
		}

		return Integer.parseInt(notificationSummary.get("unreadCount"));
	}

	/**
	 * Overwrites the dashboard's cached count with "0" in place, and has no effect before a
	 * dashboard parse has stored one.
	 */
	public static void resetUnreadNotificationCount() {
		Map<String, String> notificationSummary = dashboardInfo
				.get("notificationSummary");
		if (notificationSummary != null) {
			notificationSummary.put("unreadCount", "0");
		}
	}

	/**
	 * Forces the summary endpoint query so the 15-minute window does not apply.
	 */
	public static int getUnreadMsgThroughDirectAPI(Context context) {
		return getNotificationSummary(true, context);
	}
}
