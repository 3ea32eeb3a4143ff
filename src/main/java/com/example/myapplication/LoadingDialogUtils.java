/*
 * Shows at most one blocking dialog at a time: a progress spinner, or a reconnect notice whose
 * Stop button forwards to the callback set through setMyCallBack. Every show first dismisses the
 * current dialog, so the static field holds either the dialog on screen or null, and dismiss can
 * be called at any time, even when nothing shows.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

//等待对话框：一次只显示一个
public class LoadingDialogUtils {

    private static Dialog dialog;
    /**
     * Read when Stop is clicked, not when the notice is built, so a callback set after showMessage
     * still receives the click.
     */
    private static Callback myCallBack;

    public static void setMyCallBack(Callback callBack) {
        myCallBack = callBack;
    }

    public static void show(Context context, boolean cancelable) {
        dismiss();
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Waiting for the rocker...");
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        dialog = progressDialog;
    }

    //重新连接提示，按钮放弃重连
    public static void showMessage(Context context) {
        dismiss();
        dialog = new AlertDialog.Builder(context)
                .setMessage("Connection lost, reconnecting to the rocker...")
                .setCancelable(false)
                .setPositiveButton("Stop", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (myCallBack != null) {
                            myCallBack.notice();
                        }
                    }
                }).show();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
