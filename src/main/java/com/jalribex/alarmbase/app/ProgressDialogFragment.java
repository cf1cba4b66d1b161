/*
 * Shows an indeterminate progress dialog as a DialogFragment added through a FragmentManager. The
 * overloads of show fill in defaults: the tag "dialog", not cancelable, and title and message
 * looked up from resource ids. Each one ends in the five-argument show, which stores title,
 * message and cancelable in the arguments Bundle. onCreateDialog later reads those arguments back
 * to build the dialog. onCancel passes a cancel on to the listener set on this instance, if there
 * is one.
 */
package com.jalribex.alarmbase.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ProgressDialogFragment extends DialogFragment {
    public interface OnCancelListener {
        void onCancel(DialogInterface dialog);
    }
    
    /**
     * Kept only on this instance and not in the arguments, so a fragment the system recreates
     * starts with no listener and its cancels go unreported.
     */
    private OnCancelListener onCancelListener;

    public static ProgressDialogFragment show(Context context, FragmentManager fm, int title, int message) {
        return show(fm, context.getString(title), context.getString(message), "dialog", false);
    }

    public static ProgressDialogFragment show(Context context, FragmentManager fm, int title, int message, String tag) {
        return show(fm, context.getString(title), context.getString(message), tag, false);
    }

    public static ProgressDialogFragment show(Context context, FragmentManager fm, int title, int message, boolean cancelable) {
        return show(fm, context.getString(title), context.getString(message), "dialog", cancelable);
    }

    public static ProgressDialogFragment show(FragmentManager fm, String title, String message) {
        return show(fm, title, message, "dialog", false);
    }

    public static ProgressDialogFragment show(Context context, FragmentManager fm, int title, int message, String tag,
            boolean cancelable) {
        return show(fm, context.getString(title), context.getString(message), tag, cancelable);
    }

    public static ProgressDialogFragment show(FragmentManager fm, String title, String message, boolean cancelable) {
        return show(fm, title, message, "dialog", cancelable);
    }

    public static ProgressDialogFragment show(FragmentManager fm, String title, String message, String tag,
            boolean cancelable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        // Arguments are used instead of fields because the framework keeps a fragment's arguments
        // when it recreates it. onCreateDialog reads back exactly these three keys.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        frag.setArguments(args);
        // commitAllowingStateLoss lets the add go through even after the activity's state was
        // saved. Any exception from the transaction is swallowed, so the caller gets the fragment
        // back even when it was never added.
        try {
            fm.beginTransaction().add(frag, tag).commitAllowingStateLoss();
        } catch (Exception e) {
            // ignored
        }
        return frag;
    }
            
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        dialog.setCancelable(getArguments().getBoolean("cancelable"));
        // DialogFragment applies its own cancelable flag to its dialog, so both are set from the
        // same stored value to keep them in agreement.
        setCancelable(getArguments().getBoolean("cancelable"));
        return dialog;
    }
    
    public void setOnCancelListener(OnCancelListener l) {
        this.onCancelListener = l;
    }
    
    @Override
    public void onCancel(DialogInterface d) {
        if (onCancelListener != null)
            onCancelListener.onCancel(d);
    }
}
