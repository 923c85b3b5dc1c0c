/*
 * Keeps one shared modal ProgressDialog, closing any shown one before each show. It also opens
 * WebViewActivity with the VIP agreement address from AppConfig and a fixed title passed as
 * extras.
 */
package io.dcloud.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.welverio.plugin.WebViewActivity;

import io.dcloud.AppConfig;

public class Utils {

    /**
     * Static, so one dialog is shared across pages; it is null once hidden.
     */
    private static ProgressDialog progressDialog;

    /**
     * Shows one modal progress dialog with the text, replacing a shown one.
     */
    public static void showProgressDialog(Activity activity, String text) {
        // Dismissing the old dialog first keeps at most one progress dialog on screen.
        hideProgressDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Dropped even when it is not showing, so the next hide is a no-op.
        progressDialog = null;
    }

    /**
     * Opens the VIP service agreement in the native web page.
     */
    public static void goServerVip(Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, AppConfig.vip_service);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, "vip服务协议");
        // Started without a request code, so no onActivityResult follows from this page.
        activity.startActivity(intent);
    }
}
