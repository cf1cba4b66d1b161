/*
 * Backs up or restores the user's alarms by picking a Google account, getting an auth token for it
 * and handing the token plus a get or put request type to AlarmBackupService. On resume it
 * finishes at once if settings flag a backup or restore as running; otherwise it waits for
 * MyAlarmManager before wiring the backup, restore and cancel buttons. A confirmed action shows a
 * progress dialog, sets requestType and opens the account picker. onActivityResult and
 * OnTokenAcquired then carry the token flow to startBackupService or error, and both of those
 * dismiss the dialog and finish. When launched with the new-token extra, it opens with a retry
 * dialog instead.
 */
package com.jalribex.alarmbase.backup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalribex.alarmbase.R;
import com.jalribex.alarmbase.alarm.StatsManager;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.BaseActivity;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.alarmbase.utils.Utils;
import com.jalribex.android.accounts.AccountCompat;
import com.jalribex.android.app.ConfirmationDialogFragment;
import com.jalribex.android.utils.Logger;
import com.jalribex.android.utils.NetworkUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AlarmBackupActivity extends BaseActivity implements MyAlarmManager.AlarmManagerReadyListener {

    /**
     * Action string for starting this screen; the extras below are shared with AlarmBackupService,
     * which reads the request type, token and retry flag from the intent.
     */
    public static String DO_ALARM_BACKUP_REQUEST_ACTION = "com.jalribex.alarmbase.DO_ALARM_BACKUP_REQUEST";

    // used for the backup service starter
    public static String REQUEST_TYPE_EXTRA = "request_type";
    public static String REQUEST_TYPE_GET = "request_type_get";
    public static String REQUEST_TYPE_PUT = "request_type_put";
    public static String AUTH_TOKEN_EXTRA = "auth_token";
    public static String GET_NEW_AUTH_TOKEN_EXTRA = "get_new_token";

    /**
     * Request codes route onActivityResult. 1 marks the modern account picker, 2 marks the
     * permission screen that getAuthToken may ask for, and 0 marks the legacy picker, which
     * returns a token directly.
     */
    private static final int ACCOUNT_REQUEST_CODE = 1;
    private static final int AUTH_REQUEST_CODE = 2;
    private static final int LEGACY_REQUEST_CODE = 0;

    /**
     * Starts empty, so startBackupService's null check only catches a null set from a launch
     * intent that lacks REQUEST_TYPE_EXTRA.
     */
    private String requestType = "";
    /**
     * Holds the last token, so invalidateToken can drop it from the account cache before a new one
     * is requested.
     */
    private String authToken = "";
    private String accountName = "";
    private AdView adView;
    private int numAlarms;
    /**
     * Shared by both button handlers, startBackupService and error; whichever of those runs last
     * dismisses it.
     */
    private ProgressDialog pd;

    /**
     * True only when launched for a new token; it is forwarded to the service so it can tell a
     * retry from a first attempt.
     */
    private boolean tryingInvalidate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_manager_layout);
        Intent i = getIntent();

        // The extra must hold its own key as its value to count as a retry request; the request
        // type to retry comes from the same intent.
        if (i.hasExtra(GET_NEW_AUTH_TOKEN_EXTRA) && i.getStringExtra(GET_NEW_AUTH_TOKEN_EXTRA).equals(GET_NEW_AUTH_TOKEN_EXTRA)) {
            requestType = i.getStringExtra(REQUEST_TYPE_EXTRA);
            tryingInvalidate = true;
            showInvalidatedTokenDialog();
        }
    }

    @Override
    public void onShouldShowAds(boolean shouldShowAds) {
        // All ad errors are swallowed so that the backup screen works without ads. The banner is
        // made once; later calls, one each resume, keep it.
        try {
            if (shouldShowAds && adView == null) {
                adView = new AdView(this);
                adView.setAdUnitId(getAppValues().getBackupManagerAdmobId());
                adView.setAdSize(AdSize.BANNER);
                ((RelativeLayout) findViewById(R.id.backup_manager_ad_layout)).addView(adView);
                // The ad is requested only when Google Play services report SUCCESS; otherwise the
                // services error dialog is shown and no ad loads.
                int gpsCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (gpsCode == ConnectionResult.SUCCESS) {
                    AdRequest ad = Utils.generateAdRequest(AlarmBackupActivity.this);
                    adView.loadAd(ad);
                } else {
                    GooglePlayServicesUtil.getErrorDialog(gpsCode, this, 0).show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The title follows requestType, so a retried restore reads Restoring and anything else reads
     * Backing Up. Retry reruns the whole account and token flow; Cancel stops the backup service
     * and closes the screen.
     */
    private void showInvalidatedTokenDialog() {
        ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance(
                (REQUEST_TYPE_GET.equals(requestType) ? "Restoring Alarms" : "Backing Up Alarms"),
                "The authentication token is expired.\nSelect Retry to try generating a new one, or Cancel to exit",
                "Retry",
                "Cancel"
        );
        d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                startAccountPickerForResult();
            }
        });
        d.setOnNegativeClickButtonListener(new ConfirmationDialogFragment.OnNegativeButtonClickListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                stopService(new Intent(AlarmBackupActivity.this, AlarmBackupService.class));
                finish();
            }
        });
        d.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Checked on every resume, so returning to this screen while the service still runs closes
        // it again instead of allowing a second request.
        if (MySettings.isBackupInProgress(this)) {
            Toast.makeText(this, "A backup request is currently in progess. Please try again later.", Toast.LENGTH_LONG).show();
            finish(); // not much you can do while backup is in progress
        } else if (MySettings.isRestoreInProgress(this)) {
            Toast.makeText(this, "A restore from backup request is currently in progess. Please try again later.", Toast.LENGTH_LONG).show();
            finish(); // not much you can do while restore is in progress
        } else {
            // This activity is the listener, so onAlarmManagerReady runs once the manager is
            // loaded; the buttons do nothing before then.
            MyAlarmManager.getInstanceAsync(this, this, true);
        }
    }

    @Override
    public void onAlarmManagerReady(final MyAlarmManager manager) {
        // A null manager means loading failed; the screen closes with no buttons wired.
        if (manager == null) {
            Toast.makeText(this, "There was an error starting the backup service. Please try again later.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            numAlarms = manager.getAlarmCount();
            findViewById(R.id.backup_manager_backup_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance(
                            "Confirm Backup",
                            "Are you sure you want to backup your alarms? This will overwrite your current backup.",
                            "Backup",
                            "Cancel"
                    );
                    // The progress dialog is shown once Backup is pressed. Every branch dismisses
                    // it, or startBackupService or error does.
                    d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog) {
                            pd = ProgressDialog.show(AlarmBackupActivity.this, "Backing Up", "Sending Alarms to Backup Server...");
                            // The count is read again at confirm time rather than reusing the
                            // value from readiness, so alarms added or deleted since then are
                            // seen. For example, with 0 alarms the toast shows and the flow stops
                            // before any account is picked.
                            numAlarms = manager.getAlarmCount();
                            if (numAlarms < 1) {
                                Toast.makeText(AlarmBackupActivity.this, "You do not have any alarms to back up. Please add some alarms before trying to back them up.", Toast.LENGTH_LONG).show();
                                pd.dismiss();
                            } else if (!NetworkUtils.hasNetworkConnection(AlarmBackupActivity.this)) {
                                Toast.makeText(AlarmBackupActivity.this, "You must have an active internet connection to back up your alarms.", Toast.LENGTH_LONG).show();
                                pd.dismiss();
                            } else {
                                // The stat is sent before any account or token is obtained, so it
                                // counts attempts, not finished backups.
                                requestType = REQUEST_TYPE_PUT;
                                StatsManager.sendAlarmsBackedUpStat(AlarmBackupActivity.this);
                                startAccountPickerForResult();
                            }
                        }

                    });
                    d.show(getSupportFragmentManager(), "dialog");
                }

            });

            findViewById(R.id.backup_manager_restore_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ConfirmationDialogFragment d = ConfirmationDialogFragment.newInstance(
                            "Confirm Restore",
                            "Are you sure you want to restore your alarms from a previous backup? This will erase all of your current alarms (If you are restoring from a different device please check your alarm's volume settings, as slight differences between device's audio systems can cause a restored alarm to be set to a level that is lower or higher than desired).",
                            "Restore",
                            "Cancel"
                    );
                    d.setOnPositiveClickButtonListener(new ConfirmationDialogFragment.OnPositiveButtonClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog) {
                            pd = ProgressDialog.show(AlarmBackupActivity.this, "Restoring", "Restoring From Backup...");
                            // Restore has no alarm-count check, since the device may have no
                            // alarms before restoring; only the network is required.
                            if (!NetworkUtils.hasNetworkConnection(AlarmBackupActivity.this)) {
                                Toast.makeText(AlarmBackupActivity.this, "You must have an active internet connection to restore your alarms.", Toast.LENGTH_LONG).show();
                                pd.dismiss();
                            } else {
                                requestType = REQUEST_TYPE_GET;
                                StatsManager.sendAlarmsRestoredStat(AlarmBackupActivity.this);
                                startAccountPickerForResult();
                            }
                        }

                    });
                    d.show(getSupportFragmentManager(), "dialog");
                }

            });

            findViewById(R.id.backup_manager_cancel_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }

            });
        }
    }

    /**
     * On Ice Cream Sandwich or newer the picker result carries an account name and goes through
     * the token request. Older devices use code 0, whose result already holds a token under the
     * "result" extra.
     */
    private void startAccountPickerForResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            AccountCompat.startGoogleAccountPickerActivity(AlarmBackupActivity.this, ACCOUNT_REQUEST_CODE);
        } else {
            AccountCompat.startGoogleAccountPickerActivity(AlarmBackupActivity.this, LEGACY_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any result other than RESULT_OK, including the user backing out of the picker, ends
            // the flow through error.
            if (resultCode == RESULT_OK) {
                if (requestCode == LEGACY_REQUEST_CODE) {
                    // A null data intent throws here and is caught below, which also routes to
                    // error.
                    authToken = data.getStringExtra("result");
                    startBackupService();
                } else if (requestCode == ACCOUNT_REQUEST_CODE) {
                    // The previous token is invalidated before asking for a new one, so
                    // getAuthToken does not hand back the same cached, possibly expired token. On
                    // the first pass authToken is still empty.
                    invalidateToken();
                    accountName = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME);
                    Logger.i(accountName);
                    requestToken();
                } else if (requestCode == AUTH_REQUEST_CODE) {
                    // The user has just approved access on the account screen, so the token is
                    // requested again, this time expecting it in the bundle.
                    requestToken();
                } else {
                    error();
                }
            } else {
                Logger.e("Didn't get RESULT_OK in onActivityResult()");
                error();
            }
        } catch (Exception e) {
            Logger.e("Got an error in onActivityResult for resultCode = " + resultCode + " requestCode " + requestCode, e);
            error();
        }
    }

    /**
     * Matches the picked name against Google-type accounts on the device; if none matches,
     * userAccount stays null and is passed on as is. The result arrives in OnTokenAcquired rather
     * than being returned here.
     */
    private void requestToken() {
        AccountManager manager = AccountManager.get(this);
        Account userAccount = null;
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                userAccount = account;
                break;
            }
        }
        // The activity is passed so AccountManager can prompt; the callback still handles
        // KEY_INTENT when a prompt is needed.
        manager.getAuthToken(userAccount, "ah", null, this, new OnTokenAcquired(), null);
    }

    private void invalidateToken() {
        AccountManager manager = AccountManager.get(this);
        manager.invalidateAuthToken("com.google", authToken);
    }

    /**
     * This is the end of a successful token flow for both the legacy and the account-picker paths.
     */
    private void startBackupService() {
        if (requestType == null) {
            Logger.e("The activity flow didn't commence correctly, and we got returned to a null environment...bailing on activity");
            finish();
        } else {
            // The progress flags are checked again because a request may have started since
            // onResume. If one has, no service is started, but the dialog is still dismissed and
            // the screen finishes.
            if (!MySettings.isBackupInProgress(this) && !MySettings.isRestoreInProgress(this)) {
                Intent i = new Intent(this, AlarmBackupService.class);
                i.putExtra(REQUEST_TYPE_EXTRA, requestType);
                i.putExtra(AUTH_TOKEN_EXTRA, authToken);
                i.putExtra(AlarmBackupService.TRIED_INVALIDATING_TOKEN_EXTRA, tryingInvalidate);
                startService(i);
                // A request type other than get or put starts the service without a toast.
                if (requestType.equals(REQUEST_TYPE_GET)) {
                    Toast.makeText(this, "Your backed up alarms are being restored. You will be notified when they are ready.", Toast.LENGTH_LONG).show();
                } else if (requestType.equals(REQUEST_TYPE_PUT)) {
                    Toast.makeText(this, "Your alarms are being backed up. You will be notified when they are done.", Toast.LENGTH_LONG).show();
                }
            }
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            finish();
        }
    }

    private void error() {
        // The application context is used because the activity finishes straight after, and the
        // toast must outlive it.
        Toast.makeText(getApplicationContext(), "There was an issue getting authorization to backup/restore. Please try again later.", Toast.LENGTH_LONG).show();
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        finish();
    }

    /**
     * Handles the getAuthToken result. Either the account needs the user's approval, so the
     * returned intent is launched with AUTH_REQUEST_CODE and onActivityResult requests the token
     * again, or the token is in the bundle and the service starts.
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // getResult throws if the request was cancelled or failed, and that path goes to
                // error.
                Bundle bundle = result.getResult();
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, AUTH_REQUEST_CODE);
                } else {
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    startBackupService();
                }
            } catch (Exception e) {
                Logger.e("Ran into an issue getting auth token in callback", e);
                error();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy so its resources are released while the
        // activity still exists.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
