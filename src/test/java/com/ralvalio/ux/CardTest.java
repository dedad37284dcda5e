/*
 * Opens CardActivity from a family dashboard and waits until its scroll view shows or a popup
 * appears. It then checks both card wrappers: their texts, how many GalleryView images decoded at
 * the expected width, which breadcrumb indicator is solid, and that swipes move between front and
 * back. The touch helpers send synthetic MotionEvents straight to the gallery. Further tests cover
 * the no-internet popup and a CardFragment added with its own arguments, which shows its images
 * only when the storage permission is granted.
 */
package com.ralvalio.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvalio.ui.ui.R;
import com.ralvalio.util.CommonUtil;
import com.ralvalio.util.GalleryView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
	@Rule
	public AppHost.Stub stub = new AppHost.Stub();

	CardActivity cards() throws Exception {
		DashboardActivity dashboard = AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD);
		CardActivity cards = (CardActivity) AppHost.open(dashboard, R.id.view_cards);
		AppHost.waitUntil(() -> cards.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE || AppHost.popup() != null);
		return cards;
	}

	/** The resource of each indicator under the wrapper. */
	static ArrayList<Integer> indicators(View wrapper) {
		LinearLayout crumbs = wrapper.findViewById(R.id.breadcrumb_wrapper);
		ArrayList<Integer> ids = new ArrayList<>();
		for (int i = 0; i < crumbs.getChildCount(); i++)
			ids.add(shadowOf(((ImageView) crumbs.getChildAt(i)).getDrawable()).getCreatedFromResId());
		return ids;
	}

	/** How many card images of the given width the wrapper's gallery shows. */
	static int images(View wrapper, int width) {
		GalleryView gallery = wrapper.findViewById(R.id.gallery_view);
		ViewGroup inner = (ViewGroup) gallery.getChildAt(0);
		int decoded = 0;
		for (int i = 0; i < inner.getChildCount(); i++)
			decoded += ((ImageView) inner.getChildAt(i)).getDrawable().getIntrinsicWidth() == width ? 1 : 0;
		// Counts the inner images whose intrinsic width matches. It returns -1 unless the gallery
		// holds exactly one child, its inner layout.
		return gallery.getChildCount() == 1 ? decoded : -1;
	}

	static void touch(View v, int action, long time, float x) {
		// Every event has down time 0 and y 10; only the event time, the action and x change
		// between calls.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, 10, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A quick move to the left. */
	static void fling(View gallery) {
		// The finger moves 100 pixels to the left every 10 ms, fast enough to count as a fling.
		touch(gallery, MotionEvent.ACTION_DOWN, 0, 300);
		touch(gallery, MotionEvent.ACTION_MOVE, 10, 200);
		touch(gallery, MotionEvent.ACTION_UP, 20, 100);
	}

	/**
	 * In FIRST the first indicator is solid, with the front shown; in SECOND the second one is,
	 * with the back shown.
	 */
	static final ArrayList<Integer> FIRST = new ArrayList<>(Arrays.asList(R.drawable.breadcrumb_solid, R.drawable.breadcrumb_circle));
	static final ArrayList<Integer> SECOND = new ArrayList<>(Arrays.asList(R.drawable.breadcrumb_circle, R.drawable.breadcrumb_solid));

	@Test
	public void bothCardsShowTheirDecodedImagesAndMoveBySwipe() throws Exception {
		CardActivity cards = cards();
		// The expected card width is the screen width less one horizontal margin on each side.
		int cardWidth = CommonUtil.getScreenWidth(cards) - 2 * cards.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		for (int id : new int[] { R.id.medical_card_wrapper, R.id.pharmacy_card_wrapper }) {
			View wrapper = cards.findViewById(id);
			assertEquals("Family PPO", ((TextView) wrapper.findViewById(R.id.card_desc)).getText().toString());
			// the stub's pharmacy card images are 80 pixels wide, its medical ones 86
			assertEquals(2, images(wrapper, id == R.id.medical_card_wrapper ? 86 : 80));
			assertEquals(FIRST, indicators(wrapper));
			// each card fits the screen's width
			ViewGroup inner = (ViewGroup) ((GalleryView) wrapper.findViewById(R.id.gallery_view)).getChildAt(0);
			assertEquals(cardWidth, inner.getChildAt(0).getLayoutParams().width);
		}
		assertEquals("Medical insurance card",
				((TextView) cards.findViewById(R.id.medical_card_wrapper).findViewById(R.id.card_name)).getText().toString());
		assertEquals("Pharmacy card",
				((TextView) cards.findViewById(R.id.pharmacy_card_wrapper).findViewById(R.id.card_name)).getText().toString());

		View medical = cards.findViewById(R.id.medical_card_wrapper);
		View gallery = medical.findViewById(R.id.gallery_view);
		// a fling to the left shows the back
		fling(gallery);
		assertEquals(SECOND, indicators(medical));
		// a slow swipe to the right shows the front again
		touch(gallery, MotionEvent.ACTION_DOWN, 1000, 100);
		touch(gallery, MotionEvent.ACTION_MOVE, 3000, 150);
		touch(gallery, MotionEvent.ACTION_UP, 6000, 200);
		assertEquals(FIRST, indicators(medical));
	}

	@Test
	public void withoutNetworkTheNoInternetPopupShows() throws Exception {
		// offlinePopup clears the active network before tapping view_cards.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_msg),
				AppHost.offlinePopup(AppHost.dashboard(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD), R.id.view_cards));
	}

	CardFragment addFragment(CardActivity cards, String name) {
		CardFragment fragment = new CardFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putString("card_desc", "Family PPO");
		// The image directory comes from the stub.dir property, and is "stubs" when the property
		// is unset.
		String dir = System.getProperty("stub.dir", "stubs");
		args.putStringArrayList("card_image_file_list",
				new ArrayList<>(Arrays.asList(dir + "/card-front.png", dir + "/card-back.png")));
		fragment.setArguments(args);
		// commitNow attaches the fragment at once, so its view can be read on the next line.
		cards.getFragmentManager().beginTransaction().add(R.id.parentPanel, fragment).commitNow();
		return fragment;
	}

	@Test
	public void cardFragmentShowsItsCardWithTheStoragePermission() throws Exception {
		CardActivity cards = cards();
		shadowOf(cards.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		View root = addFragment(cards, "insurance_card").getView();
		// Only the first three texts are compared; the rest of the fragment's tree follows them.
		assertEquals(Arrays.asList("Refresh", "Medical insurance card", "Family PPO"), AppHost.visibleTexts(root).subList(0, 3));
		assertEquals(2, images(root, 86));
		assertEquals(FIRST, indicators(root));

		// card_bttn redraws the activity's cards, each from its first image
		View medical = cards.findViewById(R.id.medical_card_wrapper);
		fling(medical.findViewById(R.id.gallery_view));
		assertEquals(SECOND, indicators(medical));
		// Before this tap the medical card shows its back; card_bttn resets it to the front.
		root.findViewById(R.id.card_bttn).performClick();
		assertEquals(FIRST, indicators(medical));
	}

	@Test
	public void cardFragmentWithoutTheStoragePermissionShowsOnlyTheTexts() throws Exception {
		CardActivity cards = cards();
		shadowOf(cards.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		View root = addFragment(cards, "pharmacy_card").getView();
		// With the permission denied, the fragment shows only the three texts and its gallery
		// holds no child at all.
		assertEquals(Arrays.asList("Refresh", "Perscription card", "Family PPO"), AppHost.visibleTexts(root));
		assertNull(((GalleryView) root.findViewById(R.id.gallery_view)).getChildAt(0));
	}
}
