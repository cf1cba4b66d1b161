package com.jalribex.alarmbase.backup;

import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.jalribex.alarmbase.alarm.AlarmList;
import com.jalribex.alarmbase.alarm.hide.AlarmInfo;
import com.jalribex.alarmbase.alarm.hide.MyAlarmManager;
import com.jalribex.alarmbase.app.AlarmApplication;
import com.jalribex.alarmbase.notification.MyNotificationManager;
import com.jalribex.alarmbase.settings.MySettings;
import com.jalribex.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Intents are handled one at a time on a worker thread. The fields below live on the service
 * instance and keep their values between intents it handles.
 */
public class AlarmBackupService extends IntentService implements MyAlarmManager.AlarmManagerReadyListener {

    public static String TRIED_INVALIDATING_TOKEN_EXTRA = "tried_invalidating_token_extra";
    private DefaultHttpClient httpClient;

    private boolean isBackingUp = false;
    private boolean isRestoring = false;
    private boolean triedInvalidatingToken = false;
    private String requestType = "";
    private String authToken = "";
    private boolean isSuccessful = false;

    private Handler toastHandler;


    private MyAlarmManager manager;
    private NotificationCompat.Builder notificationBuilder;

    public AlarmBackupService() {
        super("AlarmBackupService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Handler is created in onCreate, which runs on the main thread, so posted toasts run
        // there rather than on the worker thread.
        toastHandler = new Handler();
        MyAlarmManager.getInstanceAsync(this, this);
    }

    @Override
    public void onAlarmManagerReady(MyAlarmManager manager) {
        if (manager == null) {
            error(true);
        } else {
            this.manager = manager;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here also covers paths that stop the service early, so stale flags cannot
        // refuse every later request.
        MySettings.clearBackupRestoreInProgressFlags(getApplicationContext());
    }

    private void createNotification() {
        notificationBuilder = new NotificationCompat.Builder(this);
        MyNotificationManager.BackupNotifications.createNotification(this, notificationBuilder, isBackingUp);
    }

    private void updateNotification(int currentProgress, int maxProgress) {
        MyNotificationManager.BackupNotifications.updateNotification(this, notificationBuilder, isBackingUp, currentProgress, maxProgress);
    }
    private void stopNotification() {
        MyNotificationManager.BackupNotifications.stopNotification(this, isBackingUp, isSuccessful);
    }

    /**
     * With stopSelf false, only the notification is ended and the service stops in the usual
     * IntentService way once its queue is empty.
     */
    private void error(boolean stopSelf) {
        stopNotification();

        if (stopSelf) {
            // Stopping without a start id ends the service even if other intents are still queued.
            stopSelf();
        }
    }

    /**
     * Invalidates the current auth token and opens the backup activity so that a new one can be
     * requested for the original request type.
     */
    private void doInvalidateToken() {
        AccountManager accountManager = AccountManager.get(getApplicationContext());

        // An empty token is never passed to invalidateAuthToken.
        if (!authToken.equals("")) {
            accountManager.invalidateAuthToken("com.google", authToken);
        }

        //set the boolean so that we dont get stuck in this invalidating token stage
        triedInvalidatingToken = true;

        //stop the foreground until we have a new auth token
        stopForeground(true);


        //open the backup activity so that we can get a new auth token
        Intent i = new Intent(this, AlarmBackupActivity.class);
        i.putExtra(AlarmBackupActivity.GET_NEW_AUTH_TOKEN_EXTRA, AlarmBackupActivity.GET_NEW_AUTH_TOKEN_EXTRA);
        //keep track of what the users original request to the backup service was
        i.putExtra(AlarmBackupActivity.REQUEST_TYPE_EXTRA, (isBackingUp) ? AlarmBackupActivity.REQUEST_TYPE_PUT : AlarmBackupActivity.REQUEST_TYPE_GET);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //required when launching from a service
        startActivity(i);
    }

    //toasts must be shown from the thread that owns toastHandler, not the worker thread
    private void showToast(final String message) {
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            stopSelf();
            return;
        }

        try {
            isBackingUp = MySettings.isBackupInProgress(this);
            isRestoring = MySettings.isRestoreInProgress(this);
            // Each request reports only its own outcome.
            isSuccessful = false;


            // The in-progress flags are stored in settings, so a request arriving while one is
            // marked in progress is refused rather than queued.
            if (isBackingUp || isRestoring) {
                Logger.i("A backup transaction is already taking place...cancelling new request");
                if (isBackingUp) {
                    showToast("A backup request is currently in progess. Please try again later.");
                } else if (isRestoring) {
                    showToast("A restore from backup request is currently in progess. Please try again later.");
                }

                error(true);
                return;
            }

            if (intent.hasExtra(AlarmBackupActivity.REQUEST_TYPE_EXTRA)) {
                requestType = intent.getStringExtra(AlarmBackupActivity.REQUEST_TYPE_EXTRA);
            } else {
                //this service needs to know if its doing a backup or a restore
                error(true);
                return;
            }

            //if we are getting data *from* the server, then its because we want to restore it
            if (requestType.equals(AlarmBackupActivity.REQUEST_TYPE_GET)) {
                isBackingUp = false;
                MySettings.setBackupInProgress(this, false);
                isRestoring = true;
                MySettings.setRestoreInProgress(this, true);

            } else if (requestType.equals(AlarmBackupActivity.REQUEST_TYPE_PUT)) {
                isRestoring = false;
                MySettings.setRestoreInProgress(this, false);
                isBackingUp = true;
                MySettings.setBackupInProgress(this, true);

            }

            // The flag is only overwritten when the extra is present; otherwise the field keeps
            // its current value.
            if (intent.hasExtra(TRIED_INVALIDATING_TOKEN_EXTRA)) {
                //it's possible the the auth token we're getting has been invalidated already
                triedInvalidatingToken = intent.getBooleanExtra(TRIED_INVALIDATING_TOKEN_EXTRA, false);
            }

            if (intent.hasExtra(AlarmBackupActivity.AUTH_TOKEN_EXTRA)) {
                authToken = intent.getStringExtra(AlarmBackupActivity.AUTH_TOKEN_EXTRA);
            }

            createNotification();

            httpClient = new DefaultHttpClient();

            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 30 * 1000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 50 * 1000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpClient.setParams(httpParameters);

            // On SUCCESS the request is sent; on TRY_INVALIDATE the token is dropped and the
            // activity is asked for a new one; anything else stops the service.
            GetCookieResult gotCookieResult = getCookie();
            if (gotCookieResult == GetCookieResult.SUCCESS) {
                String responseResult = doAuthenticatedTask();

                if (responseResult != null) {
                    boolean reactionSuccesful = reactToResponse(responseResult);

                    if (!reactionSuccesful) {
                        error(false);
                    }

                } else {
                    error(false);
                }

            } else if (gotCookieResult == GetCookieResult.TRY_INVALIDATE) {
                //invalidate the token so that a new one can be requested
                doInvalidateToken();
            } else {
                error(true);
            }


            // This is reached on every path that does not throw, including after handing off to
            // the activity for a new token.
            httpClient.getConnectionManager().shutdown();

            stopNotification();

            //the backup/restore is over, so clear the in progress flags
            MySettings.clearBackupRestoreInProgressFlags(getApplicationContext());

        } catch (Exception e) {
            Logger.e("Caught an exception", e);
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            // The flags are cleared before stopping so a failed request does not block later ones.
            MySettings.clearBackupRestoreInProgressFlags(getApplicationContext());
            error(true);
        }

    }

    private enum GetCookieResult {
        SUCCESS,
        TRY_INVALIDATE,
        FAIL;
    }

    private GetCookieResult getCookie() {
        try {
            // Redirects are turned off so the login endpoint's 302 is seen here and its Set-Cookie
            // is kept; followed redirects would never show a 302 status.
            httpClient.getParams().setBooleanParameter(
                    "http.protocol.handle-redirects", false);

            HttpGet http_get = new HttpGet(System.getProperty("alarm.backup.url", "https://backup-host.example") + "/_ah/login?continue=http://localhost/&auth=" + authToken);
            HttpResponse response;
            response = httpClient.execute(http_get);
            // The login's body is read away, or the client refuses the backup POST on its one connection.
            EntityUtils.consume(response.getEntity());
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
                // Response should be a redirect
                Logger.e("Response should be redirected, but isn't...cancelling");
                return GetCookieResult.FAIL;
            }

            Header[] headers = response.getHeaders("Set-Cookie");

            //no Set-Cookie header, so the auth token was probably not accepted
            if (headers.length == 0) {

                // Only one retry with a fresh token is allowed. The first failure asks for a new
                // token, and the reissued intent carries TRIED_INVALIDATING_TOKEN_EXTRA so a
                // second failure returns FAIL.
                if (!triedInvalidatingToken) {
                    //we havent yet tried invalidating the token. at this point, we dont know if its an
                    //internet error or because the auth token is bad
                    Logger
                            .e("ClientProtocolException - probably a bad auth token...getting new one");
                    return GetCookieResult.TRY_INVALIDATE;
                } else {
                    Logger.e("ClientProtocolException - already tried getting new auth token...cancelling");
                    return GetCookieResult.FAIL;
                }
            }

            // The session cookie stays in this client's cookie store, which is why the later
            // backup POST must use the same httpClient.
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            for (Cookie ck : cookies) {
                // Either cookie name counts as a successful login.
                if (ck.getName().equals("ACSID") || ck.getName().equals("SACSID")) {

                    return GetCookieResult.SUCCESS;
                }
            }

            Logger.e("For some reason we didnt get the ACSID/SACSID cookie");
            return GetCookieResult.FAIL;

        } catch (ClientProtocolException e) {
            if (!triedInvalidatingToken){
                //we havent yet tried invalidating the token. at this point, we dont know if its an
                //internet error or because the auth token is bad
                Logger.e("ClientProtocolException - probably a bad auth token...getting new one",
                        e);
                return GetCookieResult.TRY_INVALIDATE;
            } else {
                Logger.e("ClientProtocolException - already tried getting new auth token...cancelling",
                        e);
                return GetCookieResult.FAIL;
            }

        } catch (IOException e) {
            if (!triedInvalidatingToken){
                //we havent yet tried invalidating the token. at this point, we dont know if its an
                //internet error or because the auth token is bad
                Logger.e("IOException - probably a bad auth token...getting new one",
                        e);
                return GetCookieResult.TRY_INVALIDATE;
            } else {
                Logger.e("IOException - already tried getting new auth token...cancelling",
                        e);
                return GetCookieResult.FAIL;
            }
        }
    }

