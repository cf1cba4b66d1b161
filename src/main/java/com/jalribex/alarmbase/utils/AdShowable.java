/*
 * Callback telling an object whether ads should currently be shown.
 */
package com.jalribex.alarmbase.utils;

public interface AdShowable {
	public void onShouldShowAds(boolean shouldShow);
}
