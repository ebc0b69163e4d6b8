/*
 * Fetches two JSON arrays of app entries from URL_NEW and URL_ALL. Each entry goes into apps_new
 * or apps_all unless its package, read from after the last '=' of its url, is one of two fixed
 * names or is reported by PackageUtil.checkPackageExit. start() queues both requests. Each success
 * refills its list, saves the raw JSON through DataStore and, when its flag is on, posts the list
 * to mHandler, which puts the first entry's image on disk and then calls loadFinsh. showDialog
 * rebuilds empty lists from the saved JSON before opening Dialog_Enter. The lists are static and
 * shared by every instance, and stop() sets them to null.
 */
package com.LordeVan.ActionGame.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.LordeVan.ActionGame.game.bean.App;
import com.LordeVan.ActionGame.game.util.DataStore;
import com.LordeVan.ActionGame.game.util.DisplayCache;
import com.LordeVan.ActionGame.game.util.MemoryCache;
import com.LordeVan.ActionGame.game.util.PackageUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 首页弹窗广告类
 */
public class XTAD extends XTAD_AB {
	/**
	 * The shared response listener compares its tag with these to decide which list to fill.
	 */
	private static final String NEW_TAG = "new";
	private static final String ALL_TAG = "all";
	private static final String TAG = "XTAD";
	/**
	 * 是否开启显示缓存
	 */
	protected boolean isCacheDisplay = true;
	/**
	 * 是否开启内存缓存
	 */
	protected boolean isCacheMemory = false;
	/**
	 * When true, the "new" response is posted to mHandler for the first-image download; the "all"
	 * response is not posted by default.
	 */
	private boolean isDownNewAtStart = true;
	private boolean isDownAllAtStart = false;
	private DisplayCache displayCache;
	private MemoryCache cache;
	private resultForDown resultForDown;
	/**
	 * Constructing any XTAD replaces both lists with new empty ones for every instance.
	 */
	public static ArrayList<App> apps_new;
	public static ArrayList<App> apps_all;
	private ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {

		@Override
		public Bitmap getBitmap(String url) {
			// Removing the "#W0#H0" marker and trimming turns a key like "#W0#H0" + url into url
			// itself, so files written by mHandler under app.getImg() are found here.
			if (url.contains("#W0#H0"))
				url = url.replace("#W0#H0", "");
			url = url.trim();
			Bitmap loadBitmap = null;
			// A memory hit returns at once without touching the disk.
			if (isCacheMemory) {
				synchronized (cache) {
					loadBitmap = cache.getBitmapFromMemory(url);
					if (loadBitmap != null) {
						return loadBitmap;
					}
				}
			}
			// A disk hit is copied into memory when memory caching is on, so the next lookup stops
			// at memory; a miss returns null and the ImageLoader goes to the network.
			if (isCacheDisplay) {
				synchronized (displayCache) {
					loadBitmap = displayCache.getBitmapFromDisk(url);
					if (isCacheMemory && loadBitmap != null) {
						cache.cacheBitmapToMemory(url, loadBitmap);
					}
				}
			}
			return loadBitmap;
		}

		@Override
		public void putBitmap(String url, Bitmap b) {
			if (url.contains("#W0#H0"))
				url = url.replace("#W0#H0", "");
			url = url.trim();
			Log.i(TAG, "-putBitmap-url=" + url);
			if (isCacheMemory) {
				cache.cacheBitmapToMemory(url, b);
			}
			// An existing file under the same key is left as it is rather than rewritten.
			if (isCacheDisplay && !displayCache.checkFileExist(url)) {
				displayCache.cacheBitmapToDisk(url, b);
			}
		}
	};

	/**
	 * URL_NEW, URL_ALL and imageLoader are static in XTAD_AB, so the last instance built sets them
	 * for all instances.
	 */
	public XTAD(Context mContext, String urlNew, String urlAll) {
		this.URL_NEW = urlNew;
		this.URL_ALL = urlAll;
		this.mContext = mContext;
		displayCache = new DisplayCache();
		mRequestQueue = Volley.newRequestQueue(mContext);
		imageLoader = new ImageLoader(mRequestQueue, imageCache);
		cache = new MemoryCache();
		apps_new = new ArrayList<App>();
		apps_all = new ArrayList<App>();
	}

	@Override
	public void start() {
		// Both requests are queued without waiting; their responses may arrive in either order,
		// and each fills only its own list.
		getJsonString(URL_NEW, NEW_TAG);
		getJsonString(URL_ALL, ALL_TAG);
	}

	@Override
	public void stop() {
		if (mRequestQueue != null) {
			// Every request in this class is tagged with this object, so only this instance's
			// requests are cancelled.
			mRequestQueue.cancelAll(this);
		}
		if (cache != null) {
			cache.clearCache();
			cache = null;
		}
		if (displayCache != null) {
			displayCache.destory();
		}
		// With the lists null, showDialog skips refilling them but still opens the dialog.
		if (apps_new != null) {
			apps_new = null;
		}
		if (apps_all != null) {
			apps_all = null;
		}
	}

