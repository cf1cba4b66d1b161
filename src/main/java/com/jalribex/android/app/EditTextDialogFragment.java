/*
 * Builds its own AlertDialog instead of calling the parent's. It reuses only the title key and the
 * inherited result listener. The OK handler captures the text field and reads it when clicked, so
 * the listener gets whatever the user typed last.
 */
package com.jalribex.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Asks for a line of text. OK hands the text to the OnResultReadyListener; Cancel sends nothing.
 */
public class EditTextDialogFragment extends ConfirmationDialogFragment {

	private static final String INITIAL_TEXT_EXTRA = "initialText";

	public static EditTextDialogFragment newInstance(String title, String initialText) {
		EditTextDialogFragment frag = new EditTextDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_EXTRA, title);
		args.putString(INITIAL_TEXT_EXTRA, initialText);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText editText = new EditText(getActivity());
		// A null initial text leaves the field empty.
		editText.setText(getArguments().getString(INITIAL_TEXT_EXTRA));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString(TITLE_EXTRA));
		builder.setView(editText);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (resultListener != null) {
					resultListener.onResultReady(editText.getText().toString());
				}
			}
		});
		// Cancel has no handler, so this button never reaches the parent's negative listener. Back
		// or an outside tap still goes through the parent's onCancel.
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
