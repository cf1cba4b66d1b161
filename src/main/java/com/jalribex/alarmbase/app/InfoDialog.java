/*
 * Fetches an info message and its version number from a server on a background thread. It shows
 * them in a dialog when the server version is newer than the one stored in MySettings, or when the
 * stored show flag is on. The listener is told on the UI thread whether the dialog is needed.
 * Inside the dialog, a checkbox writes the user's opt-out back to MySettings. A timer started on
 * attach sends a read statistic after 45 seconds unless the dialog is dismissed first.
 */
package com.jalribex.alarmbase.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InfoDialog extends DialogFragment {

	private static final int READ_INFO_DELAY = 45000; // 45 seconds

	private static final String INFO_KEY = "info";
	private static final String CURRENT_VERSION_KEY = "current_version";
	
	/**
	 * These hold -1 and empty until onCreateDialog reads them from the arguments set by
	 * getInstance.
	 */
	private int currentVersion = -1;
	private String info = "";

	private Timer infoReadingTimer;

	/**
	 * Passes the values through the arguments bundle, so a fragment recreated by the framework can
	 * read them again in onCreateDialog.
	 */
	static InfoDialog getInstance(int currentVersion, String info) {
		InfoDialog frag = new InfoDialog();
		Bundle args = new Bundle();
		args.putString(INFO_KEY, info);
		args.putInt(CURRENT_VERSION_KEY, currentVersion);
		
		frag.setArguments(args);
		return frag;
	}
	
	public interface IsNeededListener {
		public void isInfoDialogNeeded(boolean isNeeded);
	}
	
	/**
	 * Without a network connection nothing runs and the listener is never called. An exception
	 * inside the thread is only logged, which also leaves the listener uncalled.
	 */
	public static void showIfNeeded(
			final BaseActivity activity, final FragmentManager manager, final IsNeededListener listener) {
		if (NetworkUtils.hasNetworkConnection(activity)) {
			new Thread() {
				@Override
				public void run() {
					try {
						String appType = activity.getAppValues().getAppType();
						int versionOfInfo = MySettings.getInfoDialogVersion(activity);
						final int newVersion = getCurrentInfoDialogVersion(appType);
						boolean showInfoDialog = MySettings.shouldShowInfoDialog(activity);
						// The server version is saved before the content is fetched, so a failed
						// or empty fetch still marks that version as seen.
						MySettings.setInfoDialogVersion(activity, newVersion);
						
						// For example, a stored version of 3 and a server version of 4 shows the
						// info; 4 and 4 shows it only if the show flag is set.
						if (versionOfInfo < newVersion || showInfoDialog) {
							// get the new dialog
							final String info = getInfo(appType);
							if ("".equals(info) || info == null) {
								sendIsNeededToListener(listener, activity, false);
							} else {
								sendIsNeededToListener(listener, activity, true);
								// show the dialog on the UI thread
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											InfoDialog dialog = InfoDialog.getInstance(newVersion, info);
											dialog.show(manager, "dialog");
										} catch (Exception e) {
											Logger.e("Couldn't show InfoDialog", e);
											sendIsNeededToListener(listener, activity, false);
										}
									}
								});
							}
						} else {
							sendIsNeededToListener(listener, activity, false);
						}
					} catch (Exception e) {
						Logger.e("Couldn't get the values for info dialog", e);
					}
				}
			}.start();
		}
	}

	/**
	 * Posts the answer to the UI thread; a null listener is skipped.
	 */
	static void sendIsNeededToListener(final IsNeededListener listener,
			final Activity activity, final boolean isNeeded) {
		if (listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.isInfoDialogNeeded(isNeeded);
				}
			});
		}
	}
	
	/**
	 * A response with error set to true becomes an exception carrying its reason, and a missing
	 * version key makes getInt throw.
	 */
	static int getCurrentInfoDialogVersion(String appType) throws Exception {
		JSONObject json = getResponseFromServer(System.getProperty("alarm.info.url", "https://alarm-info.example") + "/info/version?appType=" + appType);
		if (json.optBoolean("error", false)) {
			throw new Exception("Couldn't get info version - " + json.getString("reason"));
		}
		return json.getInt("version");
	}

	static String getInfo(String appType) throws Exception {
		JSONObject json = getResponseFromServer(System.getProperty("alarm.info.url", "https://alarm-info.example") + "/info/content?appType=" + appType);
		if (json.optBoolean("error", false)) {
			throw new Exception("Couldn't get info content - " + json.getString("reason"));
		}
		return json.getString("content");
	}
	
	/**
	 * Uses 30-second connect and read timeouts and disconnects even when reading fails; exceptions
	 * pass to the caller unchanged.
	 */
	private static JSONObject getResponseFromServer(String urlString) throws Exception {
		HttpURLConnection conn = null;
		int CONNECTION_TIMEOUT = 30000;
		int READ_TIMEOUT = 30000;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			
			return buildResponse(conn);
		} catch (Exception e) {
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}	
	}

	/**
	 * Lines are joined without separators, which keeps JSON valid; a body that is not a JSON
	 * object makes the constructor throw.
	 */
	private static JSONObject buildResponse(
			HttpURLConnection conn) throws Exception {
		// get all the response data
		Scanner in = new Scanner(conn.getInputStream());
		StringBuilder sb = new StringBuilder();
		while (in.hasNextLine()) {
			sb.append(in.nextLine());
		}
		in.close();

		// build the response
		return new JSONObject(sb.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		currentVersion = getArguments().getInt(CURRENT_VERSION_KEY);
		info = getArguments().getString(INFO_KEY);
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.info_dialog, null);
		
		TextView infoView = (TextView)layout.findViewById(R.id.info_dialog_message);
		infoView.setText(info);
		
		CheckBox showInfoDialogCb = (CheckBox)layout.findViewById(R.id.dont_show_info_dialog);
		// The box means "don't show", so it starts checked when the stored show flag is false.
		// Each change stores the inverse together with this dialog's version.
		showInfoDialogCb.setChecked(!MySettings.shouldShowInfoDialog(getActivity()));
		showInfoDialogCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MySettings.setShowInfoDialog(getActivity(), !isChecked, currentVersion);
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		builder.setTitle(R.string.info_dialog_title);
		builder.setPositiveButton(R.string.info_dialog_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dismissing also reaches onDismiss, which calls this again; the null check makes
				// that second call do nothing.
				cleanUpInfoReadingTimer();
			}
		});
		
		return builder.create();
	}

	// DialogFragment replaces the dialog's own dismiss listener with itself, so Back is seen here
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling here keeps the read statistic from being sent after the dialog has closed.
		cleanUpInfoReadingTimer();
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
        
		// Any earlier timer is cancelled first, so a repeated attach leaves only one pending task.
		// That task runs on the timer's own thread and uses the application context.
		cleanUpInfoReadingTimer();
		infoReadingTimer = new Timer();
		infoReadingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				StatsManager.sendReadInfoDialogStat(activity.getApplicationContext());
			}
		}, READ_INFO_DELAY);
	}

	/**
	 * Setting the field to null after cancelling makes later calls do nothing.
	 */
	private void cleanUpInfoReadingTimer() {
		if (infoReadingTimer != null) {
			infoReadingTimer.cancel();
			infoReadingTimer.purge();
			infoReadingTimer = null;
		}
	}
}
