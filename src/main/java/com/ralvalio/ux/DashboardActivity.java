/*
 * Shows a member dashboard: a background task loads dashboard data through RemoteDataMgr, and on
 * success the activity builds the member, benefit, ID card, notification and support-line panels
 * from it. Loads start from onCreate and pull-to-refresh (forced, throttled to one per 15 seconds)
 * and from onResume (unforced, only when no task is pending). The mQueryTask field is shared by
 * these entry points and by the task's own callbacks, which clear it when a load ends. Touches and
 * clicks stamp the application's last-access time, and each resume asks the application to run its
 * auto-logout check. Support-line buttons place calls, open the contacts insert screen or show an
 * info popup.
 */
package com.ralvalio.ux;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.AppConfig;
import com.ralvalio.util.BitmapMgr;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GoogleAnalyticsUtil;
import com.ralvalio.util.KLog;
import com.ralvalio.util.KWarningPopup;
import com.ralvalio.util.TextViewUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A single onClick handles every button on the dashboard, switching on the clicked view's id.
 */
public class DashboardActivity extends Activity implements View.OnClickListener {
    public final static String TAG = DashboardActivity.class.getSimpleName();

    /**
     * Category passed with every analytics screen hit and event reported from this activity.
     */
    private final static String ANALYTIC_CATEGORY = "dashboard";

    /**
     * The load in flight, or null when none; startBackgroundQuery and onResume check it before
     * starting another, and onPostExecute and onCancelled reset it.
     */
    private DashboardInfoQueryTask mQueryTask = null;

    /**
     * Request code for read contacts permission.
     */
    final int MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_NURSE = 100;
    /**
     * Request codes 100 and 101 tell askReadContactsPermission and onRequestPermissionsResult
     * which support line to add as a contact.
     */
    final int MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_CUSTOMER_SERVICE = 101;

    SwipeRefreshLayout mRefreshLayout = null;

    /**
     * Wall-clock milliseconds of the last load start or finish; starting at 0 lets the first
     * throttle check pass.
     */
    long mLastRefreshTime = 0;

    /**
     * Set once the panels have been built, so onResume refreshes the notification line only after
     * data has been loaded.
     */
    boolean dashboardDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        checkTouchEvent(findViewById(R.id.scroll_view)); // reset the timer for each user action

        KApplication.getInstance().setLastAccessTime();

        mRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
               startBackgroundQuery();
            }
        });

        // Runs on the UI thread after onCreate returns; because mLastRefreshTime is still 0 here,
        // this first forced load passes the 15-second throttle.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
                startBackgroundQuery();
            }
        });
    }

    void startBackgroundQuery() {
        // && binds before ||, so this returns when a live task exists or when 15 s have not yet
        // passed. Example: last stamp at 0 ms, pull at 10000 ms gives 10000 <= 15000, so the
        // spinner is cleared and nothing is fetched; a pull at 16000 ms proceeds.
        if (mQueryTask != null && !mQueryTask.isCancelled()
                || (System.currentTimeMillis() - mLastRefreshTime) <=  15 * 1000) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Stamped at start as well as in onPostExecute, so the window counts from whichever
        // happened last.
        mLastRefreshTime = System.currentTimeMillis();
        mQueryTask = new DashboardInfoQueryTask(true);
        mQueryTask.execute((Void) null);
    }

    /**
     * Fills the panels from data the task has just loaded, reading getDashboardInfo(false) again
     * on the UI thread; a "primary" map must be present.
     */
    void updateDashboardContext() {
        dashboardDisplayed = true;

        View v;

        v = findViewById(R.id.info_bttn);
        v.setOnClickListener(this);

        v = findViewById(R.id.settings);
        v.setOnClickListener(this);

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.primary_member_panel);
        Map<String, Map<String, String>> dashboardInfo = RemoteDataMgr.getDashboardInfo(false);
        Map<String, String> primaryMemberInfo = dashboardInfo.get("primary");

        // The name view is taken before the panel is cleared so it can be re-added and stay the
        // first line.
        TextView txt = (TextView) wrapper.findViewById(R.id.primary_member_name);
        txt.setText(primaryMemberInfo.get("Name"));

        wrapper.removeAllViews();
        wrapper.addView(txt);

        Typeface allerBold = CommonUtil.getTypeface("aller_bold", this);

        // Every other entry becomes a "key: value" line, in the map's iteration order.
        for (String key : primaryMemberInfo.keySet() ) {
            if (key.equals("Name"))
                continue;

            TextView txt1 = (TextView)  getLayoutInflater().inflate(R.layout.dashboard_line_layout, wrapper, false);
            txt1.setText(key + ": " + primaryMemberInfo.get(key));
            txt1.setTextColor(Color.WHITE);
            txt1.setTypeface(allerBold);
            wrapper.addView(txt1);
        }

        // Zero specs mean UNSPECIFIED in both directions, so the panel reports the natural height
        // of its lines.
        wrapper.measure(0, 0);  // calculate the expected dimensions

        // The hero image is sized to exactly the measured height of the primary member panel.
        ImageView iv = (ImageView) findViewById(R.id.hero_image);
        RelativeLayout.LayoutParams lp2  = (RelativeLayout.LayoutParams)iv.getLayoutParams();
        lp2.height = wrapper.getMeasuredHeight();
        iv.setLayoutParams(lp2);

        // Any benefit type other than "family" (case-insensitive) relabels this title and the link
        // below; for family the layout's text is kept.
        if (!RemoteDataMgr.getBenefitType().equalsIgnoreCase("family")) {
            TextView txt1 = (TextView)findViewById(R.id.benefit_status_name);
            txt1.setText("Individual benefits");
        }

        TextView txt1 = (TextView)findViewById(R.id.view_benefits);
        if (!RemoteDataMgr.getBenefitType().equalsIgnoreCase("family")) {
            txt1.setText("Track my spending");
        }
        txt1.setOnClickListener(this);

        LinearLayout benefitWrapper = (LinearLayout) findViewById(R.id.benefit_summary_wrapper);
        benefitWrapper.removeAllViews();

        List<RemoteDataMgr.SHPBenefitItem> items = RemoteDataMgr.getDashboardBenefitSummary();

        // The benefit panel is made visible only when there is at least one summary item; each row
        // is built by IndividualBenefitActivity.
        if (!items.isEmpty()) {
            findViewById(R.id.benefit_panel).setVisibility(View.VISIBLE);
            for (RemoteDataMgr.SHPBenefitItem item : items) {
                LinearLayout wrapper2 = IndividualBenefitActivity.createBenefitLineWrapper(item, this, benefitWrapper);
                benefitWrapper.addView(wrapper2);
            }
        }

        // The ID card panel and its link are enabled only when the data carries an ID card
        // summary.
        if (dashboardInfo.containsKey("idCardSummary")) {
            findViewById(R.id.id_card_panel).setVisibility(View.VISIBLE);
            TextView txt2 = (TextView)findViewById(R.id.card_last_updated);
            txt2.setText("Last updated: " + dashboardInfo.get("idCardSummary").get("summary_id_card_generated_date"));
            TextView txt3 = (TextView)findViewById(R.id.view_cards);
            txt3.setOnClickListener(this);
        }

        updateNotificationStatus();
        TextView txt2 = (TextView)findViewById(R.id.view_all_notifications);
        txt2.setOnClickListener(this);

        txt2 = (TextView)findViewById(R.id.call_nurse_line);
        txt2.setOnClickListener(this);

        txt2 = (TextView)findViewById(R.id.nurse_line_desc);
        // The support-line descriptions keep their layout text when that line's info is absent.
        if (RemoteDataMgr.getNurseLineInfo() != null) {
            txt2.setText(RemoteDataMgr.getNurseLineInfo().getFormatDesc());
        }

        txt2 = (TextView)findViewById(R.id.call_customer_service);
        txt2.setOnClickListener(this);

        txt2 = (TextView)findViewById(R.id.customer_service_desc);
        if (RemoteDataMgr.getCustomerServiceInfo() != null) {
            txt2.setText(RemoteDataMgr.getCustomerServiceInfo().getFormatDesc());
        }

        v = findViewById(R.id.info_bttn);
        v.setOnClickListener(this);

        txt2 = (TextView)findViewById(R.id.access_my_plan_online);
        TextViewUtil.underLineText(txt2, null);
        txt2.setOnClickListener(this);

        txt2 = (TextView)findViewById(R.id.add_to_contacts);
        txt2.setOnClickListener(this);

        txt2 = (TextView)findViewById(R.id.add_customer_service_to_contacts);
        txt2.setOnClickListener(this);

        txt2 = (TextView) findViewById(R.id.copyright_label);
        // The end year comes from the device clock each time the panels are built.
        txt2.setText("Copyright \u00A91995-" + Calendar.getInstance().get(Calendar.YEAR) + " Acme Care Group, Inc.");
    }

    /**
     * With a count of 3 the text reads "You have 3 unread notifications." and the digits "3" are
     * handed to TextViewUtil with the status color.
     */
    void updateNotificationStatus() {
        TextView txt = (TextView)findViewById(R.id.notification_status);
        if (RemoteDataMgr.getNewNotificationCount() > 0) {
            String msg1 = "You have " + RemoteDataMgr.getNewNotificationCount() + " unread notifications.";
            txt.setText(msg1);

            TextViewUtil.setTextColor(txt, "" + RemoteDataMgr.getNewNotificationCount(), getResources().getColor(R.color.status_text_color));
        }
        else {
            txt.setText("You have no unread notifications.");
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the view still scrolls and handles touches
     * normally.
     */
    public static void checkTouchEvent(View v) {
        // update lastInteractionTime for each interaction from users
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                KApplication.getInstance().setLastAccessTime();
                return false;
            }
        });
    }

    public void onResume() {
        super.onResume();
        KApplication.getInstance().setBackgroundMode(false);

        // Runs on every resume, after background mode is cleared.
        KApplication.getInstance().performAutoLogout(this);

        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Skips when a task is pending, such as the forced load posted from onCreate,
                // which is queued ahead of this one.
                if (mQueryTask == null || mQueryTask.isCancelled()) {
                    mRefreshLayout.setRefreshing(true);
                    mQueryTask = new DashboardInfoQueryTask(false);
                    mQueryTask.execute((Void) null);
                }
            }
        });

        // Picks up count changes made while another screen was open without waiting for a reload.
        if (dashboardDisplayed) {
            updateNotificationStatus();
        }

        GoogleAnalyticsUtil.reportScreenHit(ANALYTIC_CATEGORY);
    }

    @Override
    public void onPause() {
        super.onPause();
        KApplication.getInstance().setBackgroundMode(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the panels of a
        // destroyed activity are not rebuilt.
        if (mQueryTask != null && !mQueryTask.isCancelled())
            mQueryTask.cancel(true);

        // Releases the bitmaps BitmapMgr holds under this activity's hashCode.
        BitmapMgr.recycleBitMap(hashCode());
    }

    @Override
    public void onClick(View v) {
        // Any click counts as activity for the auto-logout timer.
        KApplication.getInstance().setLastAccessTime();
        switch (v.getId()) {
            case R.id.settings:
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "user_settings");
                Intent i = new Intent();
                i.setClass(getApplicationContext(), SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.view_benefits: {
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "track_my_family_spending");
                i = new Intent();
                i.setClass(getApplicationContext(), IndividualBenefitActivity.class);
                startActivity(i);
                break;
            }

            case R.id.view_cards: {
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "view_id_cards");
                i = new Intent();
                i.setClass(getApplicationContext(), CardActivity.class);
                startActivity(i);
                break;
            }

            case R.id.view_all_notifications: {
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "view_notifications");
                i = new Intent();
                i.setClass(getApplicationContext(), NotificationActivity.class);
                startActivity(i);
                break;
            }

            case R.id.info_bttn:
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "nurse_line_help_modal");
                showNurseLinePopup();
                break;

            case R.id.call_nurse_line:
                KLog.d(TAG, "Call nurse line");
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "call_nurse_line");
                // The event is reported before this check, so a tap is counted even when no nurse
                // line info is loaded.
                if (RemoteDataMgr.getNurseLineInfo() == null) break;
                String phoneNum = RemoteDataMgr.getNurseLineInfo().phoneNumber;
                CommonUtil.startPhoneCall(phoneNum, v.getContext());
                break;

            case R.id.add_to_contacts:
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "add_to_contacts_nurse_line");
                if (RemoteDataMgr.getNurseLineInfo() == null) break;
                launchContactActivity("24-hour Nurse Line", RemoteDataMgr.getNurseLineInfo().phoneNumber);
                break;

            case R.id.call_customer_service:
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "call_customer_service");
                if (RemoteDataMgr.getCustomerServiceInfo() == null) break;
                phoneNum = RemoteDataMgr.getCustomerServiceInfo().phoneNumber;
                CommonUtil.startPhoneCall(phoneNum, v.getContext());
                break;

            case R.id.add_customer_service_to_contacts:
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "add_to_contacts_cs");
                if (RemoteDataMgr.getCustomerServiceInfo() == null) break;

                launchContactActivity("Customer service", RemoteDataMgr.getCustomerServiceInfo().phoneNumber);
                break;

            case R.id.access_my_plan_online:
                GoogleAnalyticsUtil.reportEvent(ANALYTIC_CATEGORY, "access_my_security_health_plan_online");

                // The "footer" link wins when non-empty; otherwise the login page under the user
                // management URL is opened.
                String footerUrl = RemoteDataMgr.getLinks().get("footer");
                if (!TextUtils.isEmpty(footerUrl))
                    CommonUtil.showWebSite(v.getContext(), footerUrl);
                else
                    CommonUtil.showWebSite(v.getContext(), AppConfig.getUserMgmUrl() + "account/login");
                break;
        }
    }

    /**
     * Opens the system's new-contact screen prefilled with the name, phone and company, plus a
     * photo row.
     */
    void launchContactActivity(String lineName, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, lineName);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, "Main");
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, "Acme Care Group");

        Bitmap bitmap = BitmapMgr.getBitmapFromRaw(R.raw.android_contact_logo );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The raw logo is re-encoded as JPEG at quality 80 to get the byte array the Photo row
        // stores.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] bitmapByteArray = stream.toByteArray();

        // Adding an insert operation to operations list to insert a photo in the contact
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, bitmapByteArray);
        data.add(row);

        // Insert.DATA takes extra data rows; here a single row whose MIME type marks it as the
        // contact photo.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        try {
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
            // No installed app may be able to handle the insert intent.
        }
    }

    /**
     * If READ_CONTACTS is already granted the contact is added at once; otherwise the system
     * request runs and onRequestPermissionsResult finishes the job using the same request code.
     */
    void askReadContactsPermission(final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
            }
        } else {
            if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_NURSE) {
                Log.d(TAG, "add nurse line to the contact list");
                CommonUtil.addContactToPhone("", "24-hour Nurse Line", RemoteDataMgr.getNurseLineInfo().phoneNumber, getApplicationContext());
            }
            else if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_CUSTOMER_SERVICE)  {
                CommonUtil.addContactToPhone("", "Acme Care Group Customer Service", RemoteDataMgr.getCustomerServiceInfo().phoneNumber, getApplicationContext());
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_NURSE: {
                // An empty grantResults means the request was interrupted, so nothing is added.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult - add nurse line to the contact list");
                    CommonUtil.addContactToPhone("", "24-hour Nurse Line", RemoteDataMgr.getNurseLineInfo().phoneNumber, getApplicationContext());
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS_CODE_CUSTOMER_SERVICE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onRequestPermissionsResult - add customer service to the contact list");
                    CommonUtil.addContactToPhone("", "Customer Service", RemoteDataMgr.getCustomerServiceInfo().phoneNumber, getApplicationContext());
                }
                break;
            }
        }
    }

    /**
     * Builds a dialog from nurse_line_popup showing the nurse line's info text; nurse line info
     * must be loaded.
     */
    void showNurseLinePopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup) findViewById(R.id.nurse_line_panel);
        // Inflating against the panel gives the root view layout params without attaching it.
        View v = inflater.inflate(R.layout.nurse_line_popup, root, false);
        ((TextView) v.findViewById(R.id.nurse_line_info)).setText(RemoteDataMgr.getNurseLineInfo().info);
        // The measured size is only a first layout for the window; the width is replaced below.
        v.measure(0, 0);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(v.getMeasuredWidth(), v.getMeasuredHeight());
        // A transparent window background lets the popup layout's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Outside touches do not dismiss it; the close button does.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The width is derived from the screen width minus the horizontal margins;
        // the height wraps the content.
        wlp.width = CommonUtil.getScreenWidth(this)  - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        // Example: a 1080 px wide screen with a 48 px margin gives 1080 - 2 * 48 = 984 px.
        window.setAttributes(wlp);

        ImageView vClose = (ImageView) v.findViewById(R.id.close_bttn);
        vClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Runs the dashboard fetch off the UI thread and applies the result on it; mForceUpdate is
     * passed to RemoteDataMgr.getDashboardInfo.
     */
    public class DashboardInfoQueryTask extends AsyncTask<Void, Void, Boolean> {
        boolean mForceUpdate = false;
        DashboardInfoQueryTask(boolean forceUpdate) {
            super();
            mForceUpdate = forceUpdate;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean b;
            try {
                Map<String, Map<String, String>> dashInfo = RemoteDataMgr.getDashboardInfo(mForceUpdate);
                // An empty map counts as failure, as does any exception thrown by the fetch.
                b = (dashInfo.isEmpty())? false : true;
            } catch (Exception e) {
                e.printStackTrace();
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure a generic warning popup is anchored to the member panel and the previous
            // content is left as it was.
            if (success) {
                updateDashboardContext();
            }
            else {
                LinearLayout wrapper = (LinearLayout) findViewById(R.id.primary_member_panel);
                KWarningPopup.showGenericMsg(wrapper, DashboardActivity.this);
            }

            // Clearing the field lets the next pull or resume start a new load.
            mQueryTask = null;

            mRefreshLayout.setRefreshing(false);
            // Stamping the finish time makes the 15-second throttle count from the end of this
            // load.
            mLastRefreshTime = System.currentTimeMillis();
        }

        @Override
        protected void onCancelled() {
            // Clears the field so a new load can be started after a cancel.
            mQueryTask = null;
        }
    }
}
