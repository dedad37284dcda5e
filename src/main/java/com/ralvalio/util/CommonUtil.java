/*
 * Static helpers for an Android app covering file and image download, device and screen
 * inspection, day-of-year arithmetic, fonts, dialogs, contacts and notifications. Screen
 * measurements and scale factors are computed from the given Context on first use and cached in
 * static fields for the rest of the process, so later calls with other contexts get the first
 * result. Device model, OS label and the notification sequence persist across launches in shared
 * preferences, and screen width and height are only read from there. Date helpers take zero-based
 * month and day indices within one fixed non-leap year. All members are static and no instance is
 * ever needed.
 */
package com.ralvalio.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.ralvalio.background.OnekHttpClient;
import com.ralvalio.ui.ui.R;
import com.ralvalio.ux.LoginActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {
    private static final String tag = "CommonUtil";

    /**
     * Only the first two values are ever returned by getDisplayConfigFileIndex; RES_UNKNON serves
     * as the not-yet-computed marker for mDisplayConfig.
     */
    public static enum DISPLAY_CONFIG {RES_16_9_1920, RES_16_9f_1280, RES_UNKNON};

	public static enum ScreenSizeCat {LARGE, NORMAL, XLARGE, SMALL};
    /**
     * Zero-based month index to lowercase three-letter name; getMonthIndex builds the reverse
     * lookup from this array.
     */
    static String[] monthIndexToNameMap = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    /**
     * Empty until the first getMonthIndex call fills it from monthIndexToNameMap.
     */
    static Map<String, Integer> monthNameToIndexMap = new HashMap<String, Integer>();
	/**
	 * Incremented before being returned, so the first getSeqNumber call yields 20001.
	 */
	private static int sequenceNumber = 20000;
	/**
	 * Keyed by the name passed to getTypeface, not by asset path, so two names mapping to one font
	 * file load it twice.
	 */
	private static Map<String, Typeface> typefaceMap = new HashMap<String, Typeface>();
	/**
	 * A negative value means the factor has not been computed yet.
	 */
	static float mBgImageScaleFactor = -1;

    /**
     * Null means not yet measured; the first call of the matching check fixes the answer for the
     * process.
     */
    static Boolean mIsTablet = null;
	static Boolean mIsSmallScreen = null;
	static Boolean mIsMiddleSize = null;
	/**
	 * Zero doubles as the not-yet-measured marker in getDisplaySize.
	 */
	static float mDisplaySize = 0;
    static DISPLAY_CONFIG mDisplayConfig = DISPLAY_CONFIG.RES_UNKNON;
	static Map<String, Float> mScaleFactors = new HashMap<String, Float>();
	/**
	 * The no-argument Handler binds to the Looper of whichever thread first initializes this
	 * class, so that thread must have a Looper or class initialization fails.
	 */
	static Handler mHandler = new Handler();
    /**
     * Read through getShutDownFlag, which ignores a true value once it is older than mShutInitTime
     * plus the timeout.
     */
    static boolean mShutDownApp = false;
    static long mShutInitTime = 0;

    /**
     * Blocking fetch and decode; any exception, including one raised when called on the main
     * thread, is logged and yields null. BitmapFactory also returns null when the bytes are not a
     * decodable image.
     */
    public static Bitmap downloadImg(String urlStr) {
        Bitmap bm = null;
        URLConnection con;
        try{
            URL aURL = new URL(urlStr);
            con = aURL.openConnection();
            InputStream isr = con.getInputStream();
            bm = BitmapFactory.decodeStream(isr);
            isr.close();
        }catch(Exception e){
            KLog.d(tag, "Failed to download image file");
			return null;
        }
        return bm;
    }

    /**
     * Lines are appended without separators, so "a\nb" returns "ab", and the result is trimmed.
     * Any read error is swallowed and returns whatever was read so far, which is "" for a missing
     * file.
     */
    public static String readFile(String filePath) {
        FileReader fr = null;
        BufferedReader br = null;
        StringBuffer sbuf = new StringBuffer();
        try {
            fr = new FileReader(filePath);
            br = new BufferedReader(fr);
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                else {
                    sbuf.append(line);
                }
            }
            br.close();
        } catch (Exception e) {
        }
        return sbuf.toString().trim();
    }

    /**
     * Returns the local path of the downloaded or already cached file, or "" when the URL is
     * empty, the call runs on the main thread without a cached copy, the server answers other than
     * 200, or anything throws.
     */
    public static String downloadFile(String urlStr) {
        String retFilePath = "";
        try{
            if (urlStr == null || urlStr.isEmpty()) {
                return retFilePath;
            }
            // Local name is the MD5 of the URL plus the extension of its file part, if it has one.
            String fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);
            String localFile = Constants.sdCardDir + Constants.dataDir + SecurityUtil.md5(urlStr) + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "");
            retFilePath = localFile;
            File file = new File(localFile);
            // An existing local copy is reused unless the force-download setting is on, so the
            // cache check happens before the main-thread refusal.
            if (file.exists() == true && AppConfig.getForceDownloadFlag() == false) {
                return localFile;
            }
            else {
                // Do not download the file on the main thread
                if(Looper.getMainLooper().getThread() == Thread.currentThread()){
                   return "";
                }
            }
            String auth = "";
            OnekHttpClient httpClient = new OnekHttpClient(urlStr, localFile, auth);
            OnekHttpClient.CMSResponse response = httpClient.downloadFile();
            // The computed path is dropped on a non-200 status, so callers see "" just as they
            // would for an exception.
            if (response.httpStatusCode != 200) {
                KLog.d(tag, "Failed to download file at url: " + urlStr);
                retFilePath = "";
            }
        }catch(Exception e){
            KLog.d(tag, "Failed to download file. URL: " + urlStr);
			return "";
        }
        return retFilePath;
    }

	// Delays the thread for the specified milli seconds.
	public static boolean sleep(int interval) {
		// Returns true when Thread.sleep throws, for example on interruption, and false after the
		// full delay.
		try {
			Thread.sleep(interval);
		}
		catch(Exception oException) {
			oException.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 both for a missing file and for an empty one.
	 */
	public static long getFileSize(String sFilePath) {
		File oFile = new File(sFilePath);
		if(oFile.exists()) {
			return oFile.length();
		}
		return 0;
	}
	/**
	 * Null-safe emptiness test; a null string counts as empty.
	 */
	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty() || (string.length()==0);
	}
	
	/**
	 * Deletes an existing destination first so that renameTo can take its place; the outcome of
	 * renameTo is not checked and nothing happens when the source is absent.
	 */
	public static void renameFile(String fromPath, String toPath) {
		File file;
		File bkFile;
		try {
			file = new File(fromPath);
			if (file.exists()) {
				bkFile = new File(toPath);
				if (bkFile.exists()) {
					bkFile.delete();
				}
				file.renameTo(bkFile);
			}
		}
		catch (Exception e) {
			KLog.d(tag, KLog.getStackTrace(e));
		}
	}
	
	 /**
	  * Loads the given asset path directly with no caching; returns null and logs when the asset
	  * cannot be read.
	  */
	 public static Typeface setFont(Context context , String fontType){
		 Typeface mtypeface = null;
		 try {
			 mtypeface = Typeface.createFromAsset(context.getAssets(), fontType);
		 } catch (Exception e) {
	          KLog.e("CommonUtil" , "setFont" , e);
		 }
         return mtypeface;
	 }

	/**
	 * Computed once, then served from shared preferences. The manufacturer is prefixed unless the
	 * model already starts with it (case-sensitive), and the result is uppercased: manufacturer
	 * "Acme" with model "X1" gives "ACME X1", as does model "Acme X1".
	 */
	@SuppressLint("DefaultLocale")
	public static String getDeviceModel(Context context) {
		String deviceModel = KSharedPreference.getSharePreferenceString(context, "device_model");
		if (isEmpty(deviceModel) == true) {
			try {
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				if (model.startsWith(manufacturer)) {
					deviceModel = model.toUpperCase(Locale.ENGLISH);
				} else {
					deviceModel = (manufacturer + " " + model).toUpperCase(Locale.ENGLISH);
				}
				KSharedPreference.setSharePreferenceString(context, "device_model", deviceModel);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deviceModel;
    }

	/**
	 * Computed once and then always read from shared preferences. API levels 14 to 19 map to
	 * marketing version numbers, for example 19 gives "Android 4.4"; any other level gives
	 * "Android API " plus the number, such as "Android API 21".
	 */
	public static String getAndroidOSVersion(Context context) {
		String osVersion = KSharedPreference.getSharePreferenceString(context, "os_version");
		if (isEmpty(osVersion) == true) {
			try {
				String version;
				int sdkVersion = Build.VERSION.SDK_INT;
				switch (sdkVersion) {
					case 14:
						version = "4.0";
						break;
					case 15:
						version = "4.0.3";
						break;
					case 16:
						version = "4.1";
						break;
					case 17:
						version = "4.2";
						break;
					case 18:
						version = "4.3";
						break;
					case 19:
						version = "4.4";
						break;
					default:
						version = "API " + sdkVersion;
						break;
				}
				osVersion = "Android " + version;
				KSharedPreference.setSharePreferenceString(context, "os_version", osVersion);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return osVersion;
	}
	/**
	 * Returns "" when the package info cannot be read.
	 */
	public static String getAppVersion(Context ctx) {
		PackageInfo pInfo;
		String strVersion = "";
		try
		{
			pInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			strVersion = pInfo.versionName;
		} catch (Exception e){};

		return strVersion;
	}

	public static boolean fileExists(String filePath) {
		try {
			File oFile = new File(filePath);
			return oFile.exists();
		}
		catch (Exception oException) {
			oException.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false both when the file did not exist and when deletion failed.
	 */
	public static synchronized boolean removeFile(String filePath) {
		boolean isDeleted = false;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				isDeleted = file.delete();
			}
		}
		catch (Exception oException) {
			oException.printStackTrace();
		}
		return isDeleted;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for indices outside 0 to 11.
	 */
	public static String getMonthNameFromIndex(int i) {
		return monthIndexToNameMap[i];
	}

	/**
	 * Expects the lowercase three-letter form such as "mar" giving 2; an unknown name like "Mar"
	 * makes the map return null, and unboxing that throws NullPointerException.
	 */
	public static int getMonthIndex(String month) {
		if (monthNameToIndexMap.isEmpty()) {
			for (int i=0; i<monthIndexToNameMap.length; i++) {
				monthNameToIndexMap.put(monthIndexToNameMap[i], i);
			}
		}
		return monthNameToIndexMap.get(month);
	}

    /**
     * Recursively removes comment nodes and whitespace-only text nodes so that child indices only
     * count meaningful nodes.
     */
    public static void trimWhiteSpaceNode(Element elm) {
        NodeList nlist = elm.getChildNodes();
        for (int i=0; i<nlist.getLength(); i++) {
            Node n = nlist.item(i);
            if (n.getNodeType() == Node.COMMENT_NODE) {
                elm.removeChild(n);
                // The child list is live, so removing a node shifts the next one into slot i;
                // stepping back keeps it from being skipped.
                i--;
            }
            else if (n.getNodeType() == Node.TEXT_NODE) {
                String val = n.getTextContent().trim();
                if (val.length() == 0 || val.equalsIgnoreCase("\n")) {
                    elm.removeChild(n);
                    i--;
                }
            }
            else if (n instanceof Element) {
                trimWhiteSpaceNode((Element)n);
            }
        }
    }

    /**
     * Day is zero-based, hence day+1 into Calendar and the final -1; for example month 1, day 0 is
     * the first of February, day of year 32, index 31.
     */
    public static int getDateIndex(int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2013, month, day+1);
        return c.get(Calendar.DAY_OF_YEAR)-1;
    }

    /**
     * Relies on Calendar leniency for month+1. Example: month 0, day 10 gives getDateIndex(1,0)=31
     * minus getDateIndex(0,10)=10, so 21 days.
     */
    public static int getNumberOfDaysToNextMonth(int month, int day) {
        return getDateIndex(month+1,0)-getDateIndex(month, day);
    }

    /**
     * Shifts the zero-based date by offset days and formats it as a capitalized month name plus
     * two-digit day; month 0, day 30, offset 1 rolls into the next month and gives "Feb 01".
     */
    public static String getMonthDateStr(int month, int day, int offset) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2013, month, day + 1);
        c.add(Calendar.DAY_OF_YEAR, offset);
        int nMonth = c.get(Calendar.MONTH);
        String monStr = CommonUtil.getMonthNameFromIndex(nMonth);
        monStr = (monStr.charAt(0)+"").toUpperCase() + monStr.substring(1);
        return monStr + " " + String.format("%02d", c.get(Calendar.DATE));
    }

    /**
     * Index 0 is the first of January; index 31 gives the first of February, matching
     * getDateIndex.
     */
    public static Calendar getCalendarByDayIndex(int dayIndexInYear) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2013, 0, 1);
        c.add(Calendar.DAY_OF_YEAR, dayIndexInYear);
        return c;
    }

    /**
     * Synchronized so concurrent callers never receive the same number.
     */
    public static synchronized int getSeqNumber() {
        sequenceNumber++;
        return sequenceNumber;
    }

    /**
     * Resolved against a fixed package name rather than the context's own; Resources.getIdentifier
     * returns 0 when no drawable of that name exists there.
     */
    public static int getDrawableId(String imgName, Context context) {
        return context.getResources().getIdentifier(imgName,
                "drawable",
                "com.onek.wdi");
    }

    /**
     * "aller italic" is matched case-insensitively and the other names exactly; any unrecognized
     * name falls back to the regular Aller font.
     */
    public static Typeface getTypeface(String name, Context context) {
        Typeface tf = typefaceMap.get(name);
        if (tf == null) {
            String fontPath = "fonts/Aller_Rg.ttf";
            if (name.equalsIgnoreCase("aller italic")) {
                fontPath = "fonts/Aller_It.ttf";
            }
            else if (name.equals("aller bold italic")) {
                fontPath = "fonts/Aller_BdIt.ttf";
            }
            else if (name.equals("PatuaOne-Regular")) {
                fontPath = "fonts/PatuaOne-Regular.ttf";
            }
            else if (name.equals("aller_bold")) {
                fontPath = "fonts/Aller_Bd.ttf";
            }
            else if (name.equals("aller_regular")) {
                fontPath = "fonts/Aller_Rg.ttf";
            }
            // A failed load stores null, so the next call with that name finds no cached value and
            // tries again.
            tf = createTypeface(fontPath, context);
            typefaceMap.put(name, tf);
        }
        return tf;
    }

    /**
     * Returns null instead of throwing when the asset is missing or unreadable.
     */
    public static Typeface createTypeface(String name, Context context) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), name);
        }
        catch (Exception e) {
            KLog.d(tag, "Font cannot be created: " + name);
            return null;
        }
        return typeface;
    }

	/**
	 * Reads a value from shared preferences and returns 0 until one has been stored.
	 */
	public static int getScreenWidth(Context context) {
		return KSharedPreference.getSharePreferenceInt(context, Constants.SCREEN_WIDTH, 0);
	}

	public static int getScreenHeight(Context context) {
		return KSharedPreference.getSharePreferenceInt(context, Constants.SCREEN_HEIGHT, 0);
	}

	/**
	 * The ratio uses the orientation current at the first call and is never recomputed. Example:
	 * 1280x800 gives aspect 1.6, so the factor is 1.778 / 1.6, about 1.11; a 16:9 screen gives
	 * exactly 1.
	 */
	public static float getBgImageScaleFactor(Context ctx) {
		if (mBgImageScaleFactor < 0) {
			int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
			int screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;

			float screenAspectRatio = screenWidth / (float)screenHeight;
			// Background images are made for a 16:9 screen
			mBgImageScaleFactor = (16f / 9f) / screenAspectRatio;		
		}
		
		return mBgImageScaleFactor;
	}

	/**
	 * Diagonal in inches from pixels divided by physical dpi per axis. Example: 1080x1920 at 440
	 * dpi is about 2.45 by 4.36 inches, diagonal about 5.0, so not a tablet; 6.5 inches or more
	 * counts as one.
	 */
	public static boolean isTablet(Context ctx) {
		if (mIsTablet == null) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			float w = metrics.widthPixels / metrics.xdpi;
			float h = metrics.heightPixels / metrics.ydpi;
			float size = (float) Math.sqrt(w*w+h*h);
			mIsTablet =  size >= 6.5f;
		}
		return mIsTablet;
	}

	/**
	 * Uses the same diagonal as isTablet; anything under 4.6 inches counts as small.
	 */
	public static boolean isScreenSmall(Context ctx) {
		if (mIsSmallScreen == null) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			float w = metrics.widthPixels / metrics.xdpi;
			float h = metrics.heightPixels / metrics.ydpi;
			float size = (float)Math.sqrt(w*w+h*h);
			mIsSmallScreen =  size < 4.6f;
		}
		return mIsSmallScreen;
	}

	/**
	 * Both bounds are exclusive, so a diagonal of exactly 6.5 is a tablet per isTablet but not
	 * middle-sized here.
	 */
	public static boolean isMiddleSizeTab(Context ctx) {
		if (mIsMiddleSize == null) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			float w = metrics.widthPixels / metrics.xdpi;
			float h = metrics.heightPixels / metrics.ydpi;
			float screenSize = (float)Math.sqrt(w*w+h*h);
			mIsMiddleSize =  ((screenSize < 9 )&& (screenSize > 6.5));
		}
		return mIsMiddleSize;
	}

	/**
	 * Returns the cached diagonal in inches; a computed 0 would be remeasured on each call.
	 */
	public static float getDisplaySize(Context ctx) {
		if (mDisplaySize == 0) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			float w = metrics.widthPixels / metrics.xdpi;
			float h = metrics.heightPixels / metrics.ydpi;
			mDisplaySize = (float)Math.sqrt(w*w+h*h);
		}
		return mDisplaySize;
	}
	
	/**
	 * Undefined or unrecognized screen-layout size bits fall through to NORMAL.
	 */
	public static ScreenSizeCat getScreenSizeCat(Context ctx) {
		int mask = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		ScreenSizeCat cat;
		switch (mask) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			cat = ScreenSizeCat.LARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			cat = ScreenSizeCat.SMALL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			cat = ScreenSizeCat.XLARGE;
			break;
		default:
			cat = ScreenSizeCat.NORMAL;
			break;
		}
        return cat;
	}

    /**
     * Exact matches come first: 1920 wide at 16:9 gives RES_16_9_1920, and 1280 wide at 16:9.4
     * (for example 1280x752) gives RES_16_9f_1280. Otherwise width alone decides, so a portrait
     * screen 1080 wide gets RES_16_9f_1280.
     */
    public static DISPLAY_CONFIG getDisplayConfigFileIndex(Context ctx) {
        if (mDisplayConfig == DISPLAY_CONFIG.RES_UNKNON) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            float aspectRatio = (float)metrics.widthPixels / (float)metrics.heightPixels;
            if (Math.abs(aspectRatio-16f/9f) < 0.01f && metrics.widthPixels == 1920) {
                mDisplayConfig = DISPLAY_CONFIG.RES_16_9_1920;
            }
            else if (Math.abs(aspectRatio-16f/9.4f) < 0.01f && metrics.widthPixels == 1280) {
                mDisplayConfig = DISPLAY_CONFIG.RES_16_9f_1280;
            }
            else {
                if (metrics.widthPixels >=1900) {
                    mDisplayConfig = DISPLAY_CONFIG.RES_16_9_1920;
                }
                else {
                    mDisplayConfig = DISPLAY_CONFIG.RES_16_9f_1280;
                }
            }
            KLog.d(tag, "Display config: " + mDisplayConfig);
        }
        return mDisplayConfig;
    }

	/**
	 * Every factor is computed together on the first call, so the screen height must be in shared
	 * preferences before then; an unstored height reads as 0. Unknown names return 1.
	 */
	public static float getScaleFactor(String name, Context ctx) {
		if (mScaleFactors.isEmpty()) {
			int h = getScreenHeight(ctx);
			DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
			float d = displayMetrics.density;

			// If the screen is not of high res, do not scale up
			if ((d<=1)&& (h<752)) {
				// Low-density, short screens shrink with both density and height. Example: density
				// 0.75 and height 600 give normal = 1 - 0.125 - 0.3 * 0.202, about 0.81, and
				// big-font = 1 - 0.167 - 0.5 * 0.202, about 0.73.
				mScaleFactors.put("normal", 1-(1-d)/2-0.3f*(1-h/752f));
				mScaleFactors.put("event", 1f);
				mScaleFactors.put("big-font", 1-(1-d)/1.5f-0.5f*(1-h/752f));
				
				// Very low densities get a fixed floor that replaces the formula results.
				if (d<0.5f) {
				    mScaleFactors.put("normal", 0.6f);
				    mScaleFactors.put("big-font", 0.6f);
				}
			}
			else {
				// Densities from 1 up to 1.1, or density up to 1 with height at least 752, use no
				// scaling.
				if (d<1.1f) {
					mScaleFactors.put("normal", 1f);
					mScaleFactors.put("event", 1f);
					mScaleFactors.put("big-font", 1f);
                } else {
                    // Outside the fixed case, density 2 gives normal 1.5 and big-font 1.4.
                    if (d > 2.9 && d < 3.1) {
                        // Fixed factors for a density of about 3
                        mScaleFactors.put("normal", 2f);
                        mScaleFactors.put("big-font", 1.8f);
                    }
                    else {
                        // Factors for other high-density screens
                        mScaleFactors.put("normal", 1f + (d - 1f) / 2f);
                        mScaleFactors.put("big-font", 1f + (0.8f * (d - 1f) / 2f));
                    }
                    // Every density above 1.1 shares this event factor.
                    mScaleFactors.put("event", 1.406f);
                }
			}
			mScaleFactors.put("density", d);

			// xdpi over 160 uses the measured horizontal dpi rather than the density bucket, so it
			// can differ from "density".
			float px = displayMetrics.xdpi/160;
			mScaleFactors.put("dp-to-px", px);

			float dp = 160/displayMetrics.xdpi;
			mScaleFactors.put("px-to-dp", dp);
		}
		Float s = mScaleFactors.get(name);
		if (s == null) {
			s = 1f;
		}
		return s;
	}

	/**
	 * Adds 0.5 before truncating, which rounds non-negative results to nearest: 9 with factor 1.5
	 * gives 13.5 + 0.5, so 14.
	 */
	public static int getScaledValue(String name, int val, Context ctx) {
		int scaledVal = (int)(val*getScaleFactor(name, ctx)+0.5f);
		return scaledVal;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
	    ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

    public static Handler getHandler() {
        return mHandler;
    }

    /**
     * Returns the flag only while it is fresh, so a stale true reads as false without being reset.
     */
    public static boolean getShutDownFlag() {
        // The shutdown flag only holds for 5 seconds after it was set
        if (System.currentTimeMillis() - mShutInitTime > 5000) return false;
        return mShutDownApp;
    }

    /**
     * Only setting true restarts the timer; setting false leaves the last time in place.
     */
    public static void setShutDownFlag(boolean flag) {
        if (flag) {
            mShutInitTime = System.currentTimeMillis();
        }
        mShutDownApp = flag;
    }

    /**
     * Returns milliseconds since the epoch, or 0 on null or unparsable input.
     */
    public static long convertHttpDateToLong(String httpDate) {
        long res = 0;
        try {
            // HTTP dates use English day and month names and a 24-hour clock; any parse failure
            // returns 0.
            SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            Date dt = df.parse(httpDate);
            res = dt.getTime();
        }catch (Exception e){

        }
        return res;
    }

    /**
     * The message becomes the dialog title; the single OK button just cancels the dialog.
     */
    public static void showAlert(String msg, Activity act) {
        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setTitle(msg);
        b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
            }

        });
        b.create().show();
    }
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; throws if no app can
	 * handle the URL.
	 */
	public static void showWebSite(Context ctx, String url) {
		Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(webIntent);
	}
    /**
     * The views exist only after the dialog is shown, so this must run after show(). Sizes use
     * TextView's default unit, scaled pixels, and button1 to button3 are the positive, negative
     * and neutral buttons, each skipped when absent.
     */
    public static void setAlertTextSize(AlertDialog alert, int msgTextSize, int bttnTextSize) {
		TextView msgTxt = (TextView)alert.findViewById(android.R.id.message);
        msgTxt.setTextSize(msgTextSize);
        Button bttn = (Button)alert.findViewById(android.R.id.button1);
        if (bttn != null) bttn.setTextSize(bttnTextSize);
        bttn = (Button)alert.findViewById(android.R.id.button2);
        if (bttn != null) bttn.setTextSize(bttnTextSize);
        bttn = (Button)alert.findViewById(android.R.id.button3);
        if (bttn != null) bttn.setTextSize(bttnTextSize);
    }

    /**
     * Shallow copy: nested JSONObject and JSONArray values are placed in the map unchanged.
     */
    public static Map<String, Object> JSONObjToMap(JSONObject object) throws JSONException{
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Shallow inverse of JSONObjToMap; values go to JSONObject.put as they are.
     */
    public static JSONObject MapToJSON(Map<String, Object> map) throws JSONException{
        JSONObject jo = new JSONObject();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            jo.put(key, map.get(key));
        }
        return jo;
    }

	/**
	 * Assumes an on-screen navigation bar whenever either the hardware back or home key is
	 * missing.
	 */
	public static boolean isSoftNavigationBarAvailable() {
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		return !hasBackKey || !hasHomeKey;
	}

	/**
	 * Scales the current pixel size by target width over measured width: 20px text measuring 200
	 * wide, fitted to 100, becomes 10px. A measured width of 0 makes the float division infinite,
	 * which the cap then clamps.
	 */
	public static float scaleTextViewToFit(TextView tv, float width, float maxTextSizeAllowed) {
		int w = BitmapMgr.getMeasuredSize(tv, true);
		float fs = tv.getTextSize()*width/w;
		if (fs > maxTextSizeAllowed) {
			fs = maxTextSizeAllowed;
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
		return fs;
	}

    /**
     * Drops the alpha byte and formats lowercase hex without zero padding, so 0xFF00FF00 gives
     * "ff00".
     */
    public static String getRGB(int color) {
        return String.format("%x", (0xFFFFFF&color));
    }

	/**
	 * Works on a mutable ARGB_8888 copy, so the input bitmap is not modified.
	 */
	public static Bitmap invertBitmapWithColor(Bitmap bitmap, int color) {

		Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(b);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// In DST_IN mode the copy's pixels are kept and multiplied by the color's alpha; the
		// color's RGB channels do not appear in the result.
		c.drawColor(color, PorterDuff.Mode.DST_IN);

		return b;
	}

	/**
	 * ACTION_DIAL only opens the dialer prefilled with the number; failures to start it are
	 * logged.
	 */
	public static void startPhoneCall(String phoneNumber, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+phoneNumber));
		try {
			ctx.startActivity(intent);
		}
		catch (Exception e) {
			KLog.e(tag, e);
		}
	}

	/**
	 * Inserts one raw contact, then name, phone and photo data rows linked to it by its id. An
	 * exception stops the remaining inserts and is logged, and rows already inserted stay.
	 */
	public static void addContactToPhone(String contactFirstName, String contactLastName, String phoneNumber, Context ctx) {
		try {
			Account[] accounts = AccountManager.get(ctx).getAccounts();
			Account deviceAccount = null;
			for (Account acct : accounts) {
				// The first account whose type matches this string, ignoring case, owns the new
				// contact.
				if (acct.type.equalsIgnoreCase("com.google")) {
					deviceAccount = acct;
					break;
				}
			}
			ContentValues values = new ContentValues();
			// Null account type and name create a contact that stays on the device.
			if (deviceAccount == null) {
				values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String)null);
				values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String)null);
			}
			else {
				values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, deviceAccount.type);
				values.put(ContactsContract.RawContacts.ACCOUNT_NAME, deviceAccount.name);
			}
			// The id parsed from the returned URI links each following data row to this raw
			// contact.
			Uri rawContactUri = ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
			long rawContactId = ContentUris.parseId(rawContactUri);

			// Display name is "Last, First", or just the last name when the first name is empty.
			String label = contactLastName;
			if (!TextUtils.isEmpty(contactFirstName))
			{
				label += ", "+contactFirstName;
			}

			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, label);
			ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
			ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

			// The photo row stores the bundled logo bitmap as JPEG bytes at quality 80.
			values.clear();
			Bitmap bitmap = BitmapMgr.getBitmapFromRaw(R.raw.android_contact_logo);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			byte[] bitmapByteArray = stream.toByteArray();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapByteArray);
			ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
		catch (Exception e) {
			KLog.e(tag, e);
		}
	}

	/**
	 * Any existing file is removed first, then the resource is copied in 1 KB chunks; returns
	 * false after logging on any failure.
	 */
	public static boolean copyFromRawToDataDir(int resId, String filePath, Context context) {
		try {
			removeFile(filePath);
            InputStream inputStream = context.getResources().openRawResource(resId);
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            byte[] buff = new byte[1024];
            int byteRead;

            while((byteRead = inputStream.read(buff)) != -1) {
                  outputStream.write(buff, 0, byteRead);
            }
            outputStream.close();
            inputStream.close();
            return true;
		}
		catch (Exception oException) {
			oException.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds an auto-cancelling notification with a fixed title that opens LoginActivity on top of
	 * its declared parent stack when tapped.
	 */
	public synchronized static void sendNotification(String text, Context context) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentTitle("Northwind Care");
		builder.setContentText(text);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(R.drawable.shp_notification);
		builder.setAutoCancel(true);
		Intent resultIntent = new Intent(context, LoginActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(LoginActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, which is updated in place rather than duplicated.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = builder.build();
		int id = getNotificationId(context);
		mNotificationManager.notify(id, notification);
	}
	/**
	 * Returns the stored sequence value and stores the next one, cycling 100, 101, 102, 100; since
	 * notify replaces a notification with the same id, at most three stay visible.
	 */
	private static int getNotificationId(Context context) {
		int rtn;
		int seq;
		int min = 100;
		int max = 102;

		seq = KSharedPreference.getSharePreferenceInt(context, "notification-seq", min);
		// Cycle through seq min to max
		rtn = ((seq-min+1)%(max-min+1))+min;
		// Example: stored 102 gives ((102 - 100 + 1) % 3) + 100 = 100 for the next call.
		KSharedPreference.setSharePreferenceInt(context, "notification-seq", rtn);

		// The value read before the update is returned, so the first ever call returns the default
		// 100.
		return seq;
	}

}
