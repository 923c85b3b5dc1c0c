/*
 * Drives TestModule through the host one call at a time and checks what each call answers, the
 * intents it starts, the toasts it shows and the web page it opens. Each assertion reads the
 * host's log, its started intents or Robolectric shadows once call has settled.
 */
package com.welverio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bytedance.ads.convert.BDConvert;

import host.HostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

public class TestModuleTest extends HostTest {

    private Intent lastStarted() {
        // The newest recorded intent; this throws if the call started nothing.
        return host.started.get(host.started.size() - 1);
    }

    @Test
    public void convertHolderAnswersAndStartsTheSdkWithThePage() throws Exception {
        host.call("TestModule.initConvertHolder {}");
        assertEquals("initConvertHolder", answerText("TestModule.initConvertHolder"));
        // An identity check: the SDK must hold the very page object, not just an equal one.
        assertTrue(BDConvert.INSTANCE.getActivity() == host.page);
    }

    @Test
    public void oaidComesFromTheSdkElseTheAndroidIdElseARandomUuid() throws Exception {
        // The stubbed SDK value is reset in finally, so the next calls fall through to the Android
        // ID and then to a random UUID.
        MdidSdkHelper.setDeviceOaid("sdk-oaid");
        try {
            host.call("TestModule.getOAID {}");
        } finally {
            MdidSdkHelper.setDeviceOaid(null);
        }
        assertEquals("sdk-oaid", answer("TestModule.getOAID").getString("oaid"));
        // The static TestModule.oaid keeps the last value answered, which later calls such as
        // getDeviceInfo reuse.
        assertEquals("sdk-oaid", TestModule.oaid);

        host.call("TestModule.getOAID {}");
        // With no SDK value and no Android ID set, the answer must parse as a UUID, otherwise
        // fromString throws.
        UUID.fromString(answer("TestModule.getOAID").getString("oaid"));

        // Once an Android ID is set, it wins over the random UUID.
        Settings.Secure.putString(host.page.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-7");
        host.call("TestModule.getOAID {}");
        assertEquals("android-id-7", answer("TestModule.getOAID").getString("oaid"));
        assertEquals("android-id-7", TestModule.oaid);
    }

    @Test
    public void deviceInfoAddsTheOaidToTheDeviceFacts() throws Exception {
        // getOAID runs first so TestModule.oaid is filled before the device facts are read.
        host.call("TestModule.getOAID {}");
        host.call("TestModule.getDeviceInfo {}");
        JSONObject info = answer("TestModule.getDeviceInfo");
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(TestModule.oaid, info.getString("deviceId"));
        assertEquals(TestModule.oaid, info.getString("oaid"));
    }

    @Test
    public void installOpensTheApkThroughTheFileProviderOrStaysSilentWithoutAFile() throws Exception {
        File apk = new File(host.page.getCacheDir(), "update.apk");
        // createNewFile returns false for a file that already exists, so the assertion also proves
        // it starts fresh.
        assertTrue(apk.createNewFile());
        host.call("TestModule.startInstall {\"path\":\"" + apk.getPath() + "\"}");
        assertEquals("", answerText("TestModule.startInstall"));
        Intent install = lastStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.cg.driver.exam.qnt.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Clearing the log means the next lookup sees only the second call. A null answer shows
        // that a missing file gets no answer at all.
        host.log.clear();
        host.call("TestModule.startInstall {\"path\":\"" + new File(host.page.getCacheDir(), "missing.apk").getPath() + "\"}");
        assertNull(answerText("TestModule.startInstall"));
    }

    @Test
    public void marketOpensTheStoreOrToastsWhenThereIsNone() throws Exception {
        host.call("TestModule.toMarket");
        assertEquals("market://details?id=com.cg.driver.exam.qnt", lastStarted().getDataString());

        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, which drives the toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.call("TestModule.toMarket");
        assertEquals("您的手机没有安装应用商店", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageShowsTitleAndUrlAndReturnsTheTitle() throws Exception {
        host.call("TestModule.gotoWebViewPage {\"webUrl\":\"https://h5.example/help\",\"title\":\"帮助\"}");
        // The request code 10000 and the sorted extras are as the host prints them.
        assertTrue(host.log.contains("start com.welverio.plugin.WebViewActivity for 10000 {\"title\":\"帮助\",\"webUrl\":\"https://h5.example/help\"}"));
        assertEquals("帮助", text(R.id.tvTitle));
        assertEquals("https://h5.example/help", shadowOf((WebView) view(R.id.web_view)).getLastLoadedUrl());
        // Tapping back finishes the page, and the host's settle then hands its result to the
        // module, which answers with the title.
        tap(R.id.ivBack);
        assertEquals("帮助", answerText("TestModule.gotoWebViewPage"));
    }

    @Test
    public void namedH5PageLoadsTheAddressOfItsSource() {
        // Built directly, outside the host, with only the source extra and no address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.EXTRA_SOURCE, "隐私政策");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // startsWith allows the address to carry more after the page path.
        assertTrue(url, url.startsWith("https://h5.example/jiakaodiandiantong/h5/#/PrivacyPolicy"));
    }
}
