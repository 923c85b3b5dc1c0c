/*
 * uni-app module that exposes native pages and helpers to the script. Each show method stores the
 * caller's callback in the static jsCallback, then launches its activity with the options JSON as
 * a string extra. BaseActivity reads that extra, and the pages answer through the shared callback.
 * sendProducts saves product JSON and pushes it to the page on top; payResult forwards payment
 * outcomes to that page. Both find the page through AppManager.currentActivity. Because jsCallback
 * is a single static field, the caller that set it most recently receives every later page event.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.util.AppManager;
import io.dcloud.util.PermissionUtils;

public class NativeModule extends UniModule {

    /**
     * Shared with BaseActivity. Each show method and showBindDialog replace it; payResult replaces
     * it only when given a non-null callback.
     */
    public static UniJSCallback jsCallback;
    /**
     * Request code for pages started by gotoNativePage; onActivityResult checks for it together
     * with a respond extra.
     */
    public static int REQUEST_CODE = 1000;

    /**
     * 获取渠道标识
     */
    private String getMeta() {
        // Any failure, including missing meta-data, is caught and leaves the empty string as the
        // result.
        String msg = "";
        try {
            ApplicationInfo appInfo = mUniSDKInstance.getContext().getPackageManager()
                    .getApplicationInfo(mUniSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
            msg = appInfo.metaData.getString("app_channel", "");
        } catch (Exception e) {
        }
        return msg;
    }


    @UniJSMethod(uiThread = true)
    public void authCamera() {
        // The explanation dialog is shown alongside the system prompt and closed in
        // onRequestPermissionsResult. Request code 2 is used for camera, 3 for storage.
        PermissionUtils.showSingleAlertDialogCamera(mWXSDKInstance.getContext());
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.CAMERA}, 2);
    }

    @UniJSMethod(uiThread = true)
    public void authStorage() {
        PermissionUtils.showSingleAlertDialogStorage(mWXSDKInstance.getContext());
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }

    @UniJSMethod(uiThread = true)
    public void getAppChannel(UniJSCallback jsCallback) {
        if (jsCallback != null) {
            JSONObject obj = new JSONObject();
            obj.put("app_channel", getMeta());
            jsCallback.invoke(obj);
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage(Class<?> cls, JSONObject options) {
        if (mUniSDKInstance != null) {
            if (mUniSDKInstance.getContext() instanceof Activity) {
                Intent intent = new Intent(mUniSDKInstance.getContext(), cls);
                if (options != null) {
                    intent.putExtra("options", options.toString());
                }
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching result is only logged, not forwarded; every other result goes to the default
        // handling.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            Log.e("NativeModule", "原生页面返回----" + data.getStringExtra("respond"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.closeSingleAlertDialog();
    }

    @UniJSMethod(uiThread = true)
    public void payResult(JSONObject options, UniJSCallback jsCallback) {
        if (jsCallback != null) {
            NativeModule.jsCallback = jsCallback;
        }
        // Ignored when the top page is not a BaseActivity.
        if (AppManager.currentActivity() != null && AppManager.currentActivity() instanceof BaseActivity) {
            ((BaseActivity) AppManager.currentActivity()).payResult(options);
        }
    }


    @UniJSMethod(uiThread = true)
    public void sendProducts(JSONObject options) {
        // 保存商品
        if (options != null) {
            // Saved with commit before the page update, so a page opened later can still find the
            // products through BaseActivity's fallback.
            SharedPreferences products = mUniSDKInstance.getContext().getSharedPreferences("products", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = products.edit();
            edit.putString("products", options.toString());
            edit.commit();
            // 当前页面
            Activity activity = AppManager.currentActivity();
            // 设置当前页面商品
            JSONArray vipItems = options.getJSONArray("data");
            // An empty data array is still saved but not pushed, so the current page keeps showing
            // its loading dialog.
            if (vipItems != null && vipItems.size() > 0 && activity != null && activity instanceof BaseActivity) {
                ((BaseActivity) activity).setData(options);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void showBindDialog(UniJSCallback jsCallback) {
        if (mUniSDKInstance != null) {
            // The callback is stored before the WeChat login page starts.
            NativeModule.jsCallback = jsCallback;
            WxLoginActivity.startActivity(mUniSDKInstance.getContext());
        }
    }

    /**
     * This method and the show methods below it store the callback before launching, so it is set
     * by the time the page's onCreate or a first tap can call it.
     */
    @UniJSMethod(uiThread = true)
    public void showErrorTechnique(JSONObject options, UniJSCallback jsCallback) {
        NativeModule.jsCallback = jsCallback;
        gotoNativePage(ErrorTechniqueActivity.class, options);
    }

    @UniJSMethod(uiThread = true)
    public void showGuide(JSONObject options, UniJSCallback jsCallback) {
        NativeModule.jsCallback = jsCallback;
        gotoNativePage(GuideActivity.class, options);
    }

    @UniJSMethod(uiThread = true)
    public void showUnLockSkill(JSONObject options, UniJSCallback jsCallback) {
        NativeModule.jsCallback = jsCallback;
        gotoNativePage(UnLockSkillActivity.class, options);
    }

    @UniJSMethod(uiThread = true)
    public void showVip(JSONObject options, UniJSCallback jsCallback) {
        NativeModule.jsCallback = jsCallback;
        gotoNativePage(VipActivity.class, options);
    }

    @UniJSMethod(uiThread = true)
    public void showWrongAnswer(JSONObject options, UniJSCallback jsCallback) {
        NativeModule.jsCallback = jsCallback;
        gotoNativePage(WrongAnswerActivity.class, options);
    }


}
