package com.jalribex.alarmbase.background;

import android.os.AsyncTask;

import com.jalribex.alarmbase.app.ProgressDialogFragment;

/**
 * A generic asynchronous task that holds a progress dialog while doing its
 * work. When the work is complete, the dialog is dismissed. If the work is
 * cancelled, the dialog is also dismissed.
 * 
 * @param <T>
 *          the type of result desired
 */
public abstract class OpAsyncTask<T> extends AsyncTask<Void, ProgressDialogFragment, Result<T>> {

  private ProgressDialogFragment pd = null;

  public OpAsyncTask(ProgressDialogFragment pd) {
    super();
    this.pd = pd;
  }

  @Override
  protected abstract Result<T> doInBackground(Void... params);

  /**
   * Overrides should call super, or the dialog stays open and cleanup is skipped. cancel closes
   * the dialog but never calls cleanup.
   */
  @Override
  protected void onPostExecute(Result<T> result) {
    closeProgressDialog();
    cleanup();
  }

  @Override
  protected void onCancelled() {
    closeProgressDialog();
  }

  /**
   * pd is cleared after dismissing, so a second call does nothing, and a null dialog is allowed.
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
  }

  /**
   * called after the task has finished to allow cleanup of any data
   */
  public void cleanup() {
    // Nothing
  }
}
