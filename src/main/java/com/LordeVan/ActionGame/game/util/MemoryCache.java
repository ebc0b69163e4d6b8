/*
 * Keeps bitmaps in memory keyed by URL through soft references, so the garbage collector may drop
 * them. A lookup that finds a cleared reference removes that entry and returns null.
 */
package com.LordeVan.ActionGame.game.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache {
	protected int LruCacheSize = 14;
	/**
	 * The initial capacity of 7 (14 / 2) is only a sizing hint; nothing limits how many entries
	 * are held.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			LruCacheSize / 2);

	public void cacheBitmapToMemory(String url, Bitmap bit) {
		// A put never replaces an entry that already exists for the key.
		if (!mSoftBitmapCache.containsKey(url)) {
			Log.i("XTAD", "--putToCacheMemory---");
			mSoftBitmapCache.put(url, new SoftReference<Bitmap>(bit));
		}
	}

	public Bitmap getBitmapFromMemory(String url) {
		Bitmap cacheBitmap = null;
		SoftReference<Bitmap> softReference = mSoftBitmapCache.get(url);
		if (softReference != null) {
			cacheBitmap = softReference.get();
			if (cacheBitmap != null) {
				Log.i("XTAD", "-getFromCacheMemory--success-");
				return cacheBitmap;
			} else {
				mSoftBitmapCache.remove(url);
			}
		}
		return null;
	}

	public void clearCache() {
		mSoftBitmapCache.clear();
	}
}
