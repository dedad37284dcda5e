/*
 * A horizontally scrolling carousel that shows one bitmap per card, snaps to whole cards and
 * mirrors the active card in a row of dot indicators. setCardItems builds the views and installs a
 * touch listener that first offers every event to a GestureDetector. Fast flings are resolved in
 * MyGestureDetector, while slow drags are resolved in the listener's ACTION_UP/ACTION_CANCEL
 * branch. Both paths set mActiveCardIndex, call updateCardIndicator and smooth-scroll to the index
 * times the view's measured width. MyParcelable carries the active index through saved instance
 * state.
 */
package com.ralvalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvalio.background.KApplication;
import com.ralvalio.ui.ui.R;

import java.util.ArrayList;

public class GalleryView extends HorizontalScrollView {
	private static final String TAG = GalleryView.class.getSimpleName(); 
	/**
	 * Raw list whose elements are cast to Bitmap, so every element must be a non-null Bitmap.
	 */
	private ArrayList mItems;
	private int mActiveCardIndex;
	LinearLayout mIndicatorWrapper; 
	private GestureDetector mGestureDetector;

	/**
	 * Static, and reassigned by every setCardItems call, so the latest density-scaled value
	 * applies to all instances; before the first call it is 20 raw pixels.
	 */
	private static int SWIPE_MIN_DISTANCE = 20;
	private static final int SWIPE_THRESHOLD_VELOCITY = 10;
	/**
	 * xDown is the X of the last ACTION_DOWN. onFling sets it to -1000 so that the listener's
	 * xDown >= 0 test skips the flick branch until the next down.
	 */
	float xDown = 0, yDown = 0;

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryView(Context context) {
		super(context);
	}

	/**
	 * indicatorWrapper must be non-null because it is cleared unconditionally. Calling this again
	 * replaces all cards and dots and resets the gallery to card 0.
	 */
	public void setCardItems(ArrayList items, LinearLayout indicatorWrapper) {
		SWIPE_MIN_DISTANCE = CommonUtil.getScaledValue("dp-to-px", 20, this.getContext()); 
		removeAllViews();
		indicatorWrapper.removeAllViews(); 
		setScrollBarSize(0);

		mItems = items;
		mActiveCardIndex = 0;
		mIndicatorWrapper = indicatorWrapper; 

		/*
		 * Important: this HorizontalScrollView has only one child wrapper to
		 * contain multiple cards.
		 */

		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);

		addView(internalWrapper);

		for (int i = 0; i < items.size(); i++) {
			ImageView iview = new ImageView(getContext());
			internalWrapper.addView(iview);
			Bitmap bmap = (Bitmap)items.get(i); 
			iview.setImageBitmap(bmap);
			int width = CommonUtil.getScreenWidth(this.getContext()) - 
					2 * KApplication.getDimenPixelSize(R.dimen.activity_horizontal_margin);
			// Keeps the bitmap's aspect ratio using integer math; for example, width 1000 and a
			// 600x400 bitmap give 1000*400/600 = 666. A bitmap of zero width throws
			// ArithmeticException.
			int height = width * bmap.getHeight() / bmap.getWidth(); 
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					width, height);
			iview.setLayoutParams(params);
			iview.measure(0, 0); 

