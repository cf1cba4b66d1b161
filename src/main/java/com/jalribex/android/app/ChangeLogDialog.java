package com.jalribex.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.jalribex.R;

/**
 * Shows the change log once per installed version. The version code last shown is kept in
 * SharedPreferences.
 */
public class ChangeLogDialog {

	private static final String PREFS_NAME = "change_log";
	private static final String VERSION_CODE_KEY = "version_code";

	private final Context context;
	private final FragmentManager fm;

	public ChangeLogDialog(Context context, FragmentManager fm) {
		this.context = context;
		this.fm = fm;
	}

	/**
	 * True when the change log has not been shown for the installed version: after install, and
	 * after every update that raises the version code.
	 */
	public boolean isFirstRun() {
		return getPrefs().getInt(VERSION_CODE_KEY, -1) != getVersionCode();
	}

	/**
	 * Shows the full change log and records the current version, so isFirstRun() becomes false.
	 * State loss is allowed because this is called from onCreate.
	 */
	public void showFullLogDialog() {
		fm.beginTransaction().add(new ChangeLogDialogFragment(), "change_log").commitAllowingStateLoss();
		getPrefs().edit().putInt(VERSION_CODE_KEY, getVersionCode()).commit();
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}

	public static class ChangeLogDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.change_log_title)
					.setMessage(R.string.change_log)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
	}
}
