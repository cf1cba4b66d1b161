// Stand-in for IabHelper, the In-app Billing v3 client (it talks to the Play Store's billing
// service). This one answers as for a user who paid nothing: setup succeeds, the inventory holds
// only the purchases a test recorded, and a purchase flow is refused unless a test queued one.
// The public key is kept unread. Answers come on the main looper, as the real client's do.
package com.jalribex.alarmbase.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final List<Purchase> testPurchases = new ArrayList<Purchase>();
	private static Purchase nextPurchase = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * The inventory holds the purchases recorded by addTestPurchase (and delivered through
	 * setNextPurchase), as they are when the answer is made.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				synchronized (testPurchases) {
					for (Purchase p : testPurchases) {
						inv.addPurchase(p);
					}
				}
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * Refused with a failure and a null purchase, unless a test queued a purchase with
	 * setNextPurchase: that one is delivered once with success and is owned from then on. The
	 * sku, request code and payload are not looked at.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		final Purchase purchase;
		synchronized (testPurchases) {
			purchase = nextPurchase;
			nextPurchase = null;
			if (purchase != null) {
				testPurchases.add(purchase);
			}
		}
		post(new Runnable() {
			public void run() {
				if (purchase == null) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchases are not available."), null);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				}
			}
		});
	}

	/**
	 * No billing activity is ever started, so no result belongs to this helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Answers still pending are dropped, like the real client's after dispose.
	 */
	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					answer.run();
				}
			}
		});
	}

	/** For tests: records a purchase the user owns. */
	public static void addTestPurchase(Purchase p) {
		synchronized (testPurchases) {
			testPurchases.add(p);
		}
	}

	/** For tests: forgets every owned purchase and any queued one. */
	public static void clearTestPurchases() {
		synchronized (testPurchases) {
			testPurchases.clear();
			nextPurchase = null;
		}
	}

	/** For tests: the next purchase flow succeeds once with this purchase. */
	public static void setNextPurchase(Purchase p) {
		synchronized (testPurchases) {
			nextPurchase = p;
		}
	}
}