			if (mIndicatorWrapper != null) {
				// add card indicator: 
				ImageView indiView = new ImageView(getContext());
				indiView.setImageResource(R.drawable.breadcrumb_circle);
				int indiSize = KApplication.getDimenPixelSize(R.dimen.breadcrumb_size); 
				LinearLayout.LayoutParams indParams = 
						new LinearLayout.LayoutParams(indiSize, indiSize);
				// A right margin equal to the dot size leaves one dot-width of space between dots.
				indParams.rightMargin = indiSize;  
				indiView.setLayoutParams(indParams); 
				mIndicatorWrapper.addView(indiView); 
			}
		}

		updateCardIndicator(mActiveCardIndex); 

		/*
		 * Trick: if mGestureDector.onTouchEvent(event) == true, HorizontalScrollView's 
		 * onTouchEvent event won't be called. 
		 */
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KApplication.getInstance().setLastAccessTime(); 
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || 
						event.getAction() == MotionEvent.ACTION_CANCEL) {
					/*
					 * If user release it's finger too slow, mGestureDetector may 
					 * not know if it's a flip. Let's handle "snap" by ourself. 
					 */
					int totalScrollX = getScrollX(); 
					// v is this gallery, so the snap math assumes each card is exactly as wide as
					// the view.
					int cardWidth = v.getMeasuredWidth(); 
					float diff = totalScrollX - mActiveCardIndex * cardWidth; 

					if (Math.abs(diff) > SWIPE_MIN_DISTANCE) { // "slow flip"
						if (diff > 0) { 
							// Worked example: cardWidth 1000, active card 0, scrollX 300. diff is
							// 300, adding 437 gives 737, and (500+737)/1000 = 1 selects the next
							// card. Without the bias, (500+300)/1000 = 0 would snap back.
							totalScrollX += (cardWidth * 7/16); // not 1/2
						} else { 
							totalScrollX -= (cardWidth * 7/16);
						}
					}

					float dX = xDown - event.getX(); 
					KLog.d(TAG, "Action up ... x, y:" + event.getX() + ", " + event.getY());
					// Finger travel of more than three times the minimum distance counts as a
					// flick and moves exactly one card, clamped to the ends, whatever the scroll
					// position.
					if (xDown >= 0 && Math.abs(dX) > SWIPE_MIN_DISTANCE * 3) {
						// flick: 
						if (dX > 0) { // to right-side card
							if (mActiveCardIndex < mItems.size() - 1)
								mActiveCardIndex++;
						} else { 
							if (mActiveCardIndex > 0)
								mActiveCardIndex--;
						}
					} else { // "slow flip" or card is not moved at all. 
						// Adding half a card before dividing rounds the scroll position to the
						// nearest card; the result is then clamped to the last card and to 0.
						mActiveCardIndex = 
								(cardWidth / 2 + totalScrollX)/ cardWidth;  

						if (mActiveCardIndex >= mItems.size()) { 
							mActiveCardIndex = mItems.size() - 1; 
						} else if (mActiveCardIndex < 0) { 
							mActiveCardIndex = 0; 
						}
					}

					updateCardIndicator(mActiveCardIndex); 

					int gotoX = mActiveCardIndex * cardWidth;
					smoothScrollTo(gotoX, 0);
					return true;
				}

				// Returning false for DOWN and MOVE lets HorizontalScrollView follow the finger as
				// usual.
				return false;
			}
		});

		mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
	}

	/**
	 * Draws the dot at cardIndex solid and every other dot as a circle, so an index out of range
	 * leaves all dots as circles. Every child of the wrapper must be an ImageView.
	 */
	void updateCardIndicator(int cardIndex) { 
		// update the card indicator: 
		if (mIndicatorWrapper != null) { 
			for (int i = 0; i < mIndicatorWrapper.getChildCount(); i++) { 
				ImageView indiView =  (ImageView)
						mIndicatorWrapper.getChildAt(i); 
				if (i == cardIndex) { 
					indiView.setImageResource(R.drawable.breadcrumb_solid); 
				} else { 
					indiView.setImageResource(R.drawable.breadcrumb_circle); 
				}
			}
		}
	}

	/**
	 * The state must be one produced by onSaveInstanceState, because it is cast to MyParcelable
	 * and its inner superclass state is unwrapped for the parent.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) { 
		GalleryView.MyParcelable parcelable = 
				(GalleryView.MyParcelable)state; 
		mActiveCardIndex = parcelable.mCardIndex; 
		updateCardIndicator(parcelable.mCardIndex); 
		super.onRestoreInstanceState(parcelable.mSuperState); 
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState(); 
		GalleryView.MyParcelable parcelable = new GalleryView.MyParcelable(
				mActiveCardIndex, superState); 
		return parcelable; 
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				xDown = event.getX();
				yDown = event.getY();
			}
			return super.onDown(event);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Leftward motion, where the start X is larger than the end X, beyond the minimum
				// distance and faster than 10 pixels per second advances one card; the mirrored
				// case goes back one. Both directions clamp the index to the valid range.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int iWidth = GalleryView.this.getMeasuredWidth();

					// Always move to the next card: 
					mActiveCardIndex = 
							(mActiveCardIndex < mItems.size() - 1) ? (mActiveCardIndex + 1) : 
								(mItems.size() - 1);
					smoothScrollTo(mActiveCardIndex * iWidth, 0);
					updateCardIndicator(mActiveCardIndex); 
					xDown = -1000; 

					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && 
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int iWidth = GalleryView.this.getMeasuredWidth();
					// Always move to the previous card: 
					mActiveCardIndex = (mActiveCardIndex > 0) ? (mActiveCardIndex - 1) : 0; 

					smoothScrollTo(mActiveCardIndex * iWidth, 0);
					updateCardIndicator(mActiveCardIndex); 
					xDown = -1000; 

					return true;
				}
			} catch (Exception ex) {
				// A failure is logged and reported as not handled, so the listener can still snap
				// on the release.
				Log.e("Fling", "There was an error processing the Fling event:" + ex.getMessage());
			}

			return false;
		}
	}

	/**
	 * Writes the card index first and the superclass state second; the Parcel constructor must
	 * read them back in that same order.
	 */
	public static class MyParcelable implements Parcelable {
		int mCardIndex; 
		Parcelable mSuperState; 

		public MyParcelable(int cardIndex, Parcelable superState) {
			mCardIndex = cardIndex; 
			mSuperState = superState; 
		}

		private MyParcelable(Parcel in) {
			mCardIndex = in.readInt(); 
			mSuperState = in.readParcelable(null); 
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mCardIndex); 
			dest.writeParcelable(mSuperState, 0); 
		}

		public static final Parcelable.Creator<MyParcelable> CREATOR
		= new Parcelable.Creator<MyParcelable>() {
			public MyParcelable createFromParcel(Parcel in) {
				return new MyParcelable(in);
			}

			public MyParcelable[] newArray(int size) {
				return new MyParcelable[size];
			}
		};
	}
}