    /**
     * The method that does the actual work of putting/getting from the server
     * @return a string that will be a JSONObject with the response to the backup request
     */
    private String doAuthenticatedTask() {
        String responseString = null;
        try {
            AlarmList alarms = manager.getAlarmsList();

            HttpPost httpPost = new HttpPost(
                    System.getProperty("alarm.backup.url", "https://backup-host.example") + "/backup");

            // The capacity matches the most pairs ever added: app_type, put and backup.
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(3);

            // This cast requires the application object to be an AlarmApplication.
            String appType = ((AlarmApplication)this.getApplicationContext()).getAppValues().getAppType();
            nameValuePairs.add(new BasicNameValuePair(
                    "app_type", appType));

            if (isBackingUp) {
                nameValuePairs.add(new BasicNameValuePair("put",
                        "true"));
                nameValuePairs.add(new BasicNameValuePair(
                        "backup", getAlarmsJsonString(alarms)));
            } else if (isRestoring) {
                nameValuePairs.add(new BasicNameValuePair("get",
                        "true"));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);

            // A null return means the request failed, and the caller treats null as an error.
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

        } catch (ClientProtocolException e) {
            Logger.e("Caught an exception", e);

        } catch (IOException e) {
            Logger.e("Caught an exception", e);
        }

        return responseString;
    }

