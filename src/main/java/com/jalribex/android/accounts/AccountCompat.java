/*
 * Starts a Google account pick whose answer arrives in the caller's onActivityResult under the
 * given request code. Newer devices use the system chooser; older ones use the account list built
 * here. Each branch ends in one startActivityForResult call with that request code.
 */
package com.jalribex.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

public final class AccountCompat {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private AccountCompat() {
	}

	/**
	 * From API 14 the system account chooser answers with KEY_ACCOUNT_NAME. Below that the user
	 * picks a Google account here and GoogleAccountInfoActivity answers with the auth token in
	 * "result"; with no account chosen it answers RESULT_CANCELED.
	 */
	public static void startGoogleAccountPickerActivity(final Activity a, final int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			startChooser(a, requestCode);
			return;
		}

		// Only accounts of the Google type are offered.
		final Account[] accounts = AccountManager.get(a).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		// With no Google account, the info activity still starts, without an account extra. With
		// exactly one account, it is used without asking.
		if (accounts.length == 0) {
			startAccountInfo(a, requestCode, null);
		} else if (accounts.length == 1) {
			startAccountInfo(a, requestCode, accounts[0]);
		} else {
			String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				names[i] = accounts[i].name;
			}
			new AlertDialog.Builder(a)
				.setTitle("Choose an account")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startAccountInfo(a, requestCode, accounts[which]);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Back or an outside tap still starts the info activity with no account, so
					// the caller gets an answer instead of waiting forever.
					public void onCancel(DialogInterface dialog) {
						startAccountInfo(a, requestCode, null);
					}
				})
				.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void startChooser(Activity a, int requestCode) {
		// Only the Google account type is allowed. With alwaysPromptForAccount false, the chooser
		// may return a single account without showing itself.
		Intent intent = AccountManager.newChooseAccountIntent(null, null,
				new String[] { GOOGLE_ACCOUNT_TYPE }, false, null, null, null, null);
		a.startActivityForResult(intent, requestCode);
	}

	private static void startAccountInfo(Activity a, int requestCode, Account account) {
		Intent intent = new Intent(a, GoogleAccountInfoActivity.class);
		// When no account was picked, the extra is left out rather than set to null.
		if (account != null) {
			intent.putExtra("account", account);
		}
		a.startActivityForResult(intent, requestCode);
	}
}
