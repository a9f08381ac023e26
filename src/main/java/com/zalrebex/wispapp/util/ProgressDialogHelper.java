/*
 * Keeps one shared, app-wide ProgressDialog in a static field, so at most one dialog started here
 * is tracked at a time. Showing a new dialog first dismisses the tracked one, and dismissProgress
 * closes it if it is showing and clears the reference.
 */
package com.zalrebex.wispapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressDialogHelper {
    /**
     * This static field holds a dialog, which is tied to its Context, until dismissProgress clears
     * it.
     */
    private static ProgressDialog progressDialog;

    public static void showProgress (Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        // The plain variant cannot be cancelled and has no cancel listener.
        showProgressCancelable(context, title, message, indeterminate, false, null);
    }

    public static void showProgressCancelable (Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // A null context does nothing at all; the dialog already showing stays up.
        if (context != null) {
            ProgressDialogHelper.dismissProgress();

            progressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
            setProgressDialog(progressDialog);
        }
    }

    private static void setProgressDialog(ProgressDialog progressDialog) {
        ProgressDialogHelper.progressDialog = progressDialog;
    }

    public static void dismissProgress() {
        // The reference is cleared after dismissal. Calling dismissProgress again is a no-op.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
