/*
 * Shows the user's notifications as a list of rows and tells the server which ones were new once
 * they have been on screen. A swipe, creation and resume each start a NotificationQueryTask, and
 * mQueryTask doubles as the "query running" flag. The task loads mNotifications off the UI thread,
 * then either calls updateUI or shows a warning popup. updateUI builds one inflated row per
 * notification and then calls postReadStatus. onPause clears mNotificationReading, which stops a
 * pending read report.
 */
package com.ralvalio.ux;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.background.RemoteDataMgr.SHPNotification;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GoogleAnalyticsUtil;
import com.ralvalio.util.KWarningPopup;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends Activity implements View.OnClickListener{
	
	public static final String TAG = NotificationActivity.class.getSimpleName ();
	
	SwipeRefreshLayout mRefreshLayout = null;
	/**
	 * Non-null while a query is in flight; cleared in onPostExecute and onCancelled.
	 */
	NotificationQueryTask mQueryTask = null;
	/**
	 * Milliseconds of the last query start or finish, used for the 15 second throttle in
	 * startBackgroundQuery.
	 */
	long mLastRefreshTime = 0;
	List <SHPNotification> mNotifications = null;
	/**
	 * True only after updateUI has drawn a non-empty list; onCreate and onPause reset it.
	 */
	boolean mNotificationReading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        
        KApplication.getInstance ().setLastAccessTime ();
        
        mRefreshLayout = (SwipeRefreshLayout) findViewById ( R.id.swipeRefreshLayout);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
            	startBackgroundQuery ();
            }
        });
        // onCreate's post runs before onResume's post, so this one starts the first forced query
        // and onResume's check then finds mQueryTask set and skips.
        mRefreshLayout.post (new Runnable () {
			
			@Override
			public void run() {
				mRefreshLayout.setRefreshing(true);
				startBackgroundQuery ();
			}
		});
        
		mNotificationReading = false;
	}
	
	void startBackgroundQuery () {
    	// && binds tighter than ||, so the query is skipped if a live task exists or if the last
    	// refresh was at most 15000 ms ago. For example, a swipe 10 s after a finish gives 10000
    	// <= 15000, so the spinner just stops.
    	if (mQueryTask != null && !mQueryTask.isCancelled () || 
    			System.currentTimeMillis () - mLastRefreshTime <= 15 * 1000) {
    		mRefreshLayout.setRefreshing(false);
    		return;
    	}
    	mLastRefreshTime = System.currentTimeMillis ();
    	mQueryTask = new NotificationQueryTask (true);
    	mQueryTask.execute ();
    }
	
	void updateUI () {
		LinearLayout wrapper = (LinearLayout) findViewById (R.id.notification_data_panel);
		
		// Each call rebuilds the panel from mNotifications, so rows from earlier results are
		// removed first.
		wrapper.removeAllViews ();
		if (mNotifications.isEmpty ()) {
			TextView textView = new TextView (this);
			textView.setText ("You have no notifications.");
			textView.setTextColor (getResources ().getColor (R.color.saint_patrick_blue));
			textView.setTextSize (TypedValue.COMPLEX_UNIT_PX, 
					KApplication.getDimenPixelSize (R.dimen.context_text_size));
			textView.setTypeface (CommonUtil.getTypeface ("aller_bold", this));
			
			LinearLayout.LayoutParams lp = 
					new LinearLayout.LayoutParams (LayoutParams.WRAP_CONTENT, 
							LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = KApplication.getVerticalMargin ();
			lp.leftMargin = KApplication.getHorizontalMargin ();
			lp.topMargin = KApplication.getVerticalMargin () - 
					KApplication.getDimenPixelSize (R.dimen.notification_vertical_margin);
			
			wrapper.addView (textView, lp);
			addBusinessText ();
		} else {
			// When no notification is new, every icon is set GONE. Otherwise non-new rows leave
			// the icon as inflated and the message width reserves the icon column.
			int newNotificationCount = 0;
			for (SHPNotification notification : mNotifications) {
				if (notification.isNew) {
					newNotificationCount ++;
				}
			}
			int dateWidth = -1;
			int iconWidth = -1;
			LinearLayout.LayoutParams txtLp = null;
			for (int i = 0; i < mNotifications.size (); i ++) {
				SHPNotification notification = mNotifications.get (i);
				LinearLayout lineWrapper = (LinearLayout) getLayoutInflater ()
						.inflate (R.layout.single_notification, wrapper, false);
             
				TextView txt = (TextView) lineWrapper.findViewById (R.id.notification_date);
				// Only the first row is measured, with 0 specs (UNSPECIFIED), before its text is
				// set. Its date width and LayoutParams are then shared, so every row gets the same
				// date column width.
				if (dateWidth == -1) {
					txt.measure (0, 0);
					dateWidth = txt.getMeasuredWidth ();
					ImageView icon = (ImageView)lineWrapper.findViewById (R.id.new_notification_icon);
					icon.measure (0, 0);
					iconWidth = icon.getMeasuredWidth ();
					txtLp = (LinearLayout.LayoutParams) txt.getLayoutParams ();
					txtLp.width = dateWidth;
				}
				txt.setLayoutParams (txtLp);
				ImageView icon = (ImageView)lineWrapper.findViewById (R.id.new_notification_icon);
				if (notification.isNew) {
					icon.setVisibility (View.VISIBLE);
				} else {
					if (newNotificationCount == 0) {
						icon.setVisibility (View.GONE);
					} 
				}
				txt.setText (notification.date);
				
				TextView txt1 = (TextView) lineWrapper.findViewById (R.id.notification_text);
				txt1.setText (notification.msg);
				
				// For example, with screen 1080, date 200, icon 40, margin 16 (x6 = 96) and 1 dp =
				// 3 px, the message width is 1080 - 200 - 40 - 96 - 3 = 741 px.
				int w1 = CommonUtil.getScreenWidth (this) - dateWidth - (newNotificationCount > 0 ? iconWidth : 0)
	             		- KApplication.getHorizontalMargin () * 6 - CommonUtil.getScaledValue("dp-to-px", 1 , this);
				
	             // EXACTLY width with an UNSPECIFIED height gives the full wrapped height of the
	             // message, which the divider then copies.
	             int width = MeasureSpec.makeMeasureSpec (w1, MeasureSpec.EXACTLY);
	             txt1.measure (width, 0);
	             int msgHeight = txt1.getMeasuredHeight ();
	             
	             View dv = lineWrapper.findViewById (R.id.notification_divider_01);
				
	             LayoutParams lp = (LayoutParams) dv.getLayoutParams ();
	             lp.height = msgHeight;
	             dv.setLayoutParams (lp);
	             
	             // The last row keeps its bottom line's space but makes it invisible and drops its
	             // bottom margin.
	             if (i == mNotifications.size () - 1) {
	            	 View v = lineWrapper.findViewById (R.id.notification_bottom_line);
	            	 v.setAlpha (0.0f);
	            	 LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)v.getLayoutParams ();
	            	 lp2.bottomMargin = 0;
	            	 v.setLayoutParams (lp2);
	             }
	             wrapper.addView (lineWrapper);
			}
			addBusinessText ();
			DashboardActivity.checkTouchEvent (wrapper);
			KApplication.getInstance ().setLastAccessTime ();
			mNotificationReading = true;
			postReadStatus ();
		}
	}
	
	void addBusinessText () {
		TextView textView = (TextView) findViewById (R.id.bussiness_text);
		if (!RemoteDataMgr.getNotificationDesc ().isEmpty ()) {
			textView.setText (RemoteDataMgr.getNotificationDesc ());
			textView.setVisibility (View.VISIBLE);
		} else {
			textView.setVisibility (View.GONE);
		}
	}
	
	/**
	 * After a one second delay on a new thread, this sends the ids of new notifications only if
	 * the screen is still being read. It clears isNew locally first, and makes no call when
	 * nothing is new.
	 */
	void postReadStatus () {
		Thread t = new Thread (new Runnable () {

			@Override
			public void run() {
				CommonUtil.sleep (1000);
				if (mNotificationReading) {
					List <String> ids = new ArrayList <String> ();
					for (int i = 0; i < mNotifications.size (); i ++) {
						SHPNotification notification = mNotifications.get(i);
						if (notification.isNew) {
							ids.add(notification.id);
							notification.isNew = false;
						}
					}
					
					if (ids.size() > 0) {
						RemoteDataMgr.updateNotificationStatus (ids, NotificationActivity.this);
					}
				}
				
			}
		});
		t.start ();
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		KApplication.getInstance ().setBackgroundMode (false);
		KApplication.getInstance ().performAutoLogout (this);
		
		mRefreshLayout.post (new Runnable () {
			
			@Override
			public void run() {
				// Starts a non-forced query only when none is running; the throttle in
				// startBackgroundQuery is not applied here.
				if (mQueryTask == null || mQueryTask.isCancelled()) {
					mRefreshLayout.setRefreshing(true);
					mQueryTask = new NotificationQueryTask(false);
			    	mQueryTask.execute ();
				}
			}
		});
		GoogleAnalyticsUtil.reportScreenHit("notifications");
	}
	
	public void onPause() {
		super.onPause();
		// A postReadStatus thread still in its one second sleep will see false and send nothing.
		mNotificationReading = false;
		KApplication.getInstance ().setBackgroundMode (true);
	}
	
	public class NotificationQueryTask extends AsyncTask <Void, Void, Boolean> {
		
		/**
		 * Passed unchanged to RemoteDataMgr.getNotifications.
		 */
		boolean mForceUpdate = false;
		
		NotificationQueryTask (boolean forceUpdate) {
			mForceUpdate = forceUpdate;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;
			try {
				if (!CommonUtil.isNetworkAvailable (NotificationActivity.this)) {
					return false;
				}
				mNotifications = RemoteDataMgr.getNotifications (mForceUpdate);
				if (mNotifications != null) {
					b = true;
				} else {
					b = false;
				}
			} catch (Exception ae) {
				ae.printStackTrace ();
				b = false;
			}
			
			return b;
		}
		
		@Override
        protected void onPostExecute (final Boolean success) {
			if (success) {
				updateUI ();
			} else {
				// Network state is checked again to choose between the no-connection popup and the
				// generic one.
				LinearLayout wrapper = (LinearLayout) findViewById (R.id.notification_wrapper);
				if (!CommonUtil.isNetworkAvailable (NotificationActivity.this)) {
					KWarningPopup.showNoInternetConnection (wrapper, 
							NotificationActivity.this);
				} else {
					KWarningPopup.showGenericMsg (wrapper, 
							NotificationActivity.this);
				}
			}
			// Clearing the guard and restamping the time lets a later swipe query only after
			// another 15 seconds.
			mQueryTask = null;
			mRefreshLayout.setRefreshing(false);
			mLastRefreshTime = System.currentTimeMillis ();
		}
		
		@Override
        protected void onCancelled () {
			mQueryTask = null;
		}
	}
	
}
