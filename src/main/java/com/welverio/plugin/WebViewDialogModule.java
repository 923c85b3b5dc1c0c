/*
 * Exposes the web dialog to a uni-app page as three JS-callable methods that run on the UI thread.
 * showWebViewDialog checks that the host context is an Activity, requires a URL, creates a
 * WebViewDialog and shows it through the support fragment manager. Page messages go out as the
 * global H5Event event tagged with the planId parsed from the URL, while sendToUniApp data goes
 * back through the show callback. callJavaScript targets only the dialog created last, whereas
 * dismissWebViewDialog searches the fragment manager. Failures are reported to the callback as a
 * map with code "error" and a message.
 */
package com.welverio.plugin;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewDialogModule extends UniModule {
    private static final String TAG = "WebViewDialogModule";
    /**
     * Overwritten on every show, so callJavaScript always addresses the dialog created last, even
     * if an earlier one is still open.
     */
    private WebViewDialog currentDialog;
    private String lastDialogId;
    private final Map<String, WebViewDialog> dialogMap = new HashMap<>();

    /**
     * 显示WebView弹窗
     * @param options 参数包含：
     *   - url: H5页面URL (必填)
     *   - widthRatio: 宽度比例 (可选)
     *   - heightRatio: 高度比例 (可选)
     * @param callback 回调函数，用于接收H5页面传来的数据
     */
    @UniJSMethod(uiThread = true)
    public void showWebViewDialog(JSONObject options, UniJSCallback callback) {
        // Reports the failure through the callback instead of throwing; a null callback means the
        // caller gets no signal, only the log line.
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            Log.e(TAG, "Context is not Activity");
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", "error");
                result.put("message", "Context is not Activity");
                callback.invoke(result);
            }
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();

        try {
            String url = null;
            // Defaults for when no options object is passed.
            float widthRatio = 0.9f;
            float heightRatio = 0.8f;

            if (options != null) {
                url = options.getString("url");
                widthRatio = options.getFloatValue("widthRatio");
                heightRatio = options.getFloatValue("heightRatio");
            }

            if (url == null || url.isEmpty()) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", "error");
                    result.put("message", "URL is required");
                    callback.invoke(result);
                }
                return;
            }

            Log.d(TAG, "Received message from H5 url : " + url);

            // Read once here, so every message from this dialog carries the same planId, or ""
            // when the URL has none.
            String planId = getPlanId(url);

            Log.d(TAG, "Received message from H5 planId : " + planId);



            // 创建WebView弹窗
            currentDialog = WebViewDialog.newInstance(url, widthRatio, heightRatio);

            // 设置监听器，接收H5页面传来的消息
            currentDialog.setOnWebViewListener(new WebViewDialog.OnWebViewListener() {
                @Override
                public void onMessage(String data) {
                    Log.d(TAG, "Received message from H5: " + data);

                    Map<String, Object> hashMap = new HashMap<>();
                    hashMap.put("planId", planId);
                    hashMap.put("data", data);
                    Log.d(TAG, "Received message from H5 hashMap: " + hashMap);

                    // Goes out as a global event rather than through the callback, so any listener
                    // for H5Event receives it, not just the caller of this method.
                    mUniSDKInstance.fireGlobalEventCallback("H5Event", hashMap);
                }

                @Override
                public void onSendToUniApp(String data) {
                    Log.d(TAG, "Send to UniApp: " + data);

                    // 通过回调将数据发送到 UniApp
                    if (callback != null) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("code", "success");
                            result.put("type", "message");
                            result.put("data", data);
                            // invokeAndKeepAlive keeps the callback usable, so the page can send
                            // many messages over one show call; the one-shot invoke is used only
                            // for errors.
                            callback.invokeAndKeepAlive(result);
                        } catch (Exception e) {
                            Log.e(TAG, "Error sending message to UniApp", e);
                        }
                    }
                }
            });

            // 显示Dialog
            if (activity instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                currentDialog.show(fragmentActivity.getSupportFragmentManager(), "WebViewDialog");
            } else {
                Log.e(TAG, "Activity is not FragmentActivity");
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("code", "error");
                    result.put("message", "Activity is not FragmentActivity");
                    callback.invoke(result);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error showing WebView dialog", e);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("code", "error");
                result.put("message", e.getMessage());
                callback.invoke(result);
            }
        }
    }

    /**
     * 隐藏WebView弹窗
     */
    @UniJSMethod(uiThread = true)
    public void dismissWebViewDialog() {
        // A plain Activity never shows the dialog, as showWebViewDialog answers.
        if (!(mUniSDKInstance.getContext() instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fragmentManager=((FragmentActivity) mUniSDKInstance.getContext()).getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // Walking from the end dismisses the most recently added WebViewDialog, and the break
        // stops after one, so stacked dialogs need one call each.
        for (int i = fragmentList.size() - 1; i >= 0; i--){
            Fragment fragment = fragmentList.get(i);
            if (fragment instanceof WebViewDialog){
                ((DialogFragment) fragment).dismiss();
                break;
            }
        }

    }

    /**
     * 调用H5页面的JavaScript方法
     * @param options 包含：
     *   - methodName: JavaScript方法名 (必填)
     *   - params: JSON字符串参数 (可选)
     */
    @UniJSMethod(uiThread = true)
    public void callJavaScript(JSONObject options) {
        // Each check covers a different stage: never created, not yet or no longer added, no
        // dialog built yet, or the dialog hidden.
        if (currentDialog == null || !currentDialog.isAdded() || currentDialog.getDialog() == null || !currentDialog.getDialog().isShowing()) {
            Log.w(TAG, "Dialog is not showing");
            return;
        }

        try {
            String methodName = null;
            String params = null;

            if (options != null) {
                methodName = options.getString("methodName");
                // params is passed through as text and becomes the argument list of the JavaScript
                // call.
                params = options.getString("params");
            }

            if (methodName == null || methodName.isEmpty()) {
                Log.e(TAG, "Method name is required");
                return;
            }

            currentDialog.callJavaScript(methodName, params);
            Log.d(TAG, "Call JavaScript: " + methodName + " with params: " + params);

        } catch (Exception e) {
            Log.e(TAG, "Error calling JavaScript", e);
        }
    }

    /**
     * Returns the digits after the first "planId=" in the URL, or "" if there is none; for
     * example, a URL ending in ?planId=123&x=1 gives "123", while planId=abc gives "".
     */
    public String getPlanId(String url) {
        String planId = "";
        // 正则表达式，匹配 URL 中的 planId
        String regex = "planId=(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            planId = matcher.group(1);
        }
        return planId;
    }
}
