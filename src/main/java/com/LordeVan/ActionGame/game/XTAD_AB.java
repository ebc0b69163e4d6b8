/*
 * Contract for the popup ad: start loading, stop and release, show the dialog; subclasses share
 * the request queue, context, static URLs and image loader.
 */
package com.LordeVan.ActionGame.game;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * 首页弹窗广告类
 */
public abstract class XTAD_AB {
	protected RequestQueue mRequestQueue;

	/**
	 * 上下文
	 */
	public Context mContext;
	public static String URL_ALL;
	public static String URL_NEW;
	protected static ImageLoader imageLoader;

	public abstract void start();

	public abstract void stop();

	public abstract void showDialog();
}