    /**
     * When we make our backup request, we should get a JSONObject String back with some data
     * that we can use. This method determines if the response was successful or not, and what
     * to do if it was successful
     * @return true if everything went well; false if there was some error
     */
    private boolean reactToResponse(String responseResult) {

        boolean success = false;
        try {

            JSONObject resp = new JSONObject(responseResult);

            // The error flag is checked first, so a response marked both error and success is
            // treated as an error.
            if (resp.optBoolean("error", false)) {
                Logger.e("Got error from server - " + resp.toString());

                // A missing reason defaults to null, which never matches, so no toast is shown.
                if ("NO_BACKUP".equals(resp
                        .optString("reason", null))) {
                    //the user tried to restore but has no backup
                    toastHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "You have no backup set. Please create one before trying to restore.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

                }

            } else if (resp.optBoolean("success", false)) {

                if (isBackingUp) {
                    //put request - success!
                    isSuccessful = true;
                    success = true;
                } else if (isRestoring) {
                    try {
                        JSONArray backup = new JSONArray(
                                resp.getString("backup"));
                        success = restoreAlarms(backup);
                    } catch (Exception e) {
                        Logger.e("Response from server did not include backup data", e);
                    }
                }
            } else {
                Logger.e("Response from server is ??? - " + resp.toString());
            }

        } catch (Exception e) {
            Logger.e("Probably an error creating the JSONObject", e);
        }

        return success;
    }

