package com.jalribex.android.utils;

import android.media.AudioManager;

public final class AudioUtils {

	private AudioUtils() {
	}

	/**
	 * percent (0..100) of the stream's max volume, rounded and clamped to [0, max].
	 */
	public static int getWeightedStreamVolume(AudioManager am, int streamType, int percent) {
		int max = am.getStreamMaxVolume(streamType);
		int volume = Math.round(max * percent / 100f);
		return Math.max(0, Math.min(max, volume));
	}
}
