/*
 * Fixes the range at 0..100 in every constructor and installs its own change listener, which
 * refreshes the attached label on every change and forwards only user moves. A different
 * OnSeekBarChangeListener set from outside would replace that internal one, so neither the label
 * nor the value listener would be updated.
 */
package com.jalribex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A 0..100 seek bar that shows its value as "75%" in an optional TextView and reports only the
 * user's changes to a single listener.
 */
public class StandardSeekBar extends SeekBar {

	public static interface OnValueChangeListener {
		void onValueChange(int newValue);
	}

	private TextView progressView;
	private OnValueChangeListener valueChangeListener;

	public StandardSeekBar(Context context) {
		super(context);
		init();
	}

	public StandardSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StandardSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Setting max here means later progress values above 100 are clamped to 100.
		setMax(100);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows programmatic changes too, so it stays in step with the bar.
				updateProgressView();
				// Programmatic setProgress calls are not reported.
				if (fromUser && valueChangeListener != null) {
					valueChangeListener.onValueChange(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setProgressView(TextView progressView) {
		this.progressView = progressView;
		// The label is filled at once, e.g. with "40%", instead of waiting for the next change.
		updateProgressView();
	}

	/**
	 * Replaces any earlier listener.
	 */
	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.valueChangeListener = listener;
	}

	private void updateProgressView() {
		if (progressView != null) {
			progressView.setText(getProgress() + "%");
		}
	}
}
