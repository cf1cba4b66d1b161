package com.jalribex.android.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Asks the user to rate the app once enough launches and days have passed. Launches, the start
 * of the counting period, whether the prompt was shown before and "don't ask again" are kept in
 * SharedPreferences.
 */
public class RateMeMaybe {

	/**
	 * Extra hooks, called in addition to the built-in handling of each answer.
	 */
	public static interface OnRMMUserChoiceListener {
		public void handlePositive();

		public void handleNeutral();

		public void handleNegative();
	}

	private static final String PREFS_NAME = "rate_me_maybe";
	private static final String LAUNCH_COUNT_KEY = "launch_count";
	private static final String START_TIME_KEY = "start_time";
	private static final String PROMPTED_KEY = "prompted_before";
	private static final String DONT_SHOW_AGAIN_KEY = "dont_show_again";

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final FragmentActivity activity;
	private OnRMMUserChoiceListener listener;
	private int minLaunchesUntilInitialPrompt = 0;
	private int minDaysUntilInitialPrompt = 0;
	private int minLaunchesUntilNextPrompt = 0;
	private int minDaysUntilNextPrompt = 0;
	private boolean runWithoutPlayStore = false;
	private String dialogMessage = "If you like this app, please rate it in the Play Store.";

	public RateMeMaybe(FragmentActivity activity) {
		this.activity = activity;
	}

	public void setAdditionalListener(OnRMMUserChoiceListener listener) {
		this.listener = listener;
	}

	/**
	 * The "initial" minimums apply until the prompt has been shown once; after "Not now" the
	 * counting starts again against the "next" minimums.
	 */
	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		this.minLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
		this.minDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
		this.minLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
		this.minDaysUntilNextPrompt = minDaysUntilNextPrompt;
	}

	/**
	 * With false, no prompt is shown when nothing can open market:// links.
	 */
	public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
		this.runWithoutPlayStore = runWithoutPlayStore;
	}

	public void setDialogMessage(String message) {
		this.dialogMessage = message;
	}

	/**
	 * Counts this launch and shows the prompt when the minimums are met. Showing throws
	 * IllegalStateException after the activity has saved its state.
	 */
	public void run() {
		SharedPreferences prefs = getPrefs(activity);
		if (prefs.getBoolean(DONT_SHOW_AGAIN_KEY, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long startTime = prefs.getLong(START_TIME_KEY, 0);
		if (startTime == 0) {
			startTime = now;
		}
		int launchCount = prefs.getInt(LAUNCH_COUNT_KEY, 0) + 1;
		prefs.edit().putInt(LAUNCH_COUNT_KEY, launchCount).putLong(START_TIME_KEY, startTime).commit();

		boolean promptedBefore = prefs.getBoolean(PROMPTED_KEY, false);
		int minLaunches = promptedBefore ? minLaunchesUntilNextPrompt : minLaunchesUntilInitialPrompt;
		int minDays = promptedBefore ? minDaysUntilNextPrompt : minDaysUntilInitialPrompt;
		if (launchCount < minLaunches || now - startTime < minDays * DAY_MILLIS) {
			return;
		}
		if (!runWithoutPlayStore && activity.getPackageManager().queryIntentActivities(getMarketIntent(activity), 0)
				.isEmpty()) {
			return;
		}

		RateMeMaybeFragment frag = new RateMeMaybeFragment();
		Bundle args = new Bundle();
		args.putString(RateMeMaybeFragment.MESSAGE_EXTRA, dialogMessage);
		frag.setArguments(args);
		frag.listener = listener;
		frag.show(activity.getSupportFragmentManager(), "rmm");
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static Intent getMarketIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

	/**
	 * The prompt. Its built-in handling needs only the activity, so it still works after
	 * recreation; the additional listener lives in a field and is then lost.
	 */
	public static class RateMeMaybeFragment extends DialogFragment {

		static final String MESSAGE_EXTRA = "message";

		OnRMMUserChoiceListener listener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			CharSequence appName = getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Rate " + appName);
			builder.setMessage(getArguments().getString(MESSAGE_EXTRA));
			builder.setPositiveButton("Rate it!", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent market = getMarketIntent(getActivity());
					// Without a market app (see setRunWithoutPlayStore) the store's web page opens.
					if (getActivity().getPackageManager().queryIntentActivities(market, 0).isEmpty()) {
						market = new Intent(Intent.ACTION_VIEW, Uri.parse(
								"https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
					}
					getPrefs(getActivity()).edit().putBoolean(DONT_SHOW_AGAIN_KEY, true).commit();
					startActivity(market);
					if (listener != null) {
						listener.handlePositive();
					}
				}
			});
			builder.setNeutralButton("Not now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notNow();
				}
			});
			builder.setNegativeButton("Never", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getPrefs(getActivity()).edit().putBoolean(DONT_SHOW_AGAIN_KEY, true).commit();
					if (listener != null) {
						listener.handleNegative();
					}
				}
			});
			return builder.create();
		}

		/**
		 * Back counts as "Not now".
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			notNow();
		}

		/**
		 * Starts counting again, now against the "next prompt" minimums.
		 */
		private void notNow() {
			getPrefs(getActivity()).edit().putInt(LAUNCH_COUNT_KEY, 0)
					.putLong(START_TIME_KEY, System.currentTimeMillis()).putBoolean(PROMPTED_KEY, true).commit();
			if (listener != null) {
				listener.handleNeutral();
			}
		}
	}
}