	/**
	 * On error only a log line is written, so the list and the saved JSON keep their earlier
	 * contents.
	 */
	private void getJsonString(final String url, final String tag) {
		JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray arg) {
						Log.i(TAG,
								"--getJsonString--Success--"
										+ arg.toString());
						try {
							Gson gson = new Gson();
							if (tag.equals(NEW_TAG)) {
								apps_new.clear();
								filterPack(arg.toString(), apps_new);
								Log.i(TAG,
										"new Apps_new:" + gson.toJson(apps_new));
								// The unfiltered JSON is saved, so showDialog filters it again
								// later and drops apps that passed the filter here but fail it
								// then.
								DataStore.storeNewJsonString(mContext,
										arg.toString());
								if (isDownNewAtStart) {
									mHandler.obtainMessage(0, apps_new)
											.sendToTarget();
								}
							}
							if (tag.equals(ALL_TAG)) {
								apps_all.clear();
								filterPack(arg.toString(), apps_all);
								DataStore.storeAllJsonString(mContext,
										arg.toString());
								if (isDownAllAtStart) {
									mHandler.obtainMessage(0, apps_all)
											.sendToTarget();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg) {
						Log.i(TAG, url + "----getJsonString--error-----"
								+ arg.toString());
					}

				});
		jsonArrayRequest.setTag(this);
		mRequestQueue.add(jsonArrayRequest);
		mRequestQueue.start();
	}

	public interface resultForDown {
		public void loadFinsh();
	}

	public resultForDown getResultForDown() {
		return resultForDown;
	}

	public void setResultForDown(resultForDown resultForDown) {
		this.resultForDown = resultForDown;
	}

	/**
	 * 首页弹窗
	 */
	public void showDialog() {
		// Only empty lists are refilled; if nothing was saved yet, filterPack adds nothing.
		if (apps_new == null || apps_new.size() == 0) {
			String newJsonString = DataStore.getNewJsonString(mContext);
			if (apps_new != null) {
				apps_new.clear();
				filterPack(newJsonString, apps_new);
			}
		}
		if (apps_all == null || apps_all.size() == 0) {
			String allJsonString = DataStore.getAllJsonString(mContext);
			if (apps_all != null) {
				apps_all.clear();
				filterPack(allJsonString, apps_all);
			}
		}
		Intent intent = new Intent(mContext, Dialog_Enter.class);
		// mContext need not be an Activity, and starting an activity from a non-Activity context
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * 屏蔽含有屏蔽包名和已安装的应用
	 */
	public void filterPack(String json, ArrayList<App> lis) {
		Gson gson = new Gson();
		try {
			ArrayList<App> parsedApps = gson.fromJson(json,
					new TypeToken<List<App>>() {
					}.getType());
			if (parsedApps != null) {
				for (App app : parsedApps) {
					String url = app.getUrl();
					String tempPackageName = url.substring(
							url.lastIndexOf("=") + 1, url.length());
					Log.i(TAG, tempPackageName);
					// These two package names are always skipped, whatever else is true.
					if (!tempPackageName.equals("com.do.Captain")
							&& !tempPackageName.equals("a.x.c")) {
						// The entry is kept only when checkPackageExit returns false for its
						// package.
						if (!PackageUtil.checkPackageExit(mContext,
								tempPackageName)) {
							Log.i(TAG, "addPackage:" + tempPackageName);
							lis.add(app);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isCacheDisplay() {
		return isCacheDisplay;
	}

	public void setCacheDisplay(boolean isCacheDisplay) {
		this.isCacheDisplay = isCacheDisplay;
	}

	public boolean isCacheMemory() {
		return isCacheMemory;
	}

	public void setCacheMemory(boolean isCacheMemory) {
		this.isCacheMemory = isCacheMemory;
	}

	public boolean isDownNewAtStart() {
		return isDownNewAtStart;
	}

	public void setDownNewAtStart(boolean isDownNewAtStart) {
		this.isDownNewAtStart = isDownNewAtStart;
	}

	public boolean isDownAllAtStart() {
		return isDownAllAtStart;
	}

	public void setDownAllAtStart(boolean isDownAllAtStart) {
		this.isDownAllAtStart = isDownAllAtStart;
	}

	public ArrayList<App> getApps_new() {
		return apps_new;
	}

	/**
	 * Replaces the static list, so every instance sees the new list.
	 */
	public void setApps_new(ArrayList<App> apps_new) {
		XTAD.apps_new = apps_new;
	}

	public ArrayList<App> getApps_all() {
		return apps_all;
	}

	public void setApps_all(ArrayList<App> apps_all) {
		XTAD.apps_all = apps_all;
	}

	/**
	 * Created without a Looper argument, so messages are handled on the thread that built this
	 * XTAD.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ArrayList<App> apps = (ArrayList<App>) msg.obj;
			if (apps == null || apps.size() == 0) {
				return;
			}
			// Only the first entry's image is fetched. If a file already exists under its key, the
			// listener is told at once with no network call.
			final App app = apps.get(0);
			if (displayCache.checkFileExist(app.getImg())) {
				if (resultForDown != null) {
					resultForDown.loadFinsh();
				}
				return;
			}
			// Width and height 0 ask for a full-size decode; with no error listener, a failed
			// download never calls loadFinsh.
			ImageRequest imageRequest = new ImageRequest(app.getImg(),
					new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap bt) {
							Log.i(TAG, bt + "--onResponse---" + app.getImg());
							if (isCacheDisplay) {
								// When disk caching is off, the listener is still called, though
								// nothing was stored.
								displayCache.cacheBitmapToDisk(app.getImg(), bt);
							}
							if (resultForDown != null) {
								resultForDown.loadFinsh();
							}
						}

					}, 0, 0, null, null);
			// The tag lets stop() cancel this download along with the JSON requests.
			imageRequest.setTag(XTAD.this);

			mRequestQueue.add(imageRequest);
			mRequestQueue.start();
		}

	};
}
