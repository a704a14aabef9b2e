/*
 * Static helpers that build and show the app's dialogs, toasts and loading indicator. The
 * MessageDialog helpers set buttons, title and message, show the dialog, then register a destroy
 * callback on the activity. That callback dismisses the dialog if the activity is destroyed while
 * it is still on screen, so these helpers need a BaseActivity context. The edit-dialog, toast and
 * loading helpers skip that step and do no cast. The three helpers that return the dialog also
 * make it non-cancelable, so it closes only through its buttons or the caller.
 */
package com.telvolin.mtsonline.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolin.assessment.R;
import com.telvolin.mtsonline.ui.BaseActivity;
import com.telvolin.mtsonline.widget.AlertEditDialog;
import com.telvolin.mtsonline.widget.LoadingDialog;
import com.telvolin.mtsonline.widget.MessageDialog;
import com.telvolin.mtsonline.widget.VerifyEditDialog;

public class AlertUtils {

    /**
     * 格式化显示AlertDialog
     *
     * @param context     上下文
     * @param msg          对话框的消息内容
     * @param okString     确定按钮的内容
     * @param okListener   对应确定按钮的动作
     */
    public static void showAlert(Context context, String msg, String okString, View.OnClickListener okListener) {
        // The ok text and listener go into the dialog's negative-button slot, and the title always
        // comes from the shared R.string.title resource.
        final MessageDialog alert = new MessageDialog(context);
        alert.setNegativeButton(okString, okListener);
        alert.setTitleText(context.getString(R.string.title));
        alert.setMessageText(msg);
        alert.show();
        bindDismissOnCallback(context, alert);
    }

    /**
     * Same as showAlert but adds a second button: the cancel text and listener fill the
     * positive-button slot.
     */
    public static void showAlertWithCancel(Context context, String msg, String okString, View.OnClickListener okListener,
                                           String cancelString, View.OnClickListener cancelListener) {
        final MessageDialog alert = new MessageDialog(context);
        alert.setNegativeButton(okString, okListener);
        alert.setPositiveButton(cancelString, cancelListener);
        alert.setTitleText(context.getString(R.string.title));
        alert.setMessageText(msg);
        alert.show();
        bindDismissOnCallback(context, alert);
    }

    /**
     * Puts only the given listener on a VerifyEditDialog's negative slot; unlike the MessageDialog
     * helpers it registers no destroy callback and does not cast the context.
     */
    public static void showOkDialog(Context context, final View.OnClickListener onSureListener) {
        VerifyEditDialog alert = new VerifyEditDialog(context);
        alert.setNegativeListener(onSureListener);
        alert.setTitleText(context.getString(R.string.title));
        alert.show();
    }
    /**
     * Same pattern as showOkDialog, but with an AlertEditDialog.
     */
    public static void showCancelDialog(Context context, final View.OnClickListener onSureListener) {
        AlertEditDialog alert = new AlertEditDialog(context);
        alert.setNegativeListener(onSureListener);
        alert.setTitleText(context.getString(R.string.title));
        alert.show();
    }

    /**
     * The only helper that takes a caller-supplied title instead of R.string.title; the dialog is
     * returned so the caller can dismiss it later.
     */
    public static MessageDialog showTitledAlert(Context context, String title, String msg, String okString, View.OnClickListener onOk, String cancelString, View.OnClickListener onCancel) {
        final MessageDialog alert = new MessageDialog(context)
                .setNegativeButton(okString, onOk)
                .setPositiveButton(cancelString, onCancel);
        alert.setTitleText(title);
        alert.setMessageText(msg);
        // With both back-press and outside-touch cancelling off, the user can close it only
        // through a button or the caller's dismiss().
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        bindDismissOnCallback(context, alert);
        return alert;
    }

    public static MessageDialog showConfirmDialog(Context context, String msg, String okString, View.OnClickListener onOk, String cancelString, View.OnClickListener onCancel) {
        final MessageDialog alert = new MessageDialog(context)
                .setNegativeButton(okString, onOk)
                .setPositiveButton(cancelString, onCancel);
        alert.setTitleText(context.getString(R.string.title));
        alert.setMessageText(msg);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        bindDismissOnCallback(context, alert);
        return alert;
    }

    /**
     * One-button variant of showConfirmDialog with the same non-cancelable settings.
     */
    public static MessageDialog showSingleAlert(Context context, String msg, String okString, View.OnClickListener onOk) {
        final MessageDialog alert = new MessageDialog(context)
                .setNegativeButton(okString, onOk);
        alert.setTitleText(context.getString(R.string.title));
        alert.setMessageText(msg);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        bindDismissOnCallback(context, alert);
        return alert;
    }

    private static void bindDismissOnCallback(Context context, final MessageDialog alert) {
        // The cast throws ClassCastException unless context is a BaseActivity, so every helper
        // that calls this needs an activity context.
        BaseActivity activity = (BaseActivity) context;
        // The anonymous callback captures the final alert and, when the activity is destroyed,
        // dismisses it only if it is still showing, so a dialog the user already closed is left
        // alone.
        activity.setDestroyCallback(new BaseActivity.DestroyCallback()
        {
            @Override
            public void onDestroyed() {
                if (alert != null && alert.isShowing()) {
                    alert.dismiss();
                }
            }
        });
    }


    /**
     * 格式化显示Toast
     */
    public static void showLongToast(Context context, String message) {
        // Builds a custom toast centered on screen.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent because the toast owns the view; the layout must hold a
        // TextView with id toast_msg for setText to work.
        View view = inflater.inflate(R.layout.toast, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_msg);
        textView.setText(message);
        toast.setView(view);

        toast.show();
    }

    /**
     * Identical to showLongToast except for Toast.LENGTH_SHORT.
     */
    public static void showShortToast(Context context, String message) {
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.toast, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_msg);
        textView.setText(message);
        toast.setView(view);

        toast.show();
    }

    /**
     * Since the returned dialog cannot be cancelled by back press or outside touch and gets no
     * destroy callback, the caller must keep the reference and dismiss it itself.
     */
    public static LoadingDialog showProgressDialog(Context context, String title) {
        LoadingDialog progressDialog = new LoadingDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(title);
        progressDialog.show();
        return progressDialog;
    }
}
