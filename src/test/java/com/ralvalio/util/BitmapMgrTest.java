/*
 * Checks BitmapMgr's caching. The last argument of each call is an id that recycleBitMap later
 * releases. A bitmap shared by two ids is recycled only when both ids are released.
 */
package com.ralvalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ralvalio.ui.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapMgrTest {
	@Test
	public void eachSizeOfASourceIsCachedApart() {
		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// The same source at two sizes gives two results, 20 and 10 pixels wide, so the second
		// call is not served the first result from the cache.
		assertEquals(20, BitmapMgr.getScaledBitmap(source, 20, 10, 1).getWidth());
		assertEquals(10, BitmapMgr.getScaledBitmap(source, 10, 5, 1).getWidth());

		// the contact logo is 64 pixels wide
		assertEquals(32, BitmapMgr.getScaledBitmapFromResource(R.raw.android_contact_logo, 0.5f, 1).getWidth());
		// The 64-pixel logo gives 32 pixels at 0.5 and 16 pixels at 0.25, both kept under one id.
		assertEquals(16, BitmapMgr.getScaledBitmapFromResource(R.raw.android_contact_logo, 0.25f, 1).getWidth());
		BitmapMgr.recycleBitMap(1);
	}

	@Test
	public void verticallyScaledResourceSpansTheScreenWidth() {
		Bitmap bitmap = BitmapMgr.getBitmapVerticallyScaledByDefault(R.raw.android_contact_logo, 2);
		assertEquals(CommonUtil.getScreenWidth(RuntimeEnvironment.getApplication()), bitmap.getWidth());
		BitmapMgr.recycleBitMap(2);
	}

	@Test
	public void sharedCircleMaskStaysUntilItsLastCallerReleasesIt() {
		Bitmap source = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		BitmapMgr.maskImageWithCircle(source, 0, 3);
		// This call uses the same source and the same second argument as id 3, so both ids share
		// one mask bitmap.
		Bitmap mask = BitmapMgr.maskImageWithCircle(source, 0, 4);
		BitmapMgr.recycleBitMap(3);
		assertFalse(mask.isRecycled());
		BitmapMgr.recycleBitMap(4);
		assertTrue(mask.isRecycled());
	}
}
