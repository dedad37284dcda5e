package com.ralvalio.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * Helper class to display Yes/No for alert: 
 */
public class KAlert {
	public static void displayAlert(String question, KYesNoClickListener yesNoListener, 
			Context mContext) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 

		builder.setMessage(question)
		.setPositiveButton("Yes", yesNoListener)
		.setNegativeButton("No", yesNoListener)
		.show();		
	}

	// Asynchronous alert: create and pass an implementation of this class to displayAlert method.
	// The client class can later pick up the new state of mAnswer.
	public static class KYesNoClickListener implements DialogInterface.OnClickListener { 
		protected Boolean mAnswer = null; 

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Keep track of the user's response:
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// "Yes" -- keep mAnswer = true and expect client class to handle it: 
				mAnswer = true; 
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// "No":
				mAnswer = false;  
				break;
			}
		}
	}
}
