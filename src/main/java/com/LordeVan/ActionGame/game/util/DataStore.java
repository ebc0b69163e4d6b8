/*
 * Keeps the last raw JSON of the "new" and "all" lists, plus a show position, in the private
 * SharedPreferences file "json", each under its own key. Each store method opens the file, writes
 * one value and commits it. The getters return "" when no JSON is saved and 0 when no position is
 * saved, so callers must handle an empty result.
 */
package com.LordeVan.ActionGame.game.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 历史数据存储
 */
public class DataStore {
	private static final String ALL = "all";
	private static final String NEW = "new";
	private static final String NAME = "json";
	private static final String POSITION = "position";

	public static void storeNewJsonString(Context context, String json) {
		SharedPreferences sf = context
				.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sf.edit();
		e.putString(NEW, json);
		// commit writes synchronously on the calling thread, and its success flag is ignored.
		e.commit();
	}

	public static String getNewJsonString(Context context) {
		SharedPreferences sf = context
				.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sf.getString(NEW, "");
	}

	public static void storeAllJsonString(Context context, String json) {
		SharedPreferences sf = context
				.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sf.edit();
		e.putString(ALL, json);
		e.commit();
	}

	public static String getAllJsonString(Context context) {
		SharedPreferences sf = context
				.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sf.getString(ALL, "");
	}

	public static int getShowPosition(Context context) {
		SharedPreferences sf = context
				.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sf.getInt(POSITION, 0);
	}

	public static void storeShowPosition(Context context, int pos) {
		SharedPreferences sf = context
				.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sf.edit();
		e.putInt(POSITION, pos);
		e.commit();
	}
}
