package com.jalribex.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.jalribex.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of the device ringtones (alarm, ringtone and notification sounds). Tapping a
 * row plays it; the preview stops when the dialog goes away. OK reports the chosen URI; Cancel
 * reports nothing.
 */
public class RingtonePickerDialog extends DialogFragment {

	public static interface OnRingtonePickedListener {
		public void ringtonePicked(String ringtoneUri);
	}

	private static final String CURRENT_RINGTONE_EXTRA = "currentRingtone";

	/**
	 * Held only in a field, so it is lost if the fragment is recreated.
	 */
	private OnRingtonePickedListener listener;
	private List<Uri> uris;
	private Ringtone preview;

	/**
	 * currentRingtone is a path, a URI string or null; the matching row starts selected.
	 */
	public static void show(FragmentManager fm, String tag, String currentRingtone, OnRingtonePickedListener l) {
		RingtonePickerDialog frag = new RingtonePickerDialog();
		Bundle args = new Bundle();
		args.putString(CURRENT_RINGTONE_EXTRA, currentRingtone);
		frag.setArguments(args);
		frag.listener = l;
		frag.show(fm, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String current = getArguments().getString(CURRENT_RINGTONE_EXTRA);

		RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
		ringtoneManager.setType(RingtoneManager.TYPE_ALL);
		Cursor cursor = ringtoneManager.getCursor();
		List<String> titles = new ArrayList<String>();
		uris = new ArrayList<Uri>();
		int checked = -1;
		while (cursor != null && cursor.moveToNext()) {
			Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
			titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			uris.add(uri);
			if (checked == -1 && current != null && isSameRingtone(current, uri)) {
				checked = uris.size() - 1;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Ringtone");
		builder.setSingleChoiceItems(titles.toArray(new String[titles.size()]), checked,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopPreview();
						preview = RingtoneManager.getRingtone(getActivity(), uris.get(which));
						if (preview != null) {
							preview.play();
						}
					}
				});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
				// With no row selected there is nothing to report.
				if (listener != null && position >= 0 && position < uris.size()) {
					listener.ringtonePicked(uris.get(position).toString());
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * current is either the URI string itself or the file path the URI points to.
	 */
	private boolean isSameRingtone(String current, Uri uri) {
		if (current.equals(uri.toString())) {
			return true;
		}
		if (current.startsWith("/")) {
			try {
				return current.equals(UriUtils.getPathForUri(getActivity(), uri));
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	private void stopPreview() {
		if (preview != null) {
			preview.stop();
			preview = null;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		stopPreview();
		super.onDismiss(dialog);
	}
}
