package com.jalribex.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Yes/no dialog. Title, message and button texts come from the fragment arguments. Listeners live
 * only in fields, so they are lost if the fragment is recreated.
 */
public class ConfirmationDialogFragment extends DialogFragment {

	public static interface OnPositiveButtonClickListener {
		public void onClick(DialogInterface dialog);
	}

	public static interface OnNegativeButtonClickListener {
		public void onClick(DialogInterface dialog);
	}

	/**
	 * Used by the subclasses that produce a value.
	 */
	public static interface OnResultReadyListener {
		public void onResultReady(String result);
	}

	protected static final String TITLE_EXTRA = "title";
	protected static final String MESSAGE_EXTRA = "message";
	protected static final String POSITIVE_TEXT_EXTRA = "positiveText";
	protected static final String NEGATIVE_TEXT_EXTRA = "negativeText";

	private OnPositiveButtonClickListener positiveListener;
	private OnNegativeButtonClickListener negativeListener;
	protected OnResultReadyListener resultListener;

	public ConfirmationDialogFragment() {
	}

	public static ConfirmationDialogFragment newInstance(String title, String message, String positiveText,
			String negativeText) {
		ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_EXTRA, title);
		args.putString(MESSAGE_EXTRA, message);
		args.putString(POSITIVE_TEXT_EXTRA, positiveText);
		args.putString(NEGATIVE_TEXT_EXTRA, negativeText);
		frag.setArguments(args);
		return frag;
	}

	public void setOnPositiveClickButtonListener(OnPositiveButtonClickListener l) {
		positiveListener = l;
	}

	public void setOnNegativeClickButtonListener(OnNegativeButtonClickListener l) {
		negativeListener = l;
	}

	public void setOnResultReadyListener(OnResultReadyListener l) {
		resultListener = l;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(args.getString(TITLE_EXTRA));
		builder.setMessage(args.getString(MESSAGE_EXTRA));
		// The AlertDialog closes itself after a button click; a listener dismissing it too is harmless.
		builder.setPositiveButton(args.getString(POSITIVE_TEXT_EXTRA), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (positiveListener != null) {
					positiveListener.onClick(dialog);
				}
			}
		});
		builder.setNegativeButton(args.getString(NEGATIVE_TEXT_EXTRA), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (negativeListener != null) {
					negativeListener.onClick(dialog);
				}
			}
		});
		return builder.create();
	}

	/**
	 * Back or an outside tap counts as the negative button, so callers that wait for an answer
	 * (e.g. to close a progress dialog) always get one.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (negativeListener != null) {
			negativeListener.onClick(dialog);
		}
	}
}
