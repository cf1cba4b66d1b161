package com.jalribex.alarmbase.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.jalribex.alarmbase.iab.IabHelper;
import com.jalribex.alarmbase.iab.IabResult;
import com.jalribex.alarmbase.iab.IabUtils;
import com.jalribex.alarmbase.iab.Inventory;
import com.jalribex.alarmbase.settings.AbsAppValues;
import com.jalribex.android.utils.Logger;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseActivity extends ActionBarActivity {

	private boolean afterSaveInstanceState = false;
	private IabHelper mHelper;
	private Boolean shouldShowAds = null;
	
	public BaseActivity() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!AlarmApplication.DEBUG)
			EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The state saved when the activity was left is no longer pending.
		afterSaveInstanceState = false;
		
		// Once a successful billing query has stored an answer in the application, later
		// activities reuse it and skip the billing setup.
		shouldShowAds = ((AlarmApplication)getApplicationContext()).shouldShowAds();
		if (shouldShowAds == null) {
			// Setup starts at most once per activity instance, so later resumes while a query is
			// pending do not start another.
			if (mHelper == null) {
				try {
					String base64EncodedPublicKey = IabUtils.parser(getAppValues());
					
					mHelper = new IabHelper(this, base64EncodedPublicKey);
	
					// enable debug logging (for a production application, you should set this to false).
					mHelper.enableDebugLogging(AlarmApplication.DEBUG);
					// Start setup. This is asynchronous and the specified listener
					// will be called once setup completes.
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								// if we get here, then in app billing is not supported, so show ads
								onShouldShowAds(true);
								return;
							}
							
							// get an inventory of stuff we own
							mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
								public void onQueryInventoryFinished(IabResult result, Inventory inv) {
									try {
										// Failures show ads but are not cached. Only a new
										// activity asks again.
										if (result.isFailure()) {
											// all we see is a failure, show ads
											onShouldShowAds(true);
										} else {
											// does the user have the ad blocking purchase?
											shouldShowAds = !IabUtils.isAdHiderPurchased(inv);
											onShouldShowAds(shouldShowAds);
											
											((AlarmApplication)getApplicationContext()).setShouldShowAds(shouldShowAds);
										}
									} catch (Exception e) {
										Logger.e("Got an exception while checking for in app billing status", e);
										onShouldShowAds(true);
									}
								}
							});
							
						}
					});
				} catch (Exception e) {
					Logger.e("Got an exception while checking for in app billing status", e);
					onShouldShowAds(true);
				}
			}
		} else {
			onShouldShowAds(shouldShowAds);
		}
	}
	
	/**
	 * Hook for subclasses; the default does nothing. It may be called more than once, with true
	 * coming from several failure paths.
	 */
	protected void onShouldShowAds(boolean shouldShowAds) {
		
	}
	
	/**
	 * Marks that the state was saved, so no more fragment transactions
	 * should be enqueued, and dismisses any showing dialog fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		afterSaveInstanceState = true;
		// Pending transactions are run before the state is saved, so none are left queued after
		// the flag is set.
		getSupportFragmentManager().executePendingTransactions();
		dismissDialogFragment();
		super.onSaveInstanceState(outState);
	}

	private void dismissDialogFragment() {
		// dismiss any dialog fragment that is showing
		Fragment frag = getSupportFragmentManager().findFragmentByTag("dialog");
		if (frag != null) {
			try {
				((DialogFragment)frag).dismissAllowingStateLoss();
			} catch (Exception e) {
				
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!AlarmApplication.DEBUG)
			EasyTracker.getInstance(this).activityStop(this);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mHelper != null) {
			// Releases the billing helper. Set to null so that no later use reaches a disposed
			// helper.
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Fragment transactions are only safe before onSaveInstanceState has run, or again once the
	 * activity has resumed.
	 */
	public boolean canEnqueueFragmentTransaction() {
		return !afterSaveInstanceState;
	}

	public AbsAppValues getAppValues() {
		return ((AlarmApplication)getApplicationContext()).getAppValues();
	}
}
