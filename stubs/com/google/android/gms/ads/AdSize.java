// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads): the banner size in dp.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int height;

	/**
	 * The width is not kept: the placeholder view spans its parent.
	 */
	public AdSize(int width, int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
