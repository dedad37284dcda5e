/*
 * Keeps a process-wide cache of decoded, scaled or recoloured Android bitmaps, keyed by strings
 * built from the source (file path, resource ID, asset path or a source bitmap's hashCode) plus
 * the requested size or variant, and counts each entry's uses per caller ID. The cached getters
 * share one path: look up the key, build the bitmap when the entry is missing (most also when its
 * bitmap is null or recycled), store a new BitmapInfo, then call updateCount to record one use for
 * the caller. recycleBitMap later subtracts all uses of one caller and recycles and drops entries
 * whose count reaches zero, so each caller should use a stable ID and release it when done. init
 * must run before any resource, asset or screen-size method, because they all read the static
 * mContext. The remaining methods resize a view's layout params by a fixed scale factor and, on
 * XLARGE screens, reload its image at the new size through the same cache.
 */
package com.ralvalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BitmapMgr {
	static final String tag = "BitmapMgr";
	/**
	 * Set only by init; the raw-resource, asset, resource and view-reloading methods dereference
	 * it, so they need init called first.
	 */
	static Context mContext = null;
	/**
	 * One map for every source kind; keys carry a size, sampling or suffix so variants of one
	 * source get separate entries. It is touched only by the synchronized static methods, which
	 * all lock on the class.
	 */
	static Map<String, BitmapInfo> fileBitmapMap = new HashMap<String, BitmapInfo>();

	
	public static void init(Context ctx){
		mContext = ctx;
	}
	
	/**
	 * get scaled bit map based on bitmap instance and width-height
	 */
	synchronized public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height, final int callerId)
	{
		// A source that already has the requested size is returned as is, with no cache entry and
		// no count, so recycleBitMap never frees it.
		Bitmap bMap = bitmap;
		if(bitmap.getWidth() != width || bitmap.getHeight() != height)
		{			
			// Example: a source with hashCode 12345 scaled to 200x100 is cached under
			// "12345_200_100".
			String key = bitmap.hashCode() + "_" + width + "_" + height;			
			BitmapInfo bMapInfo = fileBitmapMap.get(key);
			if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
			{
				bMap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				// Count starts at 0; the updateCount call below raises it to 1 for this caller.
				bMapInfo = new BitmapInfo(bMap, "file", 0);
				fileBitmapMap.put(key, bMapInfo);
			}
			
			updateCount(bMapInfo, callerId);
			bMap = bMapInfo.bMap;
		}
		
		return bMap;
	}
	
	/**
	 * get scaled bit map based on file path and width-height
	 */
	synchronized public static Bitmap getScaledBitmap(String filePath, int width, int height, final int callerId)
	{		
		// Example: "/sdcard/a.png" at 320x240 gives the key "/sdcard/a.png_320_240".
		String key = filePath + "_" + width + "_" + height;
		
		BitmapInfo bMapInfo = fileBitmapMap.get(key);
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			final Bitmap bitMap = BitmapFactory.decodeFile(filePath);
			if(bitMap.getWidth() == width && bitMap.getHeight() == height){
				bMapInfo = new BitmapInfo(bitMap, "file", 0);
			}
			else {
				Bitmap bMap = Bitmap.createScaledBitmap(bitMap, width, height, true);
				// The full-size decode is recycled only when a separate bitmap of another size
				// came back, so the cached bitmap is never the one freed.
				if(bMap.getWidth() != bitMap.getWidth() 
						|| bMap.getHeight() != bitMap.getHeight())
				{
					KLog.d(tag, "getScaledBitmap - Recycled bit orignal map: " + bitMap);
					bitMap.recycle();
				}
				
				bMapInfo = new BitmapInfo(bMap, "file", 0);
			}
			
			fileBitmapMap.put(key, bMapInfo);
			
		}
		
		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	
	/**
	 * Fits a bitmap to width x height: a source wider than the target ratio is centre-cropped to
	 * that ratio and then scaled, any other source is scaled straight, which can stretch it.
	 * Example: 2000x1000 to 1280x800 gives rImg 2.0 and rScreen 1.6, so x = (2000-1600)/2 = 200, a
	 * 1600x1000 strip is cut and scaled to 1280x800. The input is returned unchanged when sizes
	 * already match, and it is never recycled here; callers compare sizes to decide that.
	 */
	private static Bitmap scaleBitmap(Bitmap bMap, int width, int height)
	{
		float rImg = (float)bMap.getWidth()/(float)bMap.getHeight();
		float rScreen = (float)width/(float)height;
		if(bMap.getWidth() != width || bMap.getHeight() != height)
		{
			final Bitmap bitMap;
			if(rImg>rScreen)
			{
				// Half the excess width, so the crop is centred horizontally.
				int x = (int)(bMap.getWidth() - bMap.getHeight()*rScreen)/2;
				
				// rounding can produce 1281 or 1279 instead of 1280; snap to 1280
				int scaleWidth = (int)(bMap.getHeight()*rScreen+0.5);
				if(Math.abs(scaleWidth-1280) <= 1){
					scaleWidth = 1280;
					
				}
				bMap = Bitmap.createBitmap(bMap, x, 0, scaleWidth, bMap.getHeight());
				if(bMap.getHeight() != height || bMap.getWidth() != width)
				{
					final Bitmap bmap = Bitmap.createScaledBitmap(bMap, width, height, true);
					// From here bMap is the crop, not the caller's input, so only this
					// intermediate is freed, and only when scaling produced a different bitmap.
					if(bMap.getHeight() != bmap.getHeight() || bMap.getWidth() != bmap.getWidth())
					{
						KLog.d(tag, "scaleBitmap - Recycled bit intermediate map: " + bMap);
						bMap.recycle();
					}

					bMap = bmap;
				}
				bitMap = bMap;
			}
			else
			{
				// Narrower or equal ratio: no crop, so the image is stretched to the target shape.
				bitMap = Bitmap.createScaledBitmap(bMap, width, height, true);
			}
			bMap = bitMap;
		}
		
		return bMap;
	}


	/**
	 * Returns Options whose outWidth and outHeight hold the file's pixel size; inJustDecodeBounds
	 * means no pixels are allocated and nothing is cached.
	 */
	synchronized public static BitmapFactory.Options getBitmapSize(String filePath)
	{		
		// Read Bitmap only and returns bitmap size. 
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(filePath, options);
	
		return options;
	}
	
	
	synchronized public static Bitmap getBitmap(String filePath, int samplingSize, final int callerId)
	{		
		// Example: sampling 4 on a 2000x1600 file decodes about 500x400 and is cached under path +
		// "_4", separately from other factors.
		String tag = filePath + "_" + samplingSize;
		
		BitmapInfo bMapInfo = fileBitmapMap.get(tag);
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = samplingSize;
			options.inJustDecodeBounds = false;
			
			final Bitmap bMap = BitmapFactory.decodeFile(filePath, options);
			bMapInfo = new BitmapInfo(bMap, "file", 0);
			
			fileBitmapMap.put(tag, bMapInfo);
		}
		
		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	

	synchronized public static Bitmap getBitmap(String filePath, final int callerId)
	{		
		// Keyed by the bare path and holds the full-size decode.
		BitmapInfo bMapInfo = fileBitmapMap.get(filePath);
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			Bitmap bMap = BitmapFactory.decodeFile(filePath);
			bMapInfo = new BitmapInfo(bMap, "file", 0);

			fileBitmapMap.put(filePath, bMapInfo);
		}

		updateCount(bMapInfo, callerId);	
		return bMapInfo.bMap;
	}
	
	
	/**
	 * Keeps count equal to the sum of activityCountMap's values: one more total use and one more
	 * for this caller. recycleBitMap depends on that sum reaching 0 once every caller has
	 * released.
	 */
	static void updateCount(BitmapInfo bMapInfo, final int callerId)
	{
		bMapInfo.count++;
		Integer activityCount = bMapInfo.activityCountMap.get(callerId);

		if(activityCount != null) {
			activityCount++;
		}
		else {
			activityCount = 1;
		}

		// Integer is immutable, so the incremented value only takes effect once it is put back.
		bMapInfo.activityCountMap.put(callerId, activityCount);
	}	
	
	
	synchronized public static Bitmap getBitmapVerticallyScaledByDefault(int resId, final int callerId)
	{
		// Each resource getter keys on the resource ID plus its own suffix, so their sizes do not
		// mix; getBitmapFromResource keys on the bare ID.
		BitmapInfo bMapInfo = fileBitmapMap.get(resId + "_vertical");
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			Bitmap bMap = getBitmapFromRaw(resId);
			
			// get scaled width - height
			int width = CommonUtil.getScreenWidth(mContext);
			float scaleFactor = getScaleFactor(mContext);

			// Only the height follows the scale factor while the width is the screen width, so
			// scaleBitmap crops or stretches to that shape; with the factor at 1.0 the height
			// stays the source height.
			int height = (int) (bMap.getHeight()* scaleFactor);
			
			final Bitmap bitMap = scaleBitmap(bMap, width, height);
			// scaleBitmap returns its input when the size already matches; only a differently
			// sized result replaces and frees the raw decode.
			if(bitMap.getWidth() != bMap.getWidth()
					|| bitMap.getHeight() != bMap.getHeight())
			{
				bMap.recycle();
				KLog.d(tag, "getBitmapFromRaw - Recycled bit orignal map: " + bMap);
				bMap = bitMap;
			}

			bMapInfo = new BitmapInfo(bMap, "resource", 0);
			fileBitmapMap.put(resId + "_vertical", bMapInfo);
		}

		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	
	synchronized public static Bitmap getBitmapScaledByDefault(int resId, final int callerId)
	{
		BitmapInfo bMapInfo = fileBitmapMap.get(resId + "_default");
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			Bitmap bMap = getBitmapFromRaw(resId);
			
			// get scaled width - height
			int width = (int)(bMap.getWidth() * getScaleFactor(mContext) + 0.5);
			int height = (int)(bMap.getHeight() * getScaleFactor(mContext) + 0.5);
			final Bitmap bitMap = scaleBitmap(bMap, width, height);
			if(bitMap.getWidth() != bMap.getWidth()
					|| bitMap.getHeight() != bMap.getHeight())
			{
				bMap.recycle();
				KLog.d(tag, "getBitmapFromRaw - Recycled bit orignal map: " + bMap);
				bMap = bitMap;
			}

			bMapInfo = new BitmapInfo(bMap, "resource", 0);
			fileBitmapMap.put(resId + "_default", bMapInfo);
		}

		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	synchronized public static Bitmap getBitmapScaledByDefault2(int resId, final int callerId)
	{
		BitmapInfo bMapInfo = fileBitmapMap.get(resId + "_default2");
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			Bitmap bMap = getBitmapFromRaw(resId);
			
			// get scaled width - height
			int width = (int)(bMap.getWidth() * getScaleFactor2(mContext) + 0.5);
			int height = (int)(bMap.getHeight() * getScaleFactor2(mContext) + 0.5);
			final Bitmap bitMap = scaleBitmap(bMap, width, height);
			if(bitMap.getWidth() != bMap.getWidth()
					|| bitMap.getHeight() != bMap.getHeight())
			{
				bMap.recycle();
				KLog.d(tag, "getBitmapFromRaw - Recycled bit orignal map: " + bMap);
				bMap = bitMap;
			}

			bMapInfo = new BitmapInfo(bMap, "resource", 0);
			fileBitmapMap.put(resId + "_default2", bMapInfo);
		}

		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	
	synchronized public static Bitmap getBitmapFromRaw(int resId, int width, int height, final int callerId)
	{
		final String bitmapId = resId + "_" + width + "_" + height;
		BitmapInfo bMapInfo = fileBitmapMap.get(bitmapId);
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			Bitmap bMap = getBitmapFromRaw(resId);
			
			// a zero dimension is derived from the other one, keeping the aspect ratio
			if(width == 0) {
				// Multiplication comes first in integer math: a 400x200 resource with width 0 and
				// height 100 gives 400*100/200 = 200. The key was built before this, so it keeps
				// the caller's zero.
				width = bMap.getWidth() * height / bMap.getHeight();
			}
			else if(height == 0) {
				height = bMap.getHeight() * width / bMap.getWidth();
			}
				
			final Bitmap bitMap = scaleBitmap(bMap, width, height);
			if(bitMap.getWidth() != bMap.getWidth()
					|| bitMap.getHeight() != bMap.getHeight())
			{
				bMap.recycle();
				KLog.d(tag, "getBitmapFromRaw - Recycled bit orignal map: " + bMap);
				bMap = bitMap;
			}
			
			bMapInfo = new BitmapInfo(bMap, "resource", 0);
			fileBitmapMap.put(bitmapId, bMapInfo);
		}

		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	synchronized public static Bitmap getScaledBitmapFromResource(int resId, float sratio, final int callerId)
	{
		// The float is part of the key as text, so 1.0f gives resId + "_1.0".
		BitmapInfo bMapInfo = fileBitmapMap.get(resId + "_" + sratio);
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			Bitmap bMap = getBitmapFromRaw(resId);
			
			// get scaled width - height
			int width = (int)(bMap.getWidth() * sratio);
			int height = (int)(bMap.getHeight() * sratio);
			final Bitmap bitMap = scaleBitmap(bMap, width, height);
			if(bitMap.getWidth() != bMap.getWidth()
					|| bitMap.getHeight() != bMap.getHeight())
			{
				bMap.recycle();
				KLog.d(tag, "getBitmapFromRaw - Recycled bit orignal map: " + bMap);
				bMap = bitMap;
			}

			bMapInfo = new BitmapInfo(bMap, "resource", 0);
			fileBitmapMap.put(resId + "_" + sratio, bMapInfo);
		}

		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
		
	/**
	 * Uncached and uncounted, so the caller owns the result; a failed open or decode is logged and
	 * yields null.
	 */
	public static Bitmap getBitmapFromRaw(int resId)
	{
		Bitmap bMap = null;
		try {
			InputStream is;
			is = mContext.getResources().openRawResource(resId);
			bMap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(Exception e) {
			KLog.d(tag, "failed to decode bitmap from resource Id: " + resId);
		}
		
		return bMap;
	}
		
	synchronized public static Bitmap getBitmapFromResource(int resId, final int callerId)
	{
		BitmapInfo bMapInfo = fileBitmapMap.get(String.valueOf(resId));
		// Only a missing entry triggers a decode here.
		if(bMapInfo == null)
		{
			try{
				final Bitmap bMap = BitmapFactory.decodeResource(mContext.getResources(), resId);
				bMapInfo = new BitmapInfo(bMap, "resource", 0);
				fileBitmapMap.put(String.valueOf(resId), bMapInfo);
			}
			catch(Exception e)
			{
				KLog.d(tag, "failed to decode bitmap from resource Id: " + resId);
			}
		}

		// The decode threw, so nothing was cached and no use is counted.
		if(bMapInfo == null) {
			return null;
		}

		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	synchronized public static void recycleBitMap(final int callerId)
	{
		try{
			List<String> recycledList = new ArrayList<String>();
			Iterator<Map.Entry<String, BitmapInfo>> entryIterator = fileBitmapMap.entrySet().iterator();
			while(entryIterator.hasNext()) {
				Map.Entry<String, BitmapInfo> entry = entryIterator.next();
				BitmapInfo bMapInfo = entry.getValue();					

				Integer activityCount = bMapInfo.activityCountMap.get(callerId);
				if(activityCount != null) {
					bMapInfo.count -= activityCount;
					// Dropping the caller's key keeps a repeated call for the same caller from
					// subtracting again.
					bMapInfo.activityCountMap.remove(callerId);				
				}

				if(bMapInfo.count == 0)
				{
					KLog.d(tag, "Recycle bit map from file: " + entry.getKey()
							+ ", caller ID: " + callerId
							+ ", bitmap: " + bMapInfo.bMap);
					// Keys are collected and removed after the loop, because removing through the
					// map during entrySet iteration would throw ConcurrentModificationException.
					recycledList.add(entry.getKey());

					if(bMapInfo.bMap != null) {
						// A failure on one bitmap is ignored so the remaining entries are still
						// processed.
						try {
							bMapInfo.bMap.recycle();
						}
						catch(Exception e) {
							
						}
					}
					bMapInfo.bMap = null;
				}
			}

			Iterator<String> iter;
			for(iter = recycledList.iterator(); iter.hasNext();) {
				fileBitmapMap.remove(iter.next());
			}
		}
		catch (Exception e)
		{
			KLog.d(tag, KLog.getStackTrace(e));
		}
	}	
		
	public static float getScaleFactor(Context ctx)
	{
		// Returns the static factor, 1.0 as initialised.
		return mScaleFactor;
	}
	public static float getScaleFactor2(Context ctx)
	{
		return mScaleFactor2;
	}
	
	// scale factors are fixed
	static Float mScaleFactor = 1.0f;
	static Float mScaleFactor2 = 1.0f;
	static Float mScaleFactorByWidth = null;
	float getScaleFactorByWidth(Context ctx)
	{
		return mScaleFactorByWidth;
	}
	
	public static void scaleViewByDefaultFactor(View iv, Context ctx, boolean scaleForced)
	{
		float scaleFactor = getScaleFactor(ctx);
		// Factors within 0.05 of 1.0 skip resizing unless scaleForced.
		if(Math.abs(scaleFactor - 1.0f) > 0.05f || scaleForced)
		{
			// measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size; at
			// factor 1.5 a natural 100x40 becomes 150x60. getLayoutParams must be non-null here.
			iv.measure(0, 0);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = (int)(iv.getMeasuredWidth() * scaleFactor);
			lp.height = (int)(iv.getMeasuredHeight() * scaleFactor);					
			iv.setLayoutParams(lp);						
		}		
	}

	/*
	 * Reload Image for XLARGE Devices
	 */	
	public static void scaleViewByDefaultFactorWithImageReloadingForMdpi(View iv, int resId, final int callerId)
	{
		float scaleFactor = getScaleFactor(mContext);
		if(Math.abs(scaleFactor - 1.0f) > 0.05f)
		{
			iv.measure(0, 0);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = (int)(iv.getMeasuredWidth() * scaleFactor);
			lp.height = (int)(iv.getMeasuredHeight() * scaleFactor);					
			iv.setLayoutParams(lp);
			
			// On XLARGE screens the image is decoded at the new layout size through the cached
			// sized getter, counted under callerId, and set as the ImageView image or else as
			// background.
			if(CommonUtil.getScreenSizeCat(mContext) == CommonUtil.ScreenSizeCat.XLARGE) {
				Bitmap bmap = getBitmapFromRaw(resId, lp.width, lp.height, callerId);
				if(iv instanceof android.widget.ImageView) {
					((android.widget.ImageView)iv).setImageBitmap(bmap);
				}
				else {
					iv.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmap));
				}
			}
		}
	}

	/*
	 * Reload Image for XLARGE Devices
	 */	
	public static void scaleViewByDefaultFactor(View iv, int resId, final int callerId)
	{
		float scaleFactor = getScaleFactor(mContext);
		if(Math.abs(scaleFactor - 1.0f) > 0.05f)
		{
			iv.measure(0, 0);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = (int)(iv.getMeasuredWidth() * scaleFactor);
			lp.height = (int)(iv.getMeasuredHeight() * scaleFactor);					
			iv.setLayoutParams(lp);
			
			// resId 0 means nothing to reload, so only the layout changes.
			if(CommonUtil.getScreenSizeCat(mContext) == CommonUtil.ScreenSizeCat.XLARGE
					&& resId != 0) {
				Bitmap bmap = getBitmapFromRaw(resId, lp.width, lp.height, callerId);
				iv.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmap));
			}
		}
	}
	
	/*
	 * Scale View By Density Factor
	 */
	public static void scaleViewByDefaultFactorDensity(View iv, Context ctx, boolean scaleForced)
	{
		float scaleFactor = getScaleFactor(ctx);
		if(Math.abs(scaleFactor - 1.0f) > 0.05f || scaleForced)
		{
			iv.measure(0, 0);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = (int)(iv.getMeasuredWidth() * scaleFactor);
			lp.height = (int)(iv.getMeasuredHeight() * scaleFactor);					
			iv.setLayoutParams(lp);						
		}
	}
	
	public static int getMeasuredSize(View v, boolean width) {
		v.measure(0, 0);
		// Measured with UNSPECIFIED specs, so this is the view's natural size, not its laid-out
		// size.
		return width ? v.getMeasuredWidth() : v.getMeasuredHeight();
	}
	
	public static Point getMeasuredSize(View v) {
		v.measure(0, 0);
		Point p = new Point();
		p.x = v.getMeasuredWidth();
		p.y = v.getMeasuredHeight();
		return p;
	}
	
	public static float getAspectRatio(View v) {
		float r;
		// A null view counts as square.
		if(v == null) {
			return 1.0f;
		}
		
		v.measure(0, 0);
		// Float division: a zero measured height gives Infinity, or NaN when the width is also
		// zero, rather than throwing.
		r = (float)v.getMeasuredWidth()/(float)v.getMeasuredHeight();
		return r;
	}
		
	public static void setViewLayout(View iv, int width, int height) {
		// Needs the view to already have layout params.
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		lp.width = width;
		lp.height = height;					
		iv.setLayoutParams(lp);
	}
	
	public static void setViewLayoutWithReloadingForMdpi(View iv, int resId, float width, float height, final int callerId) {
		setViewLayout(iv, (int)width, (int)height);
		// Off XLARGE only the layout changes; floats are truncated for both layout and bitmap
		// size.
		if(CommonUtil.getScreenSizeCat(mContext) == CommonUtil.ScreenSizeCat.XLARGE) {
			Bitmap bmap = getBitmapFromRaw(resId, (int)width, (int)height, callerId);
			if(iv instanceof android.widget.ImageView) {
				((android.widget.ImageView)iv).setImageBitmap(bmap);
			}
			else {
				iv.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmap));
			}
		}
	}

	public static void setViewLayoutByReloadingForMdpiHeightMajor(View iv, int resId, float width, float height, final int callerId) {
		if(CommonUtil.getScreenSizeCat(mContext) != CommonUtil.ScreenSizeCat.XLARGE) {
			setViewLayout(iv, (int)width, (int)height);
		}
		else {
			Bitmap bmap = getScaledBitmapFromResource(resId, 1.0f, callerId);
			// On XLARGE the width follows the image's aspect ratio at the given height: a 300x200
			// image at height 100 gives width 150. The width argument only applies off XLARGE.
			setViewLayout(iv, (int)(bmap.getWidth()*height/bmap.getHeight()), (int)height);
			if(iv instanceof android.widget.ImageView) {
				((android.widget.ImageView)iv).setImageBitmap(bmap);
			}
			else {
				iv.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmap));
			}
		}		
	}

	public static void setViewLayoutByReloadingForMdpiWidthMajor(View iv, int resId, float width, float height, final int callerId) {
		if(CommonUtil.getScreenSizeCat(mContext) != CommonUtil.ScreenSizeCat.XLARGE) {
			setViewLayout(iv, (int)width, (int)height);
		}
		else {
			Bitmap bmap = getScaledBitmapFromResource(resId, 1.0f, callerId);
			// Mirror of the height-major case: a 300x200 image at width 150 gives height 100.
			setViewLayout(iv, (int)width, (int)(bmap.getHeight()*width/bmap.getWidth()));
			if(iv instanceof android.widget.ImageView) {
				((android.widget.ImageView)iv).setImageBitmap(bmap);
			}
			else {
				iv.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bmap));
			}
		}
	}

	public static void reloadImageWithLayout(android.widget.ImageView iv, int resId, int width, int height, final int callerId)
	{
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		// Reloads on every screen size; a 0 dimension is derived for the bitmap by
		// getBitmapFromRaw but stays 0 in the layout params.
		lp.width = width;
		lp.height = height;					
		iv.setLayoutParams(lp);			
		Bitmap bmap = getBitmapFromRaw(resId, width, height, callerId);
		iv.setImageBitmap(bmap);
	}
	
	public static void scaleImageVertical(android.widget.ImageView iv, Context ctx)
	{
		// Only the height is scaled; the width param is left as it was.
		float scaleFactor = getScaleFactor(ctx);
		if(Math.abs(scaleFactor - 1.0f) > 0.05f)
		{
			iv.measure(0, 0);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.height = (int)(iv.getMeasuredHeight() * getScaleFactor(ctx));	
			iv.setLayoutParams(lp);	
		}
	}
	
	
	synchronized public static Bitmap maskImageWithCircle(Bitmap myImage, int alpha, final int callerId) {
		// Cached under the source's hashCode alone.
		final String bitmapId = "" + myImage.hashCode();
		BitmapInfo bMapInfo = fileBitmapMap.get(bitmapId);
		if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
		{
			int m_width = myImage.getWidth();
			int m_height = myImage.getHeight();
			// Fully replaced pixels carry the given alpha with black RGB; alpha 0 makes them fully
			// transparent.
			int m_alpha = alpha << 24;
			double R2Max = m_width/2.0f * m_width/2.0f;
			// Integer division before widening: a 101 px width gives centre 50.
			double Ry = m_width / 2;

			Bitmap bm;
			//allocate integer array
			int [] dest = new int[m_width * m_height];
			//get bitmap pixel values
			myImage.getPixels(dest, 0, m_width, 0, 0, m_width, m_height);

			int index = 0;
			for(int y=0; y<m_height; y++){
				for(int x=0; x<m_width; x++) {
					index = y * m_width + x;
					// Shifting left 8 drops alpha and the arithmetic shift back keeps only RGB, so
					// a pixel counts as empty only when its RGB is zero, whatever its alpha.
					int ir = (dest[index]) << 8 >> 8;
					// Both centre coordinates use Ry from the width, so the circle is centred at
					// (width/2, width/2). With width 100, pixel (0,0) has 2500+2500 = 5000 > 2500
					// and is masked.
					final double distSq = (x-Ry)*(x-Ry) + (Ry-y)*(Ry-y);
					// non-empty pixels outside the circle get the given alpha
					if(ir != 0 && distSq > R2Max){
						dest[index] = m_alpha;
					}
				}
			} 

			// The result is always ARGB_8888, whatever the source config.
			bm = Bitmap.createBitmap(dest, 0, m_width, m_width, m_height, Bitmap.Config.ARGB_8888);
			bMapInfo = new BitmapInfo(bm, "resource", 0);
			fileBitmapMap.put(bitmapId, bMapInfo);
		}
			
		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}
	
	synchronized public static Bitmap getScaledBitmapFromAsset(String filePath, int width, int height, final int callerId)
	{		
		// Example: "img/bg.png" at 640x480 gives the key "img/bg.png_640_480".
		String key = filePath + "_" + width + "_" + height;
		
		BitmapInfo bMapInfo = fileBitmapMap.get(key);
		try{
			if(bMapInfo == null || bMapInfo.bMap == null || bMapInfo.bMap.isRecycled())
			{
				InputStream is = mContext.getAssets().open(filePath);
				final Bitmap bitMap = BitmapFactory.decodeStream(is);
				is.close();
				if(bitMap.getWidth() == width && bitMap.getHeight() == height){
					bMapInfo = new BitmapInfo(bitMap, "file", 0);
				}
				else {
					Bitmap bMap = Bitmap.createScaledBitmap(bitMap, width, height, true);
					if(bMap.getWidth() != bitMap.getWidth() 
							|| bMap.getHeight() != bitMap.getHeight())
					{
						KLog.d(tag, "getScaledBitmapFromAsset - Recycled bit orignal map: " + bitMap);
						bitMap.recycle();
					}
					bMapInfo = new BitmapInfo(bMap, "file", 0);
				}
				fileBitmapMap.put(key, bMapInfo);
			}
			updateCount(bMapInfo, callerId);
		}
		catch(Exception e)
		{			
			// Any exception, including an asset that cannot be opened or decoded, lands here; when
			// there was no entry, bMapInfo is still null and null is returned without counting.
			KLog.d(tag, e);
		}
		
		return bMapInfo == null ? null : bMapInfo.bMap;
	}
	
	
	
	synchronized public static Bitmap createGreyScaleBitmap(Bitmap bmap, final int callerId) {
		int w = bmap.getWidth();
		int h = bmap.getHeight();
		
		// Keyed by the source's hashCode and size; only a missing entry triggers a rebuild.
		final String bitmapId = "" + bmap.hashCode() + "_" + w + "_" + h;
		BitmapInfo bMapInfo = fileBitmapMap.get(bitmapId);
		if(bMapInfo == null)
		{
			Bitmap.Config cfg = bmap.getConfig();
			
		    // getConfig returns null for bitmaps whose format has no public config, so those get
		    // ARGB_8888.
		    if (cfg == null) 
		    	cfg = Bitmap.Config.ARGB_8888;

		    final Bitmap result = Bitmap.createBitmap(w, h, cfg);

		    int RGB, A, R, G, B;
		    float rWeight=0.299f, gWeight=0.587f, bWeight=0.114f;
		    for(int x = 0; x < w; x++) {
		        for(int y = 0; y < h; y++) {
		        	RGB = bmap.getPixel(x, y);		        	
		            A = (RGB >> 24) & 0x000000FF;

		            R = (RGB >> 16) & 0x000000FF;
		            G = (RGB >> 8) & 0x000000FF;
		            B = (RGB) & 0x000000FF;

		            // BT.601 luma weights: pure red 255 gives (int)76.245 = 76, copied to G and B
		            // while alpha is kept.
		            R= (int) ((R * rWeight) + (G * gWeight) + (B * bWeight));
		            G = R ;
		            B = G ;
		            
		            result.setPixel(x, y, Color.argb(A, R, G, B));
		        }
		    }
	    	
			bMapInfo = new BitmapInfo(result, "file", 0);
			fileBitmapMap.put(bitmapId, bMapInfo);
		}
		
		updateCount(bMapInfo, callerId);
		return bMapInfo.bMap;
	}	
	
	/**
	 * One cache entry: count is the total number of uses, activityCountMap the uses per caller ID,
	 * and bMap is nulled once recycled.
	 */
	static class BitmapInfo {
		Bitmap bMap = null;
		String sourceType = "";  // file or resource
		int count = 0;
		Map<Integer, Integer> activityCountMap = new HashMap<Integer, Integer>();
		public BitmapInfo(Bitmap bmap, String source, int _count) {
			bMap = bmap;
			sourceType = source;
			count = _count;
		}
	}
}