    private String getAlarmsJsonString(AlarmList alarms) {
        JSONArray backup = new JSONArray();
        // The counter only advances for alarms that made it into the backup, so with 5 alarms and
        // one skipped the last update is 4 of 5.
        int i=1;
        for (AlarmInfo alarm : alarms) {
            JSONObject alarmJson = alarm.getAlarmJson();

            // An alarm without JSON is left out of the backup but the others still go through.
            if (alarmJson == null) {
                //an alarm without JSON is left out of the backup
                Logger.e("There was an error getting the alarm JSON for alarm " + alarm.id);
                continue;
            }

            backup.put(alarmJson);

            try {
                //update the notification so we know how far along this process is
                updateNotification(i++, alarms.size());
            } catch (Exception e) {
                //a failed progress update does not stop the backup
            }
        }

        // The serializer escapes every slash; only those escapes are undone, e.g. "a\/b" becomes
        // "a/b". Other escapes, such as \" and \\ inside string values, stay.
        String backupString = backup.toString().replace("\\/", "/");
        Logger.i("Putting " + backupString);

        return backupString;
    }

    private boolean restoreAlarms(JSONArray backup) {
        Logger.i("Received " + backup +" from server");

        AlarmList alarms = manager.getAlarmsList();

        // The progress range covers clearing plus restoring. With 3 existing alarms and 4 in the
        // backup, the bar starts at 3 of 7 and ends at 7 of 7.
        int maxPosition = backup.length() + alarms.size();
        int position = manager.getAlarmCount();

        //now that we have the restored alarms, we should delete all of our alarms
        manager.clearAlarms();
        //update the progress bar as we clear our alarms
        updateNotification(position, maxPosition);
        sendBroadcast(new Intent(MyAlarmManager.getAlarmRestoredFromBackupAction(this)));

        // An alarm that fails to add is logged and skipped; progress still advances and the
        // restore still reports success.
        for(int i=0; i<backup.length(); i++)
        {
            try
            {
                manager.addAlarm(backup.getJSONObject(i));

            }
            catch(Exception e)
            {
                //there really shouldnt be an exception thrown here
                Logger.e("There is no reason why there is an exception here", e);
            }

            position++;
            //update the progress bar as we restore our alarms
            updateNotification(position, maxPosition);
            sendBroadcast(new Intent(MyAlarmManager.getAlarmRestoredFromBackupAction(this)));
        }

        // Alarms are initialised once, after the whole backup has been added.
        manager.initAlarms(false);

        isSuccessful = true;

        return true;
    }
}
