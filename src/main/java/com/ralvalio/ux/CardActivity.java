/*
 * Loads the user's medical and pharmacy card data in the background and shows each card's name,
 * description and decoded images in a gallery. onCreate hides the content and posts a forced
 * query; onResume posts a non-forced one when no task is pending. CardQueryTask assigns
 * cardInfoMap off the UI thread, then onPostExecute hands it to updateCardView. updateCardView
 * fills both card wrappers, sizes the top padding from the pharmacy card's height and only then
 * reveals the scroll view.
 */
package com.ralvalio.ux;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GalleryView;
import com.ralvalio.util.GoogleAnalyticsUtil;
import com.ralvalio.util.KWarningPopup;

import java.util.ArrayList;
import java.util.Map;

public class CardActivity extends Activity implements View.OnClickListener {
	public static final String TAG = CardActivity.class.getSimpleName();
	Map<String,RemoteDataMgr.SHPCardInfo> cardInfoMap = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards);
        
        KApplication.getInstance().setLastAccessTime();
        
        // hide this view content until the data has been loaded
        View scrollView = findViewById(R.id.scroll_view);
        // Stays hidden until updateCardView finishes, so a failed load leaves only the warning
        // popup.
        scrollView.setVisibility(View.GONE);

        // set special swipe layout for scrollview
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {           
            } 
        });
        
        // Consuming every touch keeps the user from pulling to refresh; the spinner is driven only
        // by code.
        mRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return true;
            }
        });
        
        // Posted so the query starts once the layout is attached; it runs before onResume's posted
        // runnable, which then finds a task already set.
        mRefreshLayout.post(new Runnable() {
			public void run() {
				mRefreshLayout.setRefreshing(true);
				startBackgroundQuery();
			}
		});
    }
    
    long mLastRefreshTime = 0;
    CardQueryTask mQueryTask = null;
    SwipeRefreshLayout mRefreshLayout = null;
    void startBackgroundQuery() {
    	// A pending task wins: the spinner is turned off and no second query starts.
    	if (mQueryTask != null && !mQueryTask.isCancelled()) {
    		mRefreshLayout.setRefreshing(false);
        	return;
        }
        
    	// mLastRefreshTime starts at 0, so the first call always queries. A call 10000 ms after
    	// the last refresh is skipped; one after 16000 ms forces an update.
    	if ((System.currentTimeMillis() - mLastRefreshTime) > 15000L) {
    		mLastRefreshTime = System.currentTimeMillis();
    		mQueryTask = new CardQueryTask(true);
    		mQueryTask.execute();
    	} else {
    		mRefreshLayout.setRefreshing(false);
    	}
    }
    
    public class CardQueryTask extends AsyncTask<Void,Void,Boolean> {
		boolean mForceUpdate = false;
		public CardQueryTask(boolean forceUpdate) {
			mForceUpdate = forceUpdate;
		}
		
		/**
		 * Returns false without network or when the map comes back empty; cardInfoMap is assigned
		 * here on the worker thread and read on the UI thread.
		 */
		protected Boolean doInBackground(Void... args) {
    		if (!CommonUtil.isNetworkAvailable(CardActivity.this))
    			return false;
    		
    		cardInfoMap = RemoteDataMgr.getCardInfos(mForceUpdate);
    		if (cardInfoMap.size() == 0)
    			return false;
    		
    		return true;
		}
		
	 	protected void onPostExecute(Boolean success) {
	 		if (success) {
	 			updateCardView();
	 		} else {
	 			ViewGroup root = (ViewGroup) findViewById(R.id.medical_card_wrapper);
    			// Network is checked again to choose between the no-connection popup and the
    			// generic one.
    			if (!CommonUtil.isNetworkAvailable(CardActivity.this))  
    				KWarningPopup.showNoInternetConnection(root, CardActivity.this);
    			else
    				KWarningPopup.showGenericMsg(root, CardActivity.this);
	 		}
	 		
	 		// Stamping the finish time makes startBackgroundQuery wait another 15 seconds before
	 		// forcing a new query.
	 		mQueryTask = null;
	 		mRefreshLayout.setRefreshing(false);
	 		mLastRefreshTime = System.currentTimeMillis();
		}

	 	protected void onCancelled() {
	 		mQueryTask = null;
	 	}
    }

    public void onResume() {
		super.onResume();
		
		KApplication.getInstance().setBackgroundMode(false);
		KApplication.getInstance().performAutoLogout(this);
		mRefreshLayout.post(new Runnable() {
			public void run() {
				// Unlike startBackgroundQuery, this ignores the 15-second gap and requests a
				// non-forced update.
				if (mQueryTask == null || mQueryTask.isCancelled()) {
					mRefreshLayout.setRefreshing(true);
		    		mQueryTask = new CardQueryTask(false);
		    		mQueryTask.execute();
		    	}
			}
		});
		
		GoogleAnalyticsUtil.reportScreenHit("id_card");
	}

	public void onPause() {
		super.onPause();
		
		KApplication.getInstance().setBackgroundMode(true);		
	}
    
    public void onClick(View v) {
    	int id = v.getId();
        switch (id) {
        	default:
        		break;
        }
    }
    
    /**
     * A name starting with Medical fills the insurance image list, and any other name fills the
     * pharmacy list. Old bitmaps are recycled first, then each Base64 string is decoded; a string
     * BitmapFactory cannot decode adds null.
     */
    void initCard(LinearLayout cardWrapper, RemoteDataMgr.SHPCardInfo cardInfo) {
    		TextView cardName = (TextView) cardWrapper.findViewById(R.id.card_name);
    		TextView cardDesc = (TextView) cardWrapper.findViewById(R.id.card_desc);

    		cardName.setText(cardInfo.name);
    		cardDesc.setText(cardInfo.desc);
    		
    		ArrayList<Bitmap> cardImage;
    		if (cardInfo.name.startsWith("Medical"))
    			cardImage = mInsuranceCardImages;
    		else
    			cardImage = mPharmacyCardImages;
    		
    		clearImages(cardImage);
    		for (String imageString : cardInfo.imageArray) {
    			byte[] decodedString = Base64.decode(imageString, Base64.DEFAULT);
    			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    			cardImage.add(decodedByte);
    		}
    		
    		GalleryView gv = (GalleryView) cardWrapper.findViewById(R.id.gallery_view);
       		LinearLayout breadCrumbWrapper = (LinearLayout) cardWrapper.findViewById(R.id.breadcrumb_wrapper);
    		gv.setCardItems(cardImage, breadCrumbWrapper);
	}
    
    ArrayList<Bitmap> mInsuranceCardImages = new ArrayList<Bitmap>();
    ArrayList<Bitmap> mPharmacyCardImages = new ArrayList<Bitmap>();
	/**
	 * An exception from recycle stops the loop and is printed, but the list is still cleared.
	 */
	void clearImages(ArrayList<Bitmap> imgList) {
		try {
			for (Bitmap b : imgList)
				b.recycle();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		imgList.clear();
	}
	
    public void updateCardView() {
    	int pharmacyCardHeight = 0;
    	LinearLayout cardWrapperOffset = null;
    	// Every non-Medical entry goes to the pharmacy wrapper, and the last one seen is kept for
    	// measuring below.
    	for (String cardName : cardInfoMap.keySet()) {
    		RemoteDataMgr.SHPCardInfo cardInfo = cardInfoMap.get(cardName);
    		LinearLayout cardWrapper;
    		if (cardName.startsWith("Medical"))
    			cardWrapper = (LinearLayout) findViewById(R.id.medical_card_wrapper);
    		else {
    			cardWrapper = (LinearLayout) findViewById(R.id.pharmacy_card_wrapper);
    			cardWrapperOffset = cardWrapper;
    		}

			initCard(cardWrapper, cardInfo);
    	}

    	// set remaining empty layout space at top of scrollview
        View v = findViewById(R.id.parentPanel);
		int btm = v.getBottom();
		
		View contentPanel = findViewById(R.id.swipeRefreshLayout);
		int scrollViewHeight = btm - contentPanel.getTop();
		// Measuring with unspecified specs gives the card's natural height. Example: a parent
		// bottom of 1800 and a swipe layout top of 300 give 1500; with a 600 pharmacy card and a
		// margin of 40, the padding is 1500 - 600 - 120 = 780. A result of zero or less is clamped
		// to 1.
		cardWrapperOffset.measure(0, 0);                 
		pharmacyCardHeight = cardWrapperOffset.getMeasuredHeight();
		
		v = findViewById(R.id.vertical_padding);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		int topMargin = KApplication.getVerticalMargin();
		lp.height = (scrollViewHeight - pharmacyCardHeight - (topMargin * 3));
		if (lp.height < 1)
			lp.height = 1;
		v.setLayoutParams(lp);

        KApplication.getInstance().performAutoLogout(this);

        // initialize view now that we have the data
        View scrollView = findViewById(R.id.scroll_view);
        scrollView.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Both image lists are recycled once the activity is destroyed.
	 */
	public void onDestroy() {
	    super.onDestroy();
	    
	    clearImages(mInsuranceCardImages);
	    clearImages(mPharmacyCardImages);
	}
}
