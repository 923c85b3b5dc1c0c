/*
 * Exposes native helpers to a uni-app JavaScript layer: each annotated method takes JSON options
 * and answers through a UniJSCallback. getOAID gets a device identifier from MdidSdkHelper and
 * stores it in the static oaid field. When the SDK can't deliver it, getOAID uses the Android ID
 * or a random UUID instead. getDeviceInfo copies that field into its result, so getOAID has to
 * finish first for the field to hold a value. gotoWebViewPage keeps its callback in a field and
 * starts WebViewActivity for a result; onActivityResult answers that stored callback with the
 * returned title. The other methods start the BDConvert SDK, open the package installer or open
 * the app-store page.
 */
package com.welverio.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TestModule extends UniModule {

    /**
     * onActivityResult tells results apart by these request codes; both are public, static and
     * non-final, so a change from elsewhere changes which results are matched.
     */
    public static int REQUEST_CODE = 1000;
    public static int WEB_ACTIVITY_CODE = 10000;
    /**
     * Static, so an identifier found by getOAID on one module instance is read by getDeviceInfo on
     * any other; it keeps its initial value until getOAID assigns it.
     */
    public static String oaid = "";
    String TAG = "TestModule";
    /**
     * Holds the callback of the latest gotoWebViewPage call, so only the newest caller receives
     * the title when the web page returns.
     */
    public UniJSCallback callback;

    @UniJSMethod(uiThread = true)
    public void initConvertHolder(JSONObject options, UniJSCallback callback) {
        // The callback is answered with the method name before the SDK is configured, so JS gets
        // this reply even if init later throws.
        callback.invoke("initConvertHolder");
        BDConvertConfig config = new BDConvertConfig(

        );

        BDConvert convert = BDConvert.INSTANCE;

        // The cast needs the instance context to be an Activity; any other context type throws
        // ClassCastException here.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        convert.init(mUniSDKInstance.getContext(), config, activity);
    }

    /**
     * 获取OAID
     */
    @UniJSMethod(uiThread = true)
    public void getOAID(JSONObject options, UniJSCallback callback) {
        // The PEM text is read from the app's assets and registered with the SDK before InitSdk is
        // called.
        String cert = loadPemFromAssetFile(mUniSDKInstance.getContext(), "com.cg.driver.exam.qnt.cert.pem");
        MdidSdkHelper.InitCert(mUniSDKInstance.getContext(), cert);
        MdidSdkHelper.setGlobalTimeout(5000L);
        // InitSdk returns a status code at once; the listener may run later, and when it does it
        // sets oaid and answers with a JSON string such as {"oaid":"..."}.
        int result = MdidSdkHelper.InitSdk(mUniSDKInstance.getContext(), true, (IdSupplier idSupplier) -> {
            Log.e(TAG, "getOAID--" + idSupplier.getOAID());
            oaid = idSupplier.getOAID();
            Map map = new HashMap<String, String>();
            map.put("oaid", oaid);
            callback.invoke(JSON.toJSONString(map));
        });
        // 1008610 / 1008614: the SDK will deliver the OAID through the listener
        if (result != 1008610 && result != 1008614) {
            Log.d("AOID NOT Ok", String.valueOf(result));
            // 需要确定拿到唯一标识，读取deviceId，有些手机读取失败，自己生成
            String deviceId = DeviceUtils.getAndroidId(mUniSDKInstance.getContext());
            if (deviceId.isEmpty()) {
                oaid = UUID.randomUUID().toString();
            } else {
                oaid = deviceId;
            }
            Map map = new HashMap<String, String>();
            map.put("oaid", oaid);
            callback.invoke(JSON.toJSONString(map));
        }
    }

    /**
     * 获取手机设备信息
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "getAndroidDeviceInfo--" + options);
        // The device map gets both deviceId and oaid set to the static oaid, so the two keys
        // always carry the same value.
        Map info = DeviceUtils.getAndroidDeviceInfo(mUniSDKInstance.getContext());
        info.put("deviceId", oaid);
        info.put("oaid", oaid);
        callback.invoke(JSON.toJSONString(info));
    }

    /**
     * 安装应用
     */
    @UniJSMethod(uiThread = false)
    public void startInstall(JSONObject options, UniJSCallback callback) {
        Log.e(TAG, "startInstall--" + options);
        // The path option is required; if no file exists there the method returns without invoking
        // the callback, so the JS caller gets no reply.
        String filepath = options.getString("path");
        File file = new File(filepath);
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider"; FileProvider throws
        // IllegalArgumentException if no provider with that authority is declared or the file lies
        // outside its configured paths.
        Uri data = FileProvider.getUriForFile(mUniSDKInstance.getContext(), mUniSDKInstance.getContext().getPackageName() + ".fileprovider", file);
        // NEW_TASK is set because the start happens from a context that may not be an Activity;
        // the read grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        mUniSDKInstance.getContext().startActivity(intent);
        callback.invoke("");
    }

    @UniJSMethod(uiThread = true)
    public void toMarket() {
        Context ctx = mUniSDKInstance.getContext();
        try {
            Uri uri = Uri.parse("market://details?id=" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(ctx, "您的手机没有安装应用商店", Toast.LENGTH_SHORT).show();
        }
    }

    //assets文件中读取Pem证书文件
    public String loadPemFromAssetFile(Context ctx, String assetsName) {
        StringBuilder out = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open(assetsName)));
            String line;
            while ((line = in.readLine()) != null) {
                out.append(line);
                out.append('\n');
            }
            return out.toString();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }
        return "";
    }

    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
    }

    @UniJSMethod(uiThread = true)
    public void gotoWebViewPage(JSONObject options, UniJSCallback callback) {
        // The callback is stored before the guard, so even a call that returns early replaces the
        // previously stored callback.
        this.callback = callback;
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        String webUrl = null;
        String title = null;

        // With null options both extras stay null and WebViewActivity receives null webUrl and
        // title.
        if (options != null) {
            webUrl = options.getString("webUrl");
        }

        if (options != null) {
            title = options.getString("title");
        }

        Log.e(TAG, "gotoWebViewPage" + " - webUrl: " + webUrl + ", title: " + title);

        // The result of this activity comes back through onActivityResult under WEB_ACTIVITY_CODE.
        Intent intent = new Intent(mUniSDKInstance.getContext(), WebViewActivity.class);
        intent.putExtra("webUrl", webUrl);
        intent.putExtra("title", title);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, WEB_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The REQUEST_CODE branch only logs the "respond" extra; the WEB_ACTIVITY_CODE branch
        // passes the "title" extra to the stored callback; every other code is handed to the
        // superclass.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            String result = data.getStringExtra("respond");
            Log.e("TestModule", "原生页面返回----" + result);
        } else if (requestCode == WEB_ACTIVITY_CODE) {
            String title = data.getStringExtra("title");
            Log.e("TestModule", "原生页面返回 title----" + title);
            this.callback.invoke(title);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
