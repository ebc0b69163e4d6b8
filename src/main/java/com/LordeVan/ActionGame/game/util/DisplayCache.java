/*
 * Stores ad images as PNG files, one per image URL, in a Temp folder on external storage. Writers,
 * readers and existence checks all map a URL to a file name through getFilePath, so the same URL
 * always reaches the same file. Reads first take only the image bounds, then decode the full image
 * as RGB_565.
 */
package com.LordeVan.ActionGame.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * 首页弹窗广告缓存控制
 */
public class DisplayCache {
	/**
	 * 缓存地址
	 */
	private File file;

	/**
	 * The folder is set only when external storage is mounted; otherwise file stays null until the
	 * Context overload of cacheBitmapToDisk assigns one.
	 */
	public DisplayCache() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory()
					+ "/Temp/");
			if (file != null) {
				if (!file.exists()) {
					file.mkdir();
				}
			}
		}
	}

	/**
	 * PNG is lossless, so the quality value 100 has no effect. If the file cannot be opened, the
	 * error is printed and nothing is written. The stream is flushed and closed in finally.
	 */
	public void cacheBitmapToDisk(String url, Bitmap bitmap) {
		BufferedOutputStream bitmapWriter = null;
		try {
			bitmapWriter = new BufferedOutputStream(new FileOutputStream(
					new File(getFilePath(url))), 1024);
			Log.i("XTAD", "--putToDisplayMemory---");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapWriter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (bitmapWriter != null) {
				try {
					bitmapWriter.flush();
					bitmapWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * When no external folder was set, this falls back to the app's private files directory and
	 * keeps it for later calls of every method.
	 */
	public void cacheBitmapToDisk(Context context, String url, Bitmap bitmap) {
		if (file == null) {
			file = context.getFilesDir();
		}
		BufferedOutputStream bitmapWriter = null;
		try {
			bitmapWriter = new BufferedOutputStream(new FileOutputStream(
					new File(getFilePath(url))), 1024);
			Log.i("XTAD", "--putToDisplayMemory---");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapWriter);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (bitmapWriter != null) {
				try {
					bitmapWriter.flush();
					bitmapWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null when no file exists under the URL's key.
	 */
	public Bitmap getBitmapFromDisk(String url) {
		Bitmap bitmap = null;
		String filePath = getFilePath(url);
		final File bitmapFile = new File(filePath);
		if (bitmapFile.exists()) {
			bitmap = getImageFromSDsFile(filePath, 1, Bitmap.Config.RGB_565);
			Log.i("XTAD", "getBitmapFromDisk--success--");
		} else {
			Log.i("XTAD", "etBitmapFromDisk--faile--");
		}
		return bitmap;
	}

	public boolean checkFileExist(String url) {
		String filePath = getFilePath(url);
		final File bitmapFile = new File(filePath);
		if (bitmapFile.exists()) {
			return true;
		} else {
			return false;
		}
	}

	private String getFilePath(String url) {
		String key = "";
		if (url != null) {
			key = url.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
		}
		return new File(file, key).getAbsolutePath();
	}

	/**
	 * Deletes only the files directly inside the folder. Any exception is printed and ends the
	 * loop.
	 */
	public void clearDisplayCache() {
		try {
			if (file != null && file.exists()) {
				File[] imgFiles = file.listFiles();
				for (File f : imgFiles) {
					f.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destory() {
		if (writeThread != null && writeThread.isShutdown()) {
			writeThread.shutdown();
			writeThread = null;
		}
		// Once file is null, later paths are built from the key alone, with no folder.
		if (file != null) {
			file=null;
		}
	}

	protected ExecutorService writeThread;

	// Decodes the cached image file into a Bitmap with the given config.
	// Caller must recycle Bitmap when finished.
	private Bitmap getImageFromSDsFile(String f, int maxScalePercent,
			Bitmap.Config suggestedConfig) {
		File file = new File(f);
		Bitmap ret = null;
		if (file.exists()) {
			try {
				FileInputStream fi = new FileInputStream(file);
				BufferedInputStream bi = new BufferedInputStream(fi);
				BitmapFactory.Options sOptions;
				// The bounds-only pass fills outWidth and outHeight; the same Options object is
				// then switched to a full decode.
				sOptions = getOptionFromFileName(f);
				int width = sOptions.outWidth;
				int height = sOptions.outHeight;
				Rect calleeRect = new Rect(0, 0, width, height);
				sOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
				sOptions.inJustDecodeBounds = false;
				sOptions.inPurgeable = true;
				sOptions.inInputShareable = true;
				sOptions.inPreferredConfig = suggestedConfig;
				ret = BitmapFactory.decodeStream(bi, calleeRect, sOptions);
				bi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * With inJustDecodeBounds set, decodeFile fills in only the size fields, and the recycle call
	 * covers any bitmap it does return.
	 */
	private BitmapFactory.Options getOptionFromFileName(String f) {
		BitmapFactory.Options sOptions = new BitmapFactory.Options();
		sOptions.inJustDecodeBounds = true;

		Bitmap bitmap = BitmapFactory.decodeFile(f, sOptions);
		ourBitmapRecycle(bitmap);
		return sOptions;
	}

	private void ourBitmapRecycle(Bitmap b) {
		if (b != null && (!b.isRecycled())) {
			b.recycle();
		}
	}
}
