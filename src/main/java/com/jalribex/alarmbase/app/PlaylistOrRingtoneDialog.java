package com.jalribex.alarmbase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether the alarm should play a playlist (0) or a single ringtone (1). Cancel reports
 * nothing.
 */
public class PlaylistOrRingtoneDialog extends DialogFragment {

	public static interface OnRingtoneTypePickedListener {
		public void onRingtoneTypePicked(int which);
	}

	/**
	 * Held only in a field, so it is lost if the fragment is recreated.
	 */
	private OnRingtoneTypePickedListener listener;

	public static PlaylistOrRingtoneDialog newInstance(OnRingtoneTypePickedListener listener) {
		PlaylistOrRingtoneDialog frag = new PlaylistOrRingtoneDialog();
		frag.listener = listener;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Play a...");
		// The item index is the value reported: 0 = Playlist, 1 = Ringtone. The list dismisses
		// itself after a tap.
		builder.setItems(new String[] { "Playlist", "Ringtone" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onRingtoneTypePicked(which);
				}
			}
		});
		return builder.create();
	}
}
