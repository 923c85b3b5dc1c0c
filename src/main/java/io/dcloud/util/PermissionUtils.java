/*
 * Shows one non-cancelable AlertDialog at a time that explains a camera or storage permission
 * request, with a fixed title and message for each. Showing a new one first closes the previous
 * one, and closeSingleAlertDialog dismisses it and drops the reference.
 */
package io.dcloud.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Tells the user why a permission is asked for while the system request runs.
 */
public class PermissionUtils {

    /**
     * Static, so a single dialog is shared by all callers and Contexts; it is null when none is
     * held.
     */
    private static AlertDialog singleAlertDialog;

    public static void showSingleAlertDialogCamera(Context context) {
        showSingleAlertDialog(context, "相机权限使用说明", "用于拍照、扫码等功能");
    }

    public static void showSingleAlertDialogStorage(Context context) {
        showSingleAlertDialog(context, "存储权限使用说明", "用于保存和读取图片、文件等功能");
    }

    private static void showSingleAlertDialog(Context context, String title, String message) {
        // Closing first means a second call replaces the shown dialog instead of stacking another
        // on top.
        closeSingleAlertDialog();
        singleAlertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .show();
    }

    public static void closeSingleAlertDialog() {
        if (singleAlertDialog != null && singleAlertDialog.isShowing()) {
            singleAlertDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later close does nothing.
        singleAlertDialog = null;
    }
}
