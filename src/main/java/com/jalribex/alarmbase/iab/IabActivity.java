/*
 * Donation screen: each of five buttons starts a Google Play in-app purchase of its own product
 * through IabHelper, and a back button closes the screen. The helper is created and set up on the
 * first resume, receives purchase results through onActivityResult, and is disposed in onDestroy.
 * Every purchase carries a payload made of a fixed prefix plus a fresh random number, and the
 * finish callback checks the returned payload against that number. After a successful check, every
 * product except SKU_1 turns ads off app-wide, and a message is shown whose closing ends the
 * activity.
 */
package com.jalribex.alarmbase.iab;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;

import java.security.SecureRandom;

public class IabActivity extends FragmentActivity implements View.OnClickListener {
	// In-App billing stuff
	private IabHelper mHelper;  // The helper object to send In-App Billing requests to the Market  
	/**
	 * Shown on every click and dismissed by the purchase callback or by onPause, whichever comes
	 * first.
	 */
	private ProgressDialogFragment pd = null;
	static final int RC_REQUEST = 10001; // arbitrary request code for the activity result to identify the activity once it returns  
	/**
	 * Regenerated on each click, so only a payload built with the most recent number passes
	 * verification.
	 */
	private String secureNonce = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare UI
        setContentView(R.layout.donation_layout);
		((Button)findViewById(R.id.iab_button1)).setOnClickListener(this);
		((Button)findViewById(R.id.iab_button2)).setOnClickListener(this);
		((Button)findViewById(R.id.iab_button5)).setOnClickListener(this);
		((Button)findViewById(R.id.iab_button10)).setOnClickListener(this);
		((Button)findViewById(R.id.iab_button18)).setOnClickListener(this);
		((Button)findViewById(R.id.iab_button_back)).setOnClickListener(this);
    }
    
    
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics is tracked only in non-debug builds.
	    if (!AlarmApplication.DEBUG) EasyTracker.getInstance(this).activityStart(this);
	}
    
    
    @Override
    public void onResume() {
    	super.onResume();

    	// create IAB helper
    	if (mHelper == null) {
	        // The public key is assembled by IabUtils.parser from the application's values.
	        String base64EncodedPublicKey = IabUtils.parser(((AlarmApplication) getApplicationContext()).getAppValues());
	        mHelper = new IabHelper(this, base64EncodedPublicKey);
	        mHelper.enableDebugLogging(AlarmApplication.DEBUG);
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                // A failed setup shows a message, and closing that message finishes the
	                // activity.
	                if (!result.isSuccess()) {
	                    showMessage("Problem processing donation: " + result);
	                    return;
	                }
	            }
	        });
    	}
    }
	
	
	@SuppressLint("TrulyRandom")
	@Override
	public void onClick(View v) {
		// The dialog is shown for every button, including back.
		pd = ProgressDialogFragment.show(getSupportFragmentManager(), "Processing your donation", "Please wait...");
        try {
            // nextInt can be negative; for example, -42 gives a payload of "alarm1-42" for the
            // first button.
            secureNonce = Integer.toString((new SecureRandom()).nextInt());
        } catch (Exception e) {
            secureNonce = "";
        }
        
		if (v.getId() == R.id.iab_button1) {
			// Each button pairs its product with the prefix of the same number, which
			// verifyDeveloperPayload expects back.
			mHelper.launchPurchaseFlow(this, IabUtils.SKU_1, RC_REQUEST, mPurchaseFinishedListener, IabUtils.VERIFY_1 + secureNonce);
		} else if (v.getId() == R.id.iab_button2) {
			mHelper.launchPurchaseFlow(this, IabUtils.SKU_2, RC_REQUEST, mPurchaseFinishedListener, IabUtils.VERIFY_2 + secureNonce);
		} else if (v.getId() == R.id.iab_button5) {
			mHelper.launchPurchaseFlow(this, IabUtils.SKU_5, RC_REQUEST, mPurchaseFinishedListener, IabUtils.VERIFY_5 + secureNonce);
		} else if (v.getId() == R.id.iab_button10) {
			mHelper.launchPurchaseFlow(this, IabUtils.SKU_10, RC_REQUEST, mPurchaseFinishedListener, IabUtils.VERIFY_10 + secureNonce);
		} else if (v.getId() == R.id.iab_button18) {
			mHelper.launchPurchaseFlow(this, IabUtils.SKU_18, RC_REQUEST, mPurchaseFinishedListener, IabUtils.VERIFY_18 + secureNonce);
		} else if (v.getId() == R.id.iab_button_back) {
			finish();
		}
	}
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	// hide the dialog
        	try {
        		// Dismissing can throw if the activity state has already been saved, so such an
        		// exception is swallowed.
        		if (pd != null) pd.dismiss();
        	} catch (Exception e) {}
        	
            if (result.isFailure()) {
            	showMessage("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
            	showMessage("Couldn't verify purchase: " + result);
                return;
            }
            
            AlarmApplication app = (AlarmApplication) IabActivity.this.getApplicationContext();
            String purchaseString = null;
            // SKU_1 only shows a message; the other products also turn ads off and put their
            // number into the message.
            if (purchase.getSku().equals(IabUtils.SKU_1)) {
            	purchaseString = getString(R.string.donation_message);
            } else if (purchase.getSku().equals(IabUtils.SKU_2)) {
            	app.setShouldShowAds(false);
            	purchaseString = String.format(getString(R.string.donation_message_no_more_ads), 2);
            } else if (purchase.getSku().equals(IabUtils.SKU_5)) {
            	app.setShouldShowAds(false);
            	purchaseString = String.format(getString(R.string.donation_message_no_more_ads), 5);
            } else if (purchase.getSku().equals(IabUtils.SKU_10)) {
            	app.setShouldShowAds(false);
            	purchaseString = String.format(getString(R.string.donation_message_no_more_ads), 10);
            } else if (purchase.getSku().equals(IabUtils.SKU_18)) {
            	app.setShouldShowAds(false);
            	purchaseString = String.format(getString(R.string.donation_message_no_more_ads), 18);
            }
            
            // An unmatched product shows no message.
            if (purchaseString != null) {
            	showMessage(purchaseString);
            }
        }
    };
    
    
    /**
     * Accepts a payload that matches any of the five prefixes plus the current nonce, not only the
     * bought product's prefix; with nonce "123", both "alarm1123" and "alarm5123" pass.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if ((IabUtils.VERIFY_1 + secureNonce).equals(payload) ||
        		(IabUtils.VERIFY_2 + secureNonce).equals(payload) ||
        		(IabUtils.VERIFY_5 + secureNonce).equals(payload) ||
        		(IabUtils.VERIFY_10 + secureNonce).equals(payload) ||
        		(IabUtils.VERIFY_18 + secureNonce).equals(payload)) return true;
        return false;
	}
    
    
    /**
     * The OK button and the dismiss listener both call finish, so the activity ends however the
     * dialog closes.
     */
    private void showMessage(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(IabActivity.this);
        builder.setTitle(R.string.donation_dialog_title);
        builder.setMessage(s);
        builder.setPositiveButton(R.string.donation_dialog_ok, new DialogInterface.OnClickListener() {           
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();	// close the activity
				dialog.dismiss();	// dismiss the dialog
			}
		});
        Dialog d = builder.create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();	// close the activity
				dialog.dismiss();	// dismiss the dialog
			}
		});
        d.show();
    }
    
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Launching the purchase screen pauses this activity, so the progress dialog goes away at
    	// that point as well.
    	if (pd != null) pd.dismiss();
    }
    
    
    @Override
	public void onStop() {
	    super.onStop();
	    if (!AlarmApplication.DEBUG) EasyTracker.getInstance(this).activityStop(this);
	}
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // very important:
        if (mHelper != null) {
            mHelper.dispose();
            // Cleared after dispose so that a later null check never reaches the released helper.
            mHelper = null;
        }
    }
}
