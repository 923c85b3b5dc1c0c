/*
 * Checks the web pop-up of WebViewDialogModule: it loads the given address, injects app data once
 * the page finishes, passes the H5 page's messages on as global events and keep-alive answers, and
 * closes on request. The H5 side is played by calling the page's JavaScript interface through
 * reflection, then settling the host.
 */
package com.welverio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import host.HostTest;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;

public class WebViewDialogModuleTest extends HostTest {
    /**
     * The address carries planId=12, which comes back in each H5Event.
     */
    private static final String SHOW = "WebViewDialogModule.showWebViewDialog {\"url\":\"https://h5.example/popup?planId=12&from=app\"}";

    private WebView webView() {
        return dialog("WebViewDialog").getDialog().findViewById(R.id.web_view);
    }

    private ShadowWebView shownWebView() {
        return shadowOf(webView());
    }

    /** What the H5 page does: window.h5PopupChannel.name(message...). */
    private void h5Calls(String name, String... message) throws Exception {
        Object channel = shownWebView().getJavascriptInterface("h5PopupChannel");
        // One String parameter per message picks the matching method by its argument count.
        Class<?>[] types = new Class<?>[message.length];
        Arrays.fill(types, String.class);
        Method method = channel.getClass().getMethod(name, types);
        // setAccessible lets the interface's methods be invoked even when its class is not public.
        method.setAccessible(true);
        method.invoke(channel, (Object[]) message);
        // Settling lets the work the H5 call posted run before the test checks the log.
        host.settle();
    }

    @Test
    public void popUpLoadsTheUrlInjectsAppDataAndTalksBothWays() throws Exception {
        host.call(SHOW);
        assertTrue(dialog("WebViewDialog").getDialog().isShowing());
        assertEquals("https://h5.example/popup?planId=12&from=app", shownWebView().getLastLoadedUrl());
        // onPageFinished is called by hand, because the shadow WebView loads nothing and never
        // calls it itself.
        shownWebView().getWebViewClient().onPageFinished(webView(), shownWebView().getLastLoadedUrl());
        assertTrue(shownWebView().getLastEvaluatedJavascript().startsWith("window.appData = { app_package: 'com.cg.driver.exam.qnt'"));

        h5Calls("postMessage", "chosen");
        assertTrue(host.log.contains("event H5Event {\"data\":\"chosen\",\"planId\":\"12\"}"));
        h5Calls("sendToUniApp", "paid");
        // A keep-alive answer leaves the original callback usable for later messages.
        assertTrue(host.log.contains("WebViewDialogModule.showWebViewDialog -> (keep-alive) {\"code\":\"success\",\"data\":\"paid\",\"type\":\"message\"}"));
        DialogFragment shown = dialog("WebViewDialog");
        h5Calls("close");
        assertNull(shown.getDialog());
    }

    @Test
    public void theUrlIsRequiredAndGivesThePlanId() throws Exception {
        host.call("WebViewDialogModule.showWebViewDialog {}");
        assertEquals("URL is required", answer("WebViewDialogModule.showWebViewDialog").getString("message"));
        assertEquals("error", answer("WebViewDialogModule.showWebViewDialog").getString("code"));
        WebViewDialogModule module = (WebViewDialogModule) host.modules.get("WebViewDialogModule");
        // Only a parameter named exactly planId counts, and its value ends at & or #, so
        // "...planId=345#top" gives "345"; without it the result is "".
        assertEquals("", module.getPlanId("https://h5.example/popup?plan=12"));
        assertEquals("345", module.getPlanId("https://h5.example/popup?a=1&planId=345#top"));
    }

    @Test
    public void dismissClosesThePopUpAndLeavesAPlainActivityPageAlone() throws Exception {
        host.call(SHOW);
        DialogFragment shown = dialog("WebViewDialog");
        host.call("WebViewDialogModule.dismissWebViewDialog");
        assertNull(shown.getDialog());
        assertFalse(shown.isAdded());

        WebViewDialogModule module = new WebViewDialogModule();
        // A plain Activity page has no fragment manager to search, and dismissing there must
        // simply not throw.
        module.setUniSDKInstance(new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get()));
        module.dismissWebViewDialog();
    }

    @Test
    public void callJavaScriptRunsInTheShownPopUpOnly() throws Exception {
        // Calling before any pop-up is shown must do nothing and must not throw.
        host.call("WebViewDialogModule.callJavaScript {\"methodName\":\"onVip\",\"params\":\"{}\"}");
        host.call(SHOW);
        host.call("WebViewDialogModule.callJavaScript {\"methodName\":\"onVip\",\"params\":\"{\\\"vip\\\":true}\"}");
        // The params string is placed unchanged inside the call: "javascript:" plus the name plus
        // the params in parentheses.
        assertEquals("javascript:onVip({\"vip\":true})", shownWebView().getLastEvaluatedJavascript());
    }
}
