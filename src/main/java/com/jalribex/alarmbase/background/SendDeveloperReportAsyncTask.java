/*
 * Sends a developer report file on a background thread and dismisses a progress dialog when the
 * work finishes or is cancelled. The constructors accept either a framework ProgressDialog or a
 * ProgressDialogFragment. They also take an optional user message, which is replaced by a
 * placeholder when it is null or blank.
 */
package com.jalribex.alarmbase.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalribex.alarmbase.app.ProgressDialogFragment;
import com.jalribex.alarmbase.utils.Utils;

import java.io.File;

public class SendDeveloperReportAsyncTask extends AsyncTask<File, Void, Void> {

  private static final String NO_USER_MESSAGE = "<No User Message>";

  private Context ctx;

  private ProgressDialog pdOld = null;
  private ProgressDialogFragment pd = null;

  private String why;
  private String userMessage;

  public SendDeveloperReportAsyncTask(Context c, ProgressDialog pd, String why, String userMessage) {
    this.ctx = c;
    this.pdOld = pd;
    this.why = why;
    // A message of only spaces, such as "   ", counts as blank and becomes the placeholder.
    this.userMessage = userMessage == null || "".equals(userMessage.trim()) ? NO_USER_MESSAGE : userMessage;
  }

  public SendDeveloperReportAsyncTask(Context c, ProgressDialogFragment pd, String why, String userMessage) {
    this.ctx = c;
    this.pd = pd;
    this.why = why;
    this.userMessage = userMessage == null || "".equals(userMessage.trim()) ? NO_USER_MESSAGE : userMessage;
  }

  public SendDeveloperReportAsyncTask(Context c, ProgressDialogFragment pd, String why) {
    this(c, pd, why, NO_USER_MESSAGE);
  }

  public SendDeveloperReportAsyncTask(Context c, ProgressDialog pd, String why) {
    this(c, pd, why, NO_USER_MESSAGE);
  }

  @Override
  protected Void doInBackground(File... file) {
    // Only the first file passed to execute is sent, so at least one file must be given.
    Utils.sendDeveloperReportFile(ctx, file[0], why, userMessage);
    return null;
  }

  @Override
  protected final void onPostExecute(Void v) {
    closeProgressDialog();
  }

  @Override
  protected void onCancelled() {
    closeProgressDialog();
  }

  /**
   * Dismisses whichever dialog was given, ignores dismiss errors, and clears the field so a second
   * call does nothing.
   */
  private final void closeProgressDialog() {
    if (pd != null) {
      try {
        pd.dismiss();
      } catch (Exception e) {
        // Ignore
      }
      pd = null;
    }
    if (pdOld != null) {
      try {
        pdOld.dismiss();
      } catch (Exception e) {
        // Ignore
      }
      pdOld = null;
    }
  }

}
