/*
 * Shows one insurance or pharmacy card from its arguments. "name" picks the layout, "card_desc"
 * supplies the description, and "card_image_file_list" lists image files loaded through BitmapMgr
 * into a GalleryView. Tapping the card header records user activity and calls updateCardView on
 * the host, so the fragment needs CardActivity as its host.
 */
package com.ralvalio.ux;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvalio.background.KApplication;
import com.ralvalio.ui.ui.R;
import com.ralvalio.util.BitmapMgr;
import com.ralvalio.util.GalleryView;

import java.util.ArrayList;

public class CardFragment extends Fragment {
	boolean mIsInsuranceCard = true;
	View mRootView = null;
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstance) {
		 Bundle args = getArguments();
	     String cardName = args.getString("name");
	     // Any name other than insurance_card, ignoring case, selects the pharmacy layout.
	     if (cardName.equalsIgnoreCase("insurance_card")) {
	    	 mIsInsuranceCard = true;
	    	 mRootView = inflater.inflate(R.layout.insurance_cards_fragment, root, false);
	     } else {
	    	 mIsInsuranceCard = false;
	    	 mRootView = inflater.inflate(R.layout.pharmacy_cards_fragment, root, false);
	     }

	     View cardheadBttn = mRootView.findViewById(R.id.card_bttn);
	     cardheadBttn.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View v) {
	    		 KApplication.getInstance().setLastAccessTime();
	    		 
	    		 ((CardActivity) getActivity()).updateCardView();
	    	 }
	     });
	     
	     initCard();
	     
	     KApplication.getInstance().setLastAccessTime();
	     
	     return mRootView;
	 }
	 
	 void initCard() {
		TextView cardName = (TextView) mRootView.findViewById(R.id.card_name);
		TextView cardDesc = (TextView) mRootView.findViewById(R.id.card_desc);
		
		Bundle args = getArguments();
		if (mIsInsuranceCard)
			cardName.setText("Medical insurance card");
		else
			cardName.setText("Perscription card");
		cardDesc.setText(args.getString("card_desc"));
		
		// Without write-storage permission, the method stops after setting the text, so the
		// gallery gets no images.
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			return;

		ArrayList<String> imageFiles = args.getStringArrayList("card_image_file_list");
		ArrayList<Bitmap> cardImages = new ArrayList<Bitmap>();
		// Bitmaps are added in list order, so the gallery order follows card_image_file_list.
		for (String filePath : imageFiles) {
			Bitmap bmap = BitmapMgr.getBitmap(filePath, getActivity().hashCode());
			cardImages.add(bmap);
		}
		
		View cardWrapper = mRootView.findViewById(R.id.card_wrapper);
        GalleryView gv = (GalleryView) cardWrapper.findViewById(R.id.gallery_view);
   		LinearLayout breadCrumbWrapper = (LinearLayout) mRootView.findViewById(R.id.breadcrumb_wrapper);
		gv.setCardItems(cardImages, breadCrumbWrapper);
	}
}
