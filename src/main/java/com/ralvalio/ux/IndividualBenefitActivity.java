/*
 * Shows one member's benefit status bars, plus family benefit bars and "what you pay" tables, from
 * data that a background AsyncTask fetches. onCreate posts a forced query; onResume posts an
 * unforced one if no task is held; swipe-to-refresh goes through a 15-second throttle.
 * BenefitInfoTask.onPostExecute stores the result in the shared fields mBenefitInfo and
 * memberList, then renders the first member and the family panels. Picking a name in the dropdown
 * popup sets mSelectedIndex, which MemberAdaptor reads to highlight the chosen row, and re-renders
 * that member. mQueryTask is non-null only while a query is outstanding, and it gates new queries.
 */
package com.ralvalio.ux;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GoogleAnalyticsUtil;
import com.ralvalio.util.KWarningPopup;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndividualBenefitActivity extends Activity implements View.OnClickListener {

	public static final String TAG = IndividualBenefitActivity.class.getSimpleName();
		
	/**
	 * Index into memberList of the member shown; it is reset to 0 on every successful query.
	 */
	int mSelectedIndex = 0;
	ArrayList<String> memberList = new ArrayList<String>();
	RemoteDataMgr.BenefitInfo mBenefitInfo = null;	
	BenefitInfoTask mQueryTask = null;
	SwipeRefreshLayout mRefreshLayout = null;
	
	long mLastRefreshTime = 0;
	long mPopupDismissTime = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual_benefit);
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.benefit_scroll_view);
		// Hands the scroll wrapper to DashboardActivity's touch check.
		DashboardActivity.checkTouchEvent(wrapper); 

		ImageButton ib = (ImageButton) findViewById(R.id.dropdown_bttn);
		// Stays hidden until a query returns more than one member.
		ib.setVisibility(View.GONE);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing the popup by tapping this button clears its selected state and stamps
				// mPopupDismissTime before this click runs, so a click within 500 ms of a dismiss
				// is ignored.
				if (!((ImageButton) v).isSelected() && (System.currentTimeMillis() - mPopupDismissTime) > 500) {		//to work around, otherwise popup will immediately show for second click
					((ImageButton) v).setSelected(true);
					View nameWrapper = findViewById(R.id.name_wrapper);
					KApplication.getInstance().setLastAccessTime();
					showPopup(nameWrapper);		
				}
			}
		});
		
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {				
				startBackgroundQuery();
			}
		});		
		// Posted so the spinner is set and the first query starts once the layout is attached;
		// this query is forced.
		mRefreshLayout.post(new Runnable() {			
			@Override
			public void run() {
				mRefreshLayout.setRefreshing(true);
				startBackgroundQuery();		
			}
		});

		KApplication.getInstance().setLastAccessTime();
    }
	
	/**
	 * Starts a forced query only if no task is running and the last start was over 15 s ago.
	 * Otherwise it just stops the spinner. For example, a swipe 10 s after the previous start does
	 * nothing else. Because mLastRefreshTime starts at 0, the first call always passes the time
	 * check.
	 */
	void startBackgroundQuery() {
		if ((mQueryTask != null && !mQueryTask.isCancelled()) ||
				(System.currentTimeMillis() - mLastRefreshTime) <= 15*1000) {
			mRefreshLayout.setRefreshing(false);
		}
		else {
			// start background task to get benefit info
			mLastRefreshTime = System.currentTimeMillis();
			mQueryTask = new BenefitInfoTask(true);
			mQueryTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Renders the bars for one member, looked up by name in benefitInfoMap, after clearing the
	 * previous member's bars; it needs mBenefitInfo set.
	 */
	void showBenefit(String name) {
		
		TextView txtV = (TextView) findViewById(R.id.member_name);
		txtV.setText(name);
		
		TextView statusView = (TextView) findViewById(R.id.member_status);			
		statusView.setText("Benefit status for\n" + mBenefitInfo.startDate + " - " + mBenefitInfo.endDate);
		
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.benefit_data_panel);		
		wrapper.removeAllViews();
		
		// populate benefit status bars		
		List<RemoteDataMgr.SHPBenefitItem> benefitItems = mBenefitInfo.benefitInfoMap.get(name);		
		for (int i = 0; i < benefitItems.size(); i++) {
			
			RemoteDataMgr.SHPBenefitItem item = benefitItems.get(i);					
			LinearLayout lineWrapper = createBenefitLineWrapper(item, this, wrapper);			
			wrapper.addView(lineWrapper);
		}
	}

	/**
	 * Rebuilds the family bars and both pay sections from mBenefitInfo. Each panel is cleared
	 * first, so repeated refreshes don't stack rows.
	 */
	void showFamilyBenefitPayInfo() {

		// populate family benefit status bars
		LinearLayout wrapper = (LinearLayout) findViewById(R.id.family_benefit_data_panel);		
		wrapper.removeAllViews();

		List<RemoteDataMgr.SHPBenefitItem> benefitItems = mBenefitInfo.familyBenefit;
		LinearLayout familyWrapper = (LinearLayout) findViewById(R.id.family_benefit_wrapper); 
		// With no family items, the family wrapper's visibility is left unchanged.
		if (!benefitItems.isEmpty()) {
			familyWrapper.setVisibility(View.VISIBLE);
			for (int i = 0; i < benefitItems.size(); i++) {

				RemoteDataMgr.SHPBenefitItem item = benefitItems.get(i);					
				LinearLayout lineWrapper = createBenefitLineWrapper(item, this, wrapper);			
				wrapper.addView(lineWrapper);
			}
		}
		
		// populate "what you pay" tables
		if (mBenefitInfo.whatYouPay.isEmpty()) {
			findViewById(R.id.what_you_pay_wrapper).setVisibility(View.GONE);
		}
		else {
			
			LinearLayout dataPanel = (LinearLayout) findViewById(R.id.what_you_pay_data_panel);
			dataPanel.removeAllViews();
			
			// Inflates one titled table per whatYouPay key; an empty key hides the title.
			for (String key : mBenefitInfo.whatYouPay.keySet()) {
				
				LinearLayout tableContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.what_you_pay_single_panel, dataPanel, false);
				dataPanel.addView(tableContainer);
												
				TextView txt = (TextView) tableContainer.findViewById(R.id.what_you_pay_table_title);				
				if (key.isEmpty()) {
					txt.setVisibility(View.GONE);
				}
				else {
					txt.setText(key);
				}
				
				TableLayout tb = (TableLayout) tableContainer.findViewById(R.id.what_you_pay_table);				
				showPayInfo(mBenefitInfo.whatYouPay.get(key), tb);
			}
		}
		
		// populate "what you pay for pharmacy" table
		if (mBenefitInfo.whatYouPayForPharmacy.isEmpty()) {
			findViewById(R.id.what_you_pay_for_pharmacy_wrapper).setVisibility(View.GONE);
		}
		else {
			
			TableLayout tb = (TableLayout) findViewById(R.id.what_you_pay_for_pharmacy_data_panel);
			showPayInfo(mBenefitInfo.whatYouPayForPharmacy, tb);
		}

	}
	
	/**
	 * Fills the table with one row per entry: the key goes in the name cell and the value is shown
	 * as HTML.
	 */
	void showPayInfo(Map<String, String> payInfo, TableLayout tb) {
		
		tb.removeAllViews();
		
		// subtract 6 horizontal margins so that the two columns fit
		int maxTextWidth = (CommonUtil.getScreenWidth(this) - KApplication.getHorizontalMargin() * 6) / 2;		
		for (Map.Entry<String, String> entry : payInfo.entrySet()) {

			TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.item_pay, tb, false);
			TextView txtView = (TextView) row.findViewById(R.id.name);
			if (!entry.getKey().startsWith("FAKENAME_")) {		// placeholder keys get no name label
				txtView.setText(entry.getKey());						
				txtView.setMaxWidth(maxTextWidth);
			}

			TextView textView = (TextView)row.findViewById(R.id.text);
			textView.setText(Html.fromHtml(entry.getValue()));
			
			tb.addView(row);
		}
	}
	
	@Override
	public void onResume() {		
		super.onResume();

		KApplication.getInstance().setBackgroundMode(false);
		// Run on every resume, so returning to this screen passes through the application's
		// auto-logout check.
		KApplication.getInstance().performAutoLogout(this);
		
		mRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				// Skips when a task is already held. This covers the query onCreate started, since
				// its runnable was posted earlier and set mQueryTask. The query here is not
				// forced.
				if (mQueryTask == null || mQueryTask.isCancelled()) {
					mRefreshLayout.setRefreshing(true);		
					mQueryTask = new BenefitInfoTask(false);
					mQueryTask.execute(new Void[0]);
				}
			}
		});

		GoogleAnalyticsUtil.reportScreenHit("benefits_status");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		KApplication.getInstance().setBackgroundMode(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mQueryTask != null) {
			// Passing true interrupts the background work; a cancelled AsyncTask calls onCancelled
			// instead of onPostExecute.
			mQueryTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {	
	}

	public void showPopup(View v) {
		
		final ListPopupWindow	popupWindow = new ListPopupWindow(this);
		
		popupWindow.setAnchorView(v);

		// Popup width is the screen width minus four horizontal margins, the same inset the status
		// bars use.
		popupWindow.setWidth(CommonUtil.getScreenWidth(this) - KApplication.getDimenPixelSize(R.dimen.activity_horizontal_margin) * 4);

		MemberAdaptor adapter = new MemberAdaptor(this, memberList);        
		popupWindow.setAdapter(adapter);
		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// update UI
				TextView txtV = (TextView) findViewById(R.id.member_name);
				txtV.setText(memberList.get(position));		
				view.setBackgroundColor(getResources().getColor(R.color.gainsboro));
				// Stored so MemberAdaptor highlights this row the next time the popup is built.
				mSelectedIndex = position;
				
				popupWindow.dismiss();				
				KApplication.getInstance().setLastAccessTime();
								
				showBenefit(memberList.get(position));
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				ImageButton ib = (ImageButton) findViewById(R.id.dropdown_bttn);
				if (ib.isSelected()) {
					ib.setSelected(false);
				}
				// Read by the dropdown click handler to suppress an immediate reopen.
				mPopupDismissTime = System.currentTimeMillis();
			}
		});
		popupWindow.show();
	}

	/**
	 * Formats with the default locale's currency format.
	 */
	static String formatAmount(float amount) {
		NumberFormat formatter = NumberFormat.getCurrencyInstance();		
		return (formatter.format(amount));
	}
	
	/**
	 * Builds one status bar. A purple fill is sized to the used share (amount − left) of the inner
	 * bar width, and a text label shows the remaining amount. Being static, it takes the Activity
	 * so other screens can reuse it.
	 */
	public static LinearLayout createBenefitLineWrapper(RemoteDataMgr.SHPBenefitItem item, Activity activity, ViewGroup wrapper) {
		
		LinearLayout lineWrapper = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.benefit_status_bar, wrapper, false);

		TextView txt = (TextView) lineWrapper.findViewById(R.id.benefit_desc);		
		txt.setText(item.name + ": " + formatAmount(item.amount));

		TextView txt1 = (TextView) lineWrapper.findViewById(R.id.benefit_left);
		// Below 0.1 remaining counts as exhausted, which absorbs float rounding.
		if (item.left < 0.1f) {
			txt1.setText("Max is reached");
		}
		else {
			txt1.setText(formatAmount(item.left) + " left");
		}
		txt1.setTypeface(CommonUtil.getTypeface("aller italic", activity));

		
		// innerWidth is the bar's space inside two borders. It matches the four-margin inset used
		// for the popup width.
		int innerWidth = CommonUtil.getScreenWidth(activity) - KApplication.getDimenPixelSize(R.dimen.activity_horizontal_margin) * 4 
				- KApplication.getDimenPixelSize(R.dimen.benefit_status_bar_border_thinkness) * 2;
		ImageView dv = (ImageView) lineWrapper.findViewById(R.id.partial_purple_fill);
				
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dv.getLayoutParams();
		// Example: innerWidth 1000, amount 500, left 200 gives 1000 × 300 / 500 = 600, plus the
		// border thickness.
		lp.width = (int) (innerWidth * (item.amount - item.left) / item.amount) + KApplication.getDimenPixelSize(R.dimen.benefit_status_bar_border_thinkness);
		if (lp.width <= 0) {
			dv.setVisibility(View.GONE);
		} 
		else if ((innerWidth - lp.width <= KApplication.getDimenPixelSize(R.dimen.benefit_status_bar_border_thinkness) + 1) && (item.left > 0.1f)) {  //work around for the limit of integer in calculating
			// A bar that is nearly full but not exhausted is stretched to innerWidth + 1 so
			// truncation leaves no sliver of gray.
			lp.width = innerWidth + 1;
		} 
		else if (item.left < 0.1f) {		// full purple line
			View v = lineWrapper.findViewById(R.id.benefit_divider);
			v.setVisibility(View.GONE);
			lp.width = innerWidth +  KApplication.getDimenPixelSize(R.dimen.benefit_status_bar_border_thinkness) * 1;
			dv.setImageResource(R.drawable.benefit_status_fill_purple);
		} else if (item.amount > item.left && lp.width <= KApplication.getDimenPixelSize(R.dimen.benefit_status_bar_border_thinkness) + 1) {  // less than the border thickness, not showing
			// A small but nonzero usage gets a minimum width of border + 1 so the fill stays
			// visible.
			lp.width = KApplication.getDimenPixelSize(R.dimen.benefit_status_bar_border_thinkness) + 1;
		} else if (item.amount < item.left + 0.1f) {		// full gray line
			View v = lineWrapper.findViewById(R.id.benefit_divider);
			v.setVisibility(View.GONE);
			dv.setVisibility(View.GONE);			
		}
		dv.setLayoutParams(lp);
		return lineWrapper;
	}

	/*
	 * Query the benefit status in the background and show the result
	 */
	public class BenefitInfoTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * True for swipe and create queries; passed to RemoteDataMgr.getBenefitStatus.
		 */
		boolean mForceQuery = false;
		RemoteDataMgr.BenefitInfo mInfo = null;
		ArrayList<String> mMembers = null;
		
		public BenefitInfoTask(boolean forceQuery) {
			mForceQuery = forceQuery;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// Success needs non-null info with at least one member. Any exception is printed and
			// reported as failure, so onPostExecute shows the error popup.
			Boolean b = false;
			try {
				
				mInfo = RemoteDataMgr.getBenefitStatus(mForceQuery);
				if (mInfo != null) {
					// Members are the keys of memberInfoMap, and their order follows that map's
					// key order.
					mMembers = new ArrayList<String>(mInfo.memberInfoMap.keySet());
					b = mMembers.size() > 0;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}				
			return b;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {													
			
			// Cleared first so a later refresh or resume can start a new task.
			mQueryTask = null;
			if (success) {
				mBenefitInfo = mInfo;
				memberList = mMembers;
				
				// The member picker is shown only when there is a choice. A single member instead
				// gets the label's bottom margin removed.
				if (memberList.size() > 1) {
				
					findViewById(R.id.name_wrapper).setVisibility(View.VISIBLE);
					ImageButton ib = (ImageButton) findViewById(R.id.dropdown_bttn);
					if (ib.getVisibility() != View.VISIBLE) {
						ib.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					View v = findViewById(R.id.invidual_benefit_lable);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
					lp.bottomMargin = 0;					
					v.setLayoutParams(lp);
				}
				
				mSelectedIndex = 0;
				showBenefit(memberList.get(0));
				showFamilyBenefitPayInfo();
			}
			else {
				LinearLayout wrapper = (LinearLayout) findViewById(R.id.benefit_scroll_view);								
				KWarningPopup wv = new KWarningPopup(KApplication.getResString(R.string.generic_error_title), KApplication.getResString(R.string.generic_error_msg), wrapper, IndividualBenefitActivity.this);
				// Cancelling the error popup closes this screen, since it has no data to show.
				wv.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						IndividualBenefitActivity.this.finish();
					}
				});
				wv.show();
			}				

			// Runs on both success and failure, so the spinner always stops.
			mRefreshLayout.setRefreshing(false);
		}

		@Override
		protected void onCancelled() {
			// Cleared so onResume or a swipe can start a fresh query.
			mQueryTask = null;
		}
	}

	class MemberAdaptor extends ArrayAdapter<String> {
		public MemberAdaptor(Context context, ArrayList<String> members) {
		   // Resource id 0 is passed because getView inflates item_member itself.
		   super(context, 0, members);
		}
		   
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			String memberName = getItem(position);    
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_member, parent, false);
		    }
		    // Lookup view for data population
		    TextView tvName = (TextView) convertView.findViewById(R.id.name);	    
		    tvName.setText(memberName);
		    	    
		    // Rows are recycled, so every branch resets both background and typeface.
		    if (position == mSelectedIndex) {
		    	convertView.setBackgroundColor(getResources().getColor(R.color.gainsboro));
		    	tvName.setTypeface(CommonUtil.getTypeface("aller_bold", IndividualBenefitActivity.this.getApplication()));
		    }
		    else {
		    	convertView.setBackgroundColor(Color.WHITE);
		    	tvName.setTypeface(CommonUtil.getTypeface("aller_regular", IndividualBenefitActivity.this.getApplication()));
		    }    
		    // Return the completed view to render on screen
		    return convertView;
		}
	}
}
