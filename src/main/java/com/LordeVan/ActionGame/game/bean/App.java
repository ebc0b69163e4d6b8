package com.LordeVan.ActionGame.game.bean;

/**
 * 推广应用: one entry of the ad lists, filled by Gson
 */
public class App {
	/**
	 * Store link, ending in "=" and the package name.
	 */
	private String url;
	/**
	 * Image url, handed to the image loader as it stands.
	 */
	private String img;

	public String getUrl() {
		return url;
	}

	public String getImg() {
		return img;
	}
}
