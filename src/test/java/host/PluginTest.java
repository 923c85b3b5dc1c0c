/*
 * Checks the plug-in's parts that lie outside its module calls: the host registers exactly the
 * expected modules, each keyed by its class's simple name, and two activities work on their own.
 * The WeChat callback page must be exported in the manifest and stay open after launch. The red
 * packet guide page is built directly rather than through the host, and it steps through its
 * images before its close button appears.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.cg.driver.exam.qnt.wxapi.WXEntryActivity;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.RedPacketActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

import uni.dcloud.io.uniplugin_module.R;

public class PluginTest extends HostTest {

    @Test
    public void everyRegisteredModuleIsAUniModuleNamedByItsClass() {
        // The order is checked as well, so the host's module map must list the names in exactly
        // this order.
        assertEquals(Arrays.asList("NativeModule", "TestModule", "TtsModule", "WebViewDialogModule"),
                Arrays.asList(host.modules.keySet().toArray()));
        for (Map.Entry<String, UniModule> entry : host.modules.entrySet()) {
            assertEquals(entry.getKey(), entry.getValue().getClass().getSimpleName());
        }
    }

    @Test
    public void weChatCallbackPageOpensFromItsExportedManifestEntry() throws Exception {
        ComponentName entry = new ComponentName(host.page, "com.cg.driver.exam.qnt.wxapi.WXEntryActivity");
        assertTrue(host.page.getPackageManager().getActivityInfo(entry, PackageManager.GET_META_DATA).exported);
        // setup() takes the page through create, start and resume, so a page that finished itself
        // during launch would fail the last check.
        WXEntryActivity page = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(entry)).setup().get();
        assertTrue(page instanceof AbsWXCallbackActivity);
        assertTrue(!page.isFinishing());
    }

    @Test
    public void redPacketGuideStepsThroughItsImagesThenCloses() {
        ActivityController<RedPacketActivity> controller = Robolectric.buildActivity(RedPacketActivity.class).setup();
        RedPacketActivity page = controller.get();
        View close = page.findViewById(R.id.ivClose);
        int[] images = {R.mipmap.icon_guide_2, R.mipmap.icon_guide_3, R.mipmap.icon_guide_4};
        for (int image : images) {
            // Close stays hidden until Next has been tapped three times, and each tap shows the
            // next guide image.
            assertEquals(View.GONE, close.getVisibility());
            page.findViewById(R.id.tvNext).performClick();
            assertEquals(image, shadowOf(page.findViewById(R.id.ivGuide).getBackground()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(page.isFinishing());
        // The page was built outside the host, so the test tears it down itself.
        controller.pause().stop().destroy();
    }
}
