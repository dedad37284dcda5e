/*
 * Reads and writes typed values in one private SharedPreferences file named by sharedPrefFile, and
 * each call opens that file through the given Context. Every setter gets an editor from
 * getSharedPrefEditor, puts one value and commits it synchronously before returning, so a getter
 * called right afterwards sees the value. Getters either take a caller default or return null when
 * the key is absent. Doubles are kept as strings, so a key written by setSharePreferenceDouble
 * should be read only with getSharePreferenceDouble.
 */
package com.ralvalio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class KSharedPreference {
    /**
     * Log tag used when getSharePreferenceInt catches an exception.
     */
    private static String tag = KSharedPreference.class.getSimpleName();
    /**
     * Public and not final: reassigning it moves every later read and write in this class to
     * another preferences file.
     */
    public static String sharedPrefFile = "shp-shared";

    /**
     * Returns null both when context is null and when the key is absent.
     */
    public static String getSharePreferenceString(Context context, String key) {
        String retVal = null;
        if (null != context) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    sharedPrefFile, Context.MODE_PRIVATE);
            if (sharedPref.contains(key)) {
                retVal = sharedPref.getString(key, null);
            }
        }
        return retVal;
    }

    /**
     * Returns a three-state Boolean: null when the key was never stored, otherwise the saved
     * value.
     */
    public static Boolean getSharePreferenceBoolean(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                sharedPrefFile, Context.MODE_PRIVATE);
        return sharedPref.contains(key) ? sharedPref.getBoolean(key, false) : null;
    }

    public static void setSharePreferenceBoolean(Context context, String key, boolean b) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        editor.putBoolean(key, b);
        editor.commit();
    }

    /**
     * For 3.5, setSharePreferenceDouble stores "3.5" and this parses it back. Null, or text that
     * CommonUtil.isEmpty rejects, gives null; non-numeric text would throw NumberFormatException
     * from Double.valueOf.
     */
    public static Double getSharePreferenceDouble(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                sharedPrefFile, Context.MODE_PRIVATE);
        String tmp = sharedPref.getString(key, null);
        return !CommonUtil.isEmpty(tmp) ? Double.valueOf(tmp) : null;
    }

    public static long getSharePreferenceLong(Context context, String key, long defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                sharedPrefFile, Context.MODE_PRIVATE);
        return sharedPref.contains(key) ? sharedPref.getLong(key, defaultValue) : defaultValue;
    }

    public static float getSharePreferenceFloat(Context context, String key, float defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                sharedPrefFile, Context.MODE_PRIVATE);
        return sharedPref.contains(key) ? sharedPref.getFloat(key, defaultValue) : defaultValue;
    }

    /**
     * getInt throws ClassCastException when the key holds a non-int value. That exception is
     * caught and logged, and defaultValue comes back unchanged.
     */
    public static int getSharePreferenceInt(Context context, String key, int defaultValue) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    sharedPrefFile, Context.MODE_PRIVATE);
            if (sharedPref.contains(key)) {
                defaultValue = sharedPref.getInt(key, defaultValue);
            }
        }
        catch (Exception e) {
            KLog.d(tag, KLog.getStackTrace(e));
        }
        return defaultValue;
    }

    public static void setSharePreferenceString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    public static void setSharePreferenceDouble(Context context, String key, Double value) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        // Stored as text via String.valueOf, matching how getSharePreferenceDouble parses it.
        editor.putString(key, String.valueOf(value));
        editor.commit();
    }

    public static void setSharePreferenceInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setSharePreferenceLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    public static void setSharePreferenceFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Shared by all setters and by remove. Each caller must commit the returned editor, or its
     * change is lost.
     */
    private static SharedPreferences.Editor getSharedPrefEditor(
            Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                sharedPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        return editor;
    }

    /**
     * Deletes the key and commits, so later getters report it as absent (null or their default).
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = getSharedPrefEditor(context);
        editor.remove(key);
        editor.commit();
    }
}
