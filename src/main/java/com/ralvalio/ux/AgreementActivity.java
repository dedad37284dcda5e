/*
 * Walks the user through each agreement from RemoteDataMgr.getAgreements, one at a time, and opens
 * DashboardActivity only after all have been accepted. showAgreement loads the next agreement's
 * HTML into the WebView and advances agreementIndex, so the index counts the agreements shown so
 * far. The accept toggle raises or lowers acceptCount, and continue only moves on when the two
 * counts match. After the last acceptance, a background thread reports which agreement types were
 * accepted.
 */
package com.ralvalio.ux;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvalio.background.KApplication;
import com.ralvalio.background.RemoteDataMgr;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GoogleAnalyticsUtil;
import com.ralvalio.util.KWarningPopup;

import java.util.List;

public class AgreementActivity extends Activity implements View.OnClickListener {
	public static final String TAG = AgreementActivity.class.getSimpleName();
	List<RemoteDataMgr.SHPAgreement> agreements = null;
	/**
	 * Index of the next agreement to show; after showAgreement runs it equals the number shown, so
	 * agreementIndex - 1 is the one on screen.
	 */
	int agreementIndex = 0;
	/**
	 * Number of shown agreements currently accepted; selecting the accept button adds one and
	 * deselecting removes one.
	 */
	int acceptCount = 0;
	boolean updateTermsAcceptDate = false;
	boolean updateRHIAcceptDate = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        
        agreements = RemoteDataMgr.getAgreements();
        
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setScrollContainer(false);
        webView.setBackgroundColor(0x00000000);
        // Returning true for ACTION_MOVE consumes drag events before the WebView handles them, so
        // the agreement text does not scroll inside the WebView itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        
		View v = findViewById(R.id.accept_bttn); 
		v.setOnClickListener(this);
		
		showAgreement();
		
		KApplication.getInstance().setLastAccessTime();
    }
    
    public void onResume() {
		super.onResume();
		
		KApplication.getInstance().setBackgroundMode(false);
		KApplication.getInstance().performAutoLogout(this);
	}

	public void onPause() {
		super.onPause();
		
		KApplication.getInstance().setBackgroundMode(true);		
	}
    
    /**
     * The continue button gets this activity as its click listener only when enabled; disabling
     * dims it to half opacity and keeps any listener already set, so setEnabled(false) is what
     * blocks clicks.
     */
    void enableContinueButton(boolean enable) {
    	View v = findViewById(R.id.continue1); 
        if (enable) {
        	v.setEnabled(true);
        	v.setAlpha(1.0f);
        	v.setOnClickListener(this);
        } else {
        	v.setEnabled(false);
        	v.setAlpha(0.5f);
        }
    }
    
    WebView webView = null;
    void showAgreement() {
    	// With no agreements, cancelling the popup closes this activity, so the dashboard is not
    	// reached from here.
    	if (agreements.size() == 0) {
    		ViewGroup root = (ViewGroup) findViewById(R.id.agreement_data_panel);
    		KWarningPopup popup = new KWarningPopup(KApplication.getResString(R.string.generic_error_title), KApplication.getResString(R.string.generic_error_msg), root, this);
    		popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		});
    		popup.show();
    		return;
    	}
    	
    	if (agreementIndex == agreements.size()) {
    		return;
    	}
    	
    	RemoteDataMgr.SHPAgreement agreement = agreements.get(agreementIndex);
    	ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
    	sv.smoothScrollTo(0, 0);
    	// Each new agreement starts unaccepted: the accept button is deselected and continue
    	// disabled, while acceptCount keeps the earlier acceptances.
    	ImageButton ib = (ImageButton) findViewById(R.id.accept_bttn);
    	ib.setSelected(false);
        enableContinueButton(false);

        if (webView == null)
        	webView = (WebView) findViewById(R.id.web_view);
		
        // text/html, text/plain, text/richtext
        webView.loadDataWithBaseURL(null, agreement.bodyText, "text/html", "utf-8", null);
    	if (agreement.type.equalsIgnoreCase("release_health_info")) {
    		TextView tv = (TextView) findViewById(R.id.accept_text);
    		tv.setText("I accept the Release of Health Information");
    		GoogleAnalyticsUtil.reportScreenHit("release_of_health_info");
    	} else {
    		((TextView) findViewById(R.id.accept_text)).setText("I accept the Terms of Use");
    		GoogleAnalyticsUtil.reportScreenHit("terms_of_service");
    	}
        
        sv.smoothScrollTo(0, 0);
    	agreementIndex++;
    }
    
    public void onClick(View v) {
    	KApplication.getInstance().setLastAccessTime();
    	
    	int id = v.getId();
        switch (id) {
        case R.id.accept_bttn:
        	ImageButton iv = (ImageButton) v;
        	iv.setSelected(!iv.isSelected());
        	if (iv.isSelected()) {
        		enableContinueButton(true);
        		acceptCount++;
        	}
        	else {
        		enableContinueButton(false);
        		acceptCount--;
        	}
        	break;
        	
        // Example with two agreements: after the first is shown and accepted, acceptCount 1 equals
        // agreementIndex 1 and 1 < 2, so the second is shown. Once it is accepted, both counts are
        // 2, equal to the list size, so the dates are posted and the dashboard opens. On a
        // mismatch, a toast names the agreement on screen instead.
        case R.id.continue1:
        	// if not all agreements are accepted, show a toast message
        	if (acceptCount != agreementIndex) {
              	String msg = "You must accept the Terms of Use before continuing";
        		RemoteDataMgr.SHPAgreement agreement = agreements.get(agreementIndex-1);
        		if (agreement.type.equalsIgnoreCase("release_health_info"))
        			msg = "You must accept the Release of Health Information before continuing";
            	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            	break;
        	}
        	
        	if (agreementIndex < agreements.size()) {
        		showAgreement();
        	} else {
                Intent i = new Intent();
                i.setClass(getApplicationContext(), DashboardActivity.class);
                // Started before finish, so the thread outlives this activity; it reads the
                // agreements field through the anonymous class's reference to the activity.
                updateAcceptDates();
                startActivity(i);
                finish();
            }
        	
        	break;
        	
        default:
        	break;
        }
    }

    /**
     * The thread waits through CommonUtil.sleep(5000), then sets a flag for each type found in the
     * list, terms_of_use or release_health_info, and posts both flags in one call; other types set
     * nothing.
     */
    void updateAcceptDates() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				CommonUtil.sleep(5000);
				for (RemoteDataMgr.SHPAgreement agreement : agreements)  {
					if (agreement.type.equalsIgnoreCase("terms_of_use"))
						updateTermsAcceptDate = true;
					else if (agreement.type.equalsIgnoreCase("release_health_info"))
						updateRHIAcceptDate = true;
				}
				
	    		RemoteDataMgr.postAgreementAcceptedDate(updateTermsAcceptDate, updateRHIAcceptDate);
			}
		});
		t.start();
	}
}
