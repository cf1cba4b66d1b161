package com.jalribex.alarmbase.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.jalribex.alarmbase.playlists.PlaylistInfo;
import com.jalribex.android.utils.RingtoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list of the device audio (external and internal storage) with the playlist's
 * tracks checked. OK delivers every checked track, as file paths, to the parent fragment if it is
 * an OnRingtonesPickedListener, otherwise to the activity. Cancel delivers nothing.
 */
public class PlaylistBuilderDialog extends DialogFragment {

	public static interface OnRingtonesPickedListener {
		public void ringtonesPicked(List<String> ringtones);
	}

	private static final String TRACKS_EXTRA = "tracks";

	private List<String> tracks;

	/**
	 * The playlist's tracks go in the arguments, so a recreated dialog still has them.
	 */
	public static void show(FragmentManager fm, String tag, PlaylistInfo playlist) {
		PlaylistBuilderDialog frag = new PlaylistBuilderDialog();
		Bundle args = new Bundle();
		args.putStringArrayList(TRACKS_EXTRA, new ArrayList<String>(playlist.getTracks()));
		frag.setArguments(args);
		frag.show(fm, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		List<String> current = getArguments().getStringArrayList(TRACKS_EXTRA);
		List<String> titles = new ArrayList<String>();
		tracks = new ArrayList<String>();
		addAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, titles);
		addAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, titles);
		// Tracks of the playlist that the media store doesn't list are shown too, so that OK
		// doesn't drop them unseen.
		for (String track : current) {
			if (!tracks.contains(track)) {
				tracks.add(track);
				titles.add(RingtoneUtils.getDisplayName(getActivity(), track));
			}
		}
		final boolean[] checked = new boolean[tracks.size()];
		for (int i = 0; i < tracks.size(); i++) {
			checked[i] = current.contains(tracks.get(i));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Add Tracks");
		builder.setMultiChoiceItems(titles.toArray(new String[titles.size()]), checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<String> picked = new ArrayList<String>();
				for (int i = 0; i < tracks.size(); i++) {
					if (checked[i]) {
						picked.add(tracks.get(i));
					}
				}
				if (getParentFragment() instanceof OnRingtonesPickedListener) {
					((OnRingtonesPickedListener) getParentFragment()).ringtonesPicked(picked);
				} else if (getActivity() instanceof OnRingtonesPickedListener) {
					((OnRingtonesPickedListener) getActivity()).ringtonesPicked(picked);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Appends the title and file path of every audio row of the given media store table.
	 */
	private void addAudio(Uri contentUri, List<String> titles) {
		Cursor c = getActivity().getContentResolver().query(contentUri,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA }, null, null,
				MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String path = c.getString(1);
				if (path != null && !tracks.contains(path)) {
					titles.add(c.getString(0));
					tracks.add(path);
				}
			}
		} finally {
			c.close();
		}
	}
}
