/*
 * Shows an H5 page inside a transparent full-screen dialog fragment and relays messages between
 * the page and native code. newInstance stores the URL and size ratios as fragment arguments, and
 * onCreateView then inflates the layout, configures the WebView and loads the URL. After each page
 * finishes, injectJavaScript puts an appData object on window and fires an event. The page calls
 * back through the h5PopupChannel object, whose methods hop to the UI thread before notifying the
 * listener or dismissing. Native code calls into the page with callJavaScript, which does nothing
 * once the view is destroyed.
 */
package com.welverio.plugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * WebView弹窗Fragment
 * 支持加载H5页面，支持与H5页面双向通信
 */
public class WebViewDialog extends DialogFragment {
    private static final String TAG = "WebViewDialog";
    private static final String ARG_URL = "url";
    private static final String ARG_WIDTH = "width";
    private static final String ARG_HEIGHT = "height";

    /**
     * Created in onCreateView and nulled in onDestroyView; callJavaScript relies on that null to
     * skip calls made while no view exists.
     */
    private WebView webView;
    /**
     * Set by the host before or after showing; every use is null-checked, so messages that arrive
     * with no listener are dropped.
     */
    private OnWebViewListener listener;
    private Context context;

    /**
     * WebView监听器接口，用于接收H5页面传来的消息
     */
    public interface OnWebViewListener {
        void onMessage(String data);
        void onSendToUniApp(String data);
    }

    /**
     * 创建Fragment实例（全屏）
     */
    public static WebViewDialog newInstance(String url) {
        // Delegates with both ratios at 1.0.
        return newInstance(url, 1.0f, 1.0f);
    }

    /**
     * 创建Fragment实例
     * @param url H5页面URL
     * @param widthRatio 宽度比例
     * @param heightRatio 高度比例
     */
    public static WebViewDialog newInstance(String url, float widthRatio, float heightRatio) {
        // Values travel in the arguments Bundle rather than fields, so the fragment manager can
        // restore them when it recreates the fragment.
        WebViewDialog fragment = new WebViewDialog();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putFloat(ARG_WIDTH, widthRatio);
        args.putFloat(ARG_HEIGHT, heightRatio);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置Dialog样式为全屏
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // 去掉标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webview, container, false);
        // initViews must run first because setupWebView and loadUrl both dereference webView.
        initViews(view);
        setupWebView();
        loadUrl();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();

            // 全屏显示：宽高设为屏幕尺寸
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;

            Bundle args = getArguments();
            if (args != null) {
                args.getFloat(ARG_WIDTH, 1.0f);
                args.getFloat(ARG_HEIGHT, 1.0f);

                WindowManager wm = requireActivity().getWindowManager();
                Display display = wm.getDefaultDisplay();

                // Display width and height in pixels go straight into the window attributes, so
                // when arguments exist the dialog window covers the whole display.
                int screenWidth = display.getWidth();
                int screenHeight = display.getHeight();

                layoutParams.width = screenWidth;
                layoutParams.height = screenHeight;
            }

            // The attributes are written back whether or not arguments exist, so centered gravity
            // and the transparent background always apply.
            window.setAttributes(layoutParams);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(View view) {
        webView = view.findViewById(R.id.web_view);
    }

    /**
     * 配置WebView
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        // 启用JavaScript
        settings.setJavaScriptEnabled(true);

        // 启用DOM存储
        settings.setDomStorageEnabled(true);

        // 设置支持缩放
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // 设置是否自适应屏幕
        settings.setLoadWithOverviewMode(true);
        // With the wide viewport and overview mode, a page that declares no viewport is scaled out
        // to fit the dialog width.
        settings.setUseWideViewPort(true);

        // 设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 允许文件和内容访问
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // 添加JavaScript接口，供H5调用
        webView.addJavascriptInterface(new JSInterface(), "h5PopupChannel");

        // 设置WebViewClient处理页面加载
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // clearCache(true) also deletes disk cache files, so every page start (including
                // in-page redirects) drops cached resources before loading.
                webView.clearCache(true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished: " + url);

                // 页面加载完成后注入JavaScript，通知H5页面环境已准备好
                injectJavaScript();
            }
        });
    }

    /**
     * 加载URL
     */
    private void loadUrl() {
        // Transparency is set before loading so nothing opaque is drawn while the page is still
        // blank.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString(ARG_URL);
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * 注入JavaScript，通知H5页面环境已准备好
     */
    private void injectJavaScript() {
        // 注入应用包名和设备标识到window对象
        String appData = "window.appData = { app_package: '" + getContext().getPackageName() + "', deviceid: '" + (!TestModule.oaid.isEmpty() ? TestModule.oaid : DeviceUtils.getAndroidId(getContext())) +"' }; if (window.dispatchEvent) {" +
                "    window.dispatchEvent(new CustomEvent('APP_DATA_READY', { detail: window.appData })); }";
        webView.evaluateJavascript(appData, null);
    }

    /**
     * 调用H5页面的JavaScript方法
     * @param methodName JavaScript方法名
     * @param params JSON字符串参数
     */
    public void callJavaScript(String methodName, String params) {
        if (webView != null) {
            // params is inserted as raw script text, so it must be a valid JavaScript expression;
            // for example, methodName show with params {"a":1} gives javascript:show({"a":1}), and
            // null params make a call with no arguments.
            String script = String.format("javascript:%s(%s)", methodName,params != null ? params : "");
            webView.evaluateJavascript(script, result -> {
                Log.d(TAG, "JavaScript result: " + result);
            });
        }
    }

    /**
     * 设置WebView监听器
     */
    public void setOnWebViewListener(OnWebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        // Destroying here instead of in onDestroy ties the WebView to the view lifecycle, so a
        // recreated view builds a fresh one.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * JavaScript接口，供H5页面调用
     */
    private class JSInterface {

        /**
         * 接收H5页面发来的消息
         * H5端调用：window.h5PopupChannel.postMessage(message)
         */
        @JavascriptInterface
        public void postMessage(String message) {
            Log.d(TAG, "Received from H5: " + message);

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // 处理消息
                    if (listener != null) {
                        listener.onMessage(message);
                    }
                });
            }
        }

        /**
         * 关闭Dialog
         */
        @JavascriptInterface
        public void close() {
            if (getActivity() != null) {
                // dismiss must run on the UI thread, which is why the call is posted instead of
                // made directly.
                getActivity().runOnUiThread(() -> dismiss());
            }
        }

        /**
         * 发送消息到 UniApp
         */
        @JavascriptInterface
        public void sendToUniApp(String message) {
            Log.d(TAG, "Send to UniApp: " + message);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (listener != null) {
                        listener.onSendToUniApp(message);
                    }
                });
            }
        }
    }
}
