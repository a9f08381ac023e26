/*
 * Builds themed AlertDialogs and keeps at most one of them tracked in a static slot. Every show
 * method creates its dialog through createDialogBuilder, registers it with setCurrentDialog and
 * only then shows it, so the previously tracked dialog is dismissed first. The builder's cancel
 * and dismiss listeners clear the slot when the tracked dialog goes away, and dismissCurrentDialog
 * lets callers close it from outside.
 */
package com.zalrebex.wispapp.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalrebex.wispapp.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

public class DialogUtils {
    private static final String LOG_TAG = DialogUtils.class.getCanonicalName();
    /**
     * The last dialog shown through this class, or null once it has been dismissed, cancelled or
     * replaced.
     */
    private static AlertDialog currentDialog;

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        if (context == null) {
            // A null context falls back to the application context; the show methods never reach
            // this because they return early on null.
            context = ZangiApplication.getContext();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialogTheme);
        // Cancelable by default; every show method overrides this with its own flag.
        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // This clears the slot through setCurrentDialog, which dismisses whatever dialog
                // is tracked, without checking that it is the one being cancelled.
                setCurrentDialog(null);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only clear the slot when the dismissed dialog is still the tracked one, so the
                // dismissal of a dialog that setCurrentDialog has just replaced does not wipe out
                // its successor.
                if (DialogUtils.currentDialog == dialogInterface) {
                    DialogUtils.currentDialog = null;
                }
            }
        });
        return builder;
    }

    public static void showMessageById(Context context, int resId, boolean cancelable) {
        // With a null context nothing is built or shown and the tracked dialog stays as it is.
        if(context != null) {
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(resId);
            builder.setCancelable(cancelable);
            // The listener does nothing; pressing the button only closes the dialog, which the
            // dismiss listener then untracks.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            AlertDialog messageDialog = builder.create();
            // Registering before show dismisses any dialog tracked earlier, so a new message
            // replaces rather than stacks on the previous dialog.
            setCurrentDialog(messageDialog);
            messageDialog.show();
        }
    }

    /**
     * Same as showMessageById, but the message is a ready string instead of a resource ID.
     */
    public static void showMessageText(Context context, String text, boolean cancelable) {
        if(context != null) {
            AlertDialog.Builder builder = DialogUtils.createDialogBuilder(context);
            builder.setTitle(R.string.titel_zangi);
            builder.setMessage(text);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });

            AlertDialog messageDialog = builder.create();
            setCurrentDialog(messageDialog);
            messageDialog.show();
        }
    }

    public static void showConfirmDialog(Context context, int titleResId, int msgResId, int positiveBtnTxtResId, DialogInterface.OnClickListener posBtnClick, boolean cancelable){
        if(context!=null){
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle(titleResId);
            builder.setMessage(msgResId);
            builder.setCancelable(cancelable);
            // Only a positive button is added; its listener is passed in and may be null, in which
            // case the button just closes the dialog.
            builder.setPositiveButton(positiveBtnTxtResId, posBtnClick);
            AlertDialog dialog = builder.create();
            setCurrentDialog(dialog);
            dialog.show();
        }
    }

    public static void showTwoButtonDialog(Context context, int titleResId, int msgResId,
                                              int positiveBtnTxtResId, int negBtnTxtResId,
                                              DialogInterface.OnClickListener posBtnClick,
                                              DialogInterface.OnClickListener negBtnClick, boolean cancelable){
        if(context!=null){
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle(titleResId);
            builder.setMessage(msgResId);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(positiveBtnTxtResId, posBtnClick);
            builder.setNegativeButton(negBtnTxtResId, negBtnClick);

            AlertDialog dialog = builder.create();
            setCurrentDialog(dialog);
            dialog.show();
        }
    }

    public static void showThreeButtonDialog(Context context, int titleResId, int msgResId,
                                             int positiveBtnTxtResId, int negBtnTxtResId,
                                             int neutralBtnTxtResId,
                                             DialogInterface.OnClickListener posBtnClick,
                                             DialogInterface.OnClickListener negBtnClick,
                                             DialogInterface.OnClickListener neutralBtnClick, boolean cancelable){
        if(context!=null){
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle(titleResId);
            builder.setMessage(msgResId);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(positiveBtnTxtResId, posBtnClick);
            builder.setNeutralButton(neutralBtnTxtResId, neutralBtnClick);
            builder.setNegativeButton(negBtnTxtResId, negBtnClick);

            AlertDialog dialog = builder.create();
            setCurrentDialog(dialog);
            dialog.show();
        }
    }

    public static void showCustomViewDialog(Context context, int titleResId, CharSequence msg, View customView, boolean cancelable){
        if(context!=null){
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle(titleResId);
            builder.setMessage(msg);
            builder.setCancelable(cancelable);
            // No buttons are added, so with cancelable false the dialog closes only through the
            // custom view or dismissCurrentDialog.
            builder.setView(customView);
            AlertDialog dialog = builder.create();
            setCurrentDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Unlike showTwoButtonDialog, the message is a plain string rather than a resource ID.
     */
    public static void showTitledTwoButtonDialog(Context context, int titleResId, String msg,
                                                 int positiveBtnTxtResId, int negBtnTxtResId,
                                                 DialogInterface.OnClickListener posBtnClick,
                                                 DialogInterface.OnClickListener negBtnClick, boolean cancelable){
        if(context!=null){
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle(titleResId);
            builder.setMessage(msg);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(positiveBtnTxtResId, posBtnClick);
            builder.setNegativeButton(negBtnTxtResId, negBtnClick);
            AlertDialog dialog = builder.create();
            setCurrentDialog(dialog);
            dialog.show();
        }
    }

    public static void setCurrentDialog(AlertDialog currentDialog) {
        // Dismiss before replacing so the old dialog is not left open and untracked; passing null
        // simply closes and clears the current one.
        DialogUtils.dismissCurrentDialog();
        DialogUtils.currentDialog = currentDialog;
    }

    /**
     * Returns null when no tracked dialog is open.
     */
    public static AlertDialog getCurrentDialog() {
        return currentDialog;
    }

    public static void dismissCurrentDialog() {
        if (DialogUtils.currentDialog != null) {
            // Any exception from dismiss is logged and swallowed, and the slot is cleared
            // regardless.
            try {
                DialogUtils.currentDialog.dismiss();
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Can't dismiss dialog");
            }
            DialogUtils.currentDialog = null;
        }
    }
}
