/*
 * Holds app-wide string keys, error codes and numeric settings as static final fields. The only
 * values computed here are the storage paths, and they are built once when the class loads. KLog
 * joins sdCardDir and dataDir with its own file names to place its log files, so changing either
 * constant moves those files.
 */
package com.ralvalio.util;

import android.os.Environment;

import java.io.File;

public class Constants {
    /**
     * Evaluated once during class initialization from the external storage directory, and it
     * always ends with the platform separator, so callers can append a relative path directly.
     */
    public static final String sdCardDir = Environment.getExternalStorageDirectory().getPath() + File.separator;

    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_OS_VERSION = "os_version";

    public static final String APP_PKG_NAME = "com.onek.wdi";
    /**
     * Relative, with a leading dot and a trailing separator; it only forms a usable path after
     * sdCardDir is put in front of it.
     */
    public static final String dataDir = ".schp" + File.separator;

    public static final String AUTH_TOKEN = "auth_token";
    public final static String TOKEN = "bearer_toaken";
    public final static String PASSWORD_HASH = "password_hash";
    public final static String USER_ID = "user_id";
    public final static String FIRST_NAME = "first_name";
    public final static String LAST_NAME = "last_name";
    public final static String MSG_COUNT = "msg_count";
    public final static String MESSAGE = "message";
    /**
     * An int of this class's own, separate from Android's LayoutParams.MATCH_PARENT, which is -1,
     * so the two are not interchangeable.
     */
    public final static int MATCH_PARENT = -10000000;
    public final static String SCREEN_WIDTH = "screenWidth";
    public final static String SCREEN_HEIGHT = "screenHeight";
    public final static String SIGN_IN_TIME = "sign_in_time";
    public final static int CONNECTION_TIME_OUT = 15 * 1000;
    public final static String RELEASE_ACCEPTED = "release_accepted";
    public final static String TERMS_ACCEPTED = "terms_accepted";
    public final static String LAST_MODIFIED_TIME = "last_modified_time";
    public final static String RELEASE_HEALTH_INFO = "release_health_info";
    public final static String TERMS_OF_USE = "terms_of_use";
    public final static String AUTH_TOKEN_UPDATE_TIME = "auth_token_update_time";
    public final static String PUBLIC_KEY = "public_key";
    /**
     * A JCA transformation name for Cipher.getInstance: RSA in ECB mode with OAEP padding, using
     * SHA-256 and MGF1.
     */
    public final static String RSA_ALGO = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
    public final static String FONT_ALLER_REGULAR = "aller_regular";
    public static final String FONT_ALLER_ITALIC = "aller italic";
    public final static String FONT_ALLER_BOLD = "aller_bold";
    public final static String CARD_HEAD = "card_head";
    public final static String CARD_DESC = "card_desc";
    public final static String CARD_UPDATE_DATE = "card_update_date";
    public final static String CARD_IMAGE_FILE_LIST = "card_image_file_list";

    /** API Errors */
    public final static int GENERIC_ERROR_CODE = 1;
    /**
     * The error codes are the consecutive ints 1 through 5, and they mean something only while
     * each value stays distinct from the others.
     */
    public final static int LOGIN_ERROR_CODE = 2;
    public final static int API_NOT_REACHABLE_ERROR_CODE = 3;
    public final static int NO_INTERNET_ERROR_CODE = 4;
    public final static int BIOMETRIC_LOGIN_ERROR_CODE = 5;
    public final static String FONT_PATUA_ONE_REG = "PatuaOne-Regular";
    public final static String NEW_LINE = "\n";

    public final static String DASHBOARD_ID_CARD_GENERATED_DATE = "summary_id_card_generated_date";

    public final static String CUSTOMER_SERVICE_LINE_NAME = "Northwind Insurer Customer Service";
    public final static String NURSE_LINE_NAME = "24-hour Nurse Line";

    /**
     * Keys and constants for shared preferences
     **/
    public final static String TOUCH_ID_ENABLED = "TOUCH_ID_ENABLED";
    /**
     * These preference keys do not follow one naming scheme, mixing camelCase, snake_case and
     * upper case, so each must be used exactly as spelled here; a read under any other spelling
     * finds nothing.
     */
    public final static String REMEMBER_USER_ID = "rememberUserID";
    public final static String USER_NAME = "userName";
    public final static String USER_PASSWORD = "userPassword";
    public final static String FINGERPRINT_SETUP_FLAG = "fignerprint_setup_flag";
    public final static String CLICKABLE = "clickable";


    /**
     * Text scale ratio
     */
    public final static float TEXT_SCALE_RATIO = 0.7f;
}
