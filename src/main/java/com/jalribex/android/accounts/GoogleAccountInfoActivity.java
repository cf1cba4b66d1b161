/*
 * Turns an Account passed as the "account" extra of the launching Intent into an auth token,
 * returned as the "result" extra. onResume asks AccountManager for a token of type "ah". The
 * callback either starts the intent AccountManager returns when the user must act, or finishes
 * with RESULT_OK and the token. A missing extras Bundle or account, or a cancel, authenticator or
 * I/O failure, ends with RESULT_CANCELED.
 */
package com.jalribex.android.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalribex.R;

import java.io.IOException;

public class GoogleAccountInfoActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.google_account_info_layout);
	}
	
	/**
	 * The request is made here rather than in onCreate, so it runs again when the user comes back
	 * from the activity started for their input.
	 */
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		final AccountManager accountManager = AccountManager.get(getApplicationContext());
		
		if(intent.getExtras() == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			Account account = (Account) intent.getExtras().get("account");
			if(account == null) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else { // we have the account to authenticate
				accountManager.getAuthToken(account, "ah", null, GoogleAccountInfoActivity.this, new GetAuthTokenCallback(), null);
			}
		}
	}
	
	private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {
		public void run(AccountManagerFuture<Bundle> result) {
			Bundle bundle;
			try {
				bundle = result.getResult();

				Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
				// In this case the activity stays open. It finishes only once a later request
				// returns a token or fails.
				if (intent != null) {
					// User input required
					startActivity(intent);
				} else {
					onGetAuthToken(bundle);
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		}
	}
	
	/**
	 * If the Bundle has no KEY_AUTHTOKEN, the token is null and is still returned with RESULT_OK.
	 */
	protected void onGetAuthToken(Bundle bundle) {
		String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		Intent intent = new Intent();
		intent.putExtra("result", auth_token);
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
