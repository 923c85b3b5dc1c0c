/*
 * Drives NativeModule through the test Host: each test sends "NativeModule.method json" with
 * host.call, taps views on whichever page ends up on top, and checks the JSON the module answered,
 * the texts it drew, and its toasts and dialogs. Pay answers share one shape: event_id, action,
 * and the chosen plan under data. Action 1 marks a pay or unlock tap and -1 a close or cancel.
 * Products sent with sendProducts are stored and reused by pages opened with empty data.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import host.HostTest;
import io.dcloud.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import uni.dcloud.io.uniplugin_module.R;

public class NativeModuleTest extends HostTest {
    /**
     * Three plans, left without the closing brace so a caller can add fields such as vipInfo
     * before closing the object. On screen oldPrice is divided by 100, so 19900 shows as 199.
     */
    private static final String ITEMS = "{\"data\":["
            + "{\"title\":\"终身VIP\",\"price\":98,\"oldPrice\":19900,\"vipDayCount\":1,\"vipDayUnit\":\"2\"},"
            + "{\"title\":\"月卡VIP\",\"price\":30,\"oldPrice\":6000,\"vipDayCount\":1,\"vipDayUnit\":\"1\"},"
            + "{\"title\":\"3天VIP\",\"price\":100,\"oldPrice\":12050,\"vipDayCount\":3,\"vipDayUnit\":\"2\"}]";

    /**
     * Checks the three fields a pay answer carries: event_id, action, and data.title of the plan
     * it refers to.
     */
    private void assertAnswer(String call, String eventId, int action, String title) {
        JSONObject answer = answer(call);
        assertEquals(eventId, answer.getString("event_id"));
        assertEquals(action, answer.getIntValue("action"));
        assertEquals(title, answer.getJSONObject("data").getString("title"));
    }

    /**
     * Returns the latest dialog's message while it is showing and null once it is dismissed, so
     * assertNull means the ordering spinner was closed.
     */
    private static String progressText() {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void vipPageDrawsThePlansAndPaysForTheTappedOne() throws Exception {
        host.call("NativeModule.showVip " + ITEMS + "}");
        assertTrue(host.top() instanceof VipActivity);
        assertEquals("98元/终身", text(R.id.tvDescribe0));
        assertEquals("原价199", text(R.id.tvOldPrice0));
        assertEquals("终身VIP  ¥98", text(R.id.tvPrice));
        assertEquals("距离活动结束1天 22:07", text(R.id.tvDay) + " " + text(R.id.tvHour) + ":" + text(R.id.tvMinute));
        int second = Integer.parseInt(text(R.id.tvSecond));
        // Idling the main looper for one second moves the seconds field down by one, showing that
        // the countdown ticks on the main thread's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(second - 1, Integer.parseInt(text(R.id.tvSecond)));

        // Choosing plan 1 rewrites the price line and hides the discount badge. Paying then
        // answers common_pay_page with that plan and shows the ordering spinner.
        tap(R.id.rlItem1);
        assertEquals("月卡VIP  ¥30", text(R.id.tvPrice));
        assertEquals(View.GONE, view(R.id.ivDiscounts).getVisibility());
        tap(R.id.llPay);
        assertAnswer("NativeModule.showVip", "common_pay_page", 1, "月卡VIP");
        assertEquals("下单中。。。", progressText());
    }

    @Test
    public void vipCloseGoesThroughWelfareAndRedPacketDialogsBeforeFinishing() throws Exception {
        host.call("NativeModule.showVip " + ITEMS + "}");
        Activity vip = host.top();
        // The back key returns true, so the page handles it itself rather than passing it on.
        assertTrue(vip.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        tap(R.id.rlItem2);
        tap(R.id.ivClose);
        // Plan 2 is selected, yet the welfare dialog's pay button answers with plan 0, the
        // lifetime plan.
        tapInDialog("vipWelfareDialog", R.id.welfare_dialog_pay);
        assertAnswer("NativeModule.showVip", "limited_lifetime_pay_dialog", 1, "终身VIP");
        // Closing the welfare dialog opens a red packet dialog that cannot be cancelled. Closing
        // that one answers -1 and finishes the page with result 0, the value of RESULT_CANCELED.
        tapInDialog("vipWelfareDialog", R.id.welfare_dialog_close);
        assertFalse(dialog("vipRedPacketDialog").isCancelable());
        tapInDialog("vipRedPacketDialog", R.id.red_dialog_close);
        assertTrue(vip.isDestroyed());
        assertEquals("red_packet_retention_dialog", answer("NativeModule.showVip").getString("event_id"));
        assertEquals(-1, answer("NativeModule.showVip").getIntValue("action"));
        assertTrue(host.log.contains("finish io.dcloud.uniplugin.VipActivity result 0"));
    }

    @Test
    public void perDayPriceCountsAMonthUnitAsThirtyDays() throws Exception {
        host.call("NativeModule.showVip " + ITEMS + "}");
        // Plan 1 is one unit of "1", counted as 30 days, so 30 / 30 gives 1.0 per day. Plan 2 is
        // three units of "2", days, so 100 / 3 gives 33.33.
        assertEquals("1.0元/天", text(R.id.tvDescribe1));
        assertEquals("/1个月", text(R.id.tvUnit1));
        assertEquals("33.33元/天", text(R.id.tvDescribe2));
        assertEquals("/3天", text(R.id.tvUnit2));
        // 12050 / 100 shows as 120, so the fraction is dropped.
        assertEquals("原价120", text(R.id.tvOldPrice2));
    }

    @Test
    public void payIsRefusedOnlyWhileTheChosenPlanIsUnexpired() throws Exception {
        // vipInfo gives end dates for plans 1 and 2 only. Plan 1 then shows its end date in place
        // of its price, and paying for it is refused with a toast and no answer.
        host.call("NativeModule.showVip " + ITEMS + ",\"vipInfo\":{\"vipEndAt1\":\"2027-01-01\",\"vipEndAt2\":\"2027-02-01\"}}");
        tap(R.id.rlItem1);
        assertEquals("2027-01-01到期", text(R.id.tvPrice));
        tap(R.id.llPay);
        assertEquals("vip还未到期，请到期后再购买！！！", ShadowToast.getTextOfLatestToast());
        assertNull(answerText("NativeModule.showVip"));
        // plans 2 to 4 are held only when all three end dates are given
        tap(R.id.rlItem2);
        assertEquals("3天VIP  ¥100", text(R.id.tvPrice));
        tap(R.id.llPay);
        assertAnswer("NativeModule.showVip", "common_pay_page", 1, "3天VIP");
    }

    @Test
    public void guidePageStepsThroughImagesThenPaysAndRetains() throws Exception {
        host.call("NativeModule.showGuide " + ITEMS + "}");
        Activity guide = host.top();
        int[] images = {R.mipmap.icon_guide_2, R.mipmap.icon_guide_3, R.mipmap.icon_guide_4};
        // Each of the first three Next taps swaps in the next guide image. After the third, the
        // lifetime price and the agreement row show.
        for (int image : images) {
            tap(R.id.tvNext);
            assertEquals(image, shadowOf(view(R.id.ivGuide).getBackground()).getCreatedFromResId());
        }
        assertEquals("98元/全科永久VIP", text(R.id.tvPrice));
        assertEquals(View.VISIBLE, view(R.id.llProtocol).getVisibility());
        // A fourth Next pays for plan 0 under event LastGuide_Click.
        tap(R.id.tvNext);
        assertAnswer("NativeModule.showGuide", "LastGuide_Click", 1, "终身VIP");
        assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // Close opens a guideDialog that cannot be cancelled. Its pay button answers
        // new_user_pay_retention with 1, and its close button answers -1 and destroys the page.
        tap(R.id.ivClose);
        assertFalse(dialog("guideDialog").isCancelable());
        tapInDialog("guideDialog", R.id.guide_dialog_pay);
        assertAnswer("NativeModule.showGuide", "new_user_pay_retention", 1, "终身VIP");
        tapInDialog("guideDialog", R.id.guide_dialog_close);
        assertAnswer("NativeModule.showGuide", "new_user_pay_retention", -1, "终身VIP");
        assertTrue(guide.isDestroyed());
    }

    @Test
    public void guidePageWithoutItemsClosesInsteadOfPaying() throws Exception {
        host.call("NativeModule.showGuide {\"data\":[]}");
        Activity guide = host.top();
        // With empty data the fourth Next finishes the page and answers nothing, since there is no
        // plan to pay for.
        for (int i = 0; i < 4; i++) tap(R.id.tvNext);
        assertTrue(guide.isDestroyed());
        assertNull(answerText("NativeModule.showGuide"));
    }

    @Test
    public void unlockSkillPagePaysAndRetainsFromItsBackArrow() throws Exception {
        host.call("NativeModule.showUnLockSkill " + ITEMS + "}");
        Activity page = host.top();
        assertEquals("98元/全科永久VIP", text(R.id.tvPrice));
        tap(R.id.ivPay);
        assertAnswer("NativeModule.showUnLockSkill", "unlock_answer_pay_page", 1, "终身VIP");
        // The back arrow reuses guideDialog, but its answers carry the unlock page's own retention
        // event.
        tap(R.id.ivBack);
        tapInDialog("guideDialog", R.id.guide_dialog_pay);
        assertAnswer("NativeModule.showUnLockSkill", "unlock_answer_pay_retention", 1, "终身VIP");
        tapInDialog("guideDialog", R.id.guide_dialog_close);
        assertAnswer("NativeModule.showUnLockSkill", "unlock_answer_pay_retention", -1, "终身VIP");
        assertTrue(page.isDestroyed());
    }

    /**
     * Shared by the two unlock pages, and the call string both opens the page and keys the log
     * lookup. Unlock answers 1 and leaves the page open; cancel answers -1 with plan 0 and
     * destroys the page.
     */
    private void unlockThenCancel(String call, Class<? extends Activity> pageClass) throws Exception {
        host.call(call + " " + ITEMS + "}");
        Activity page = host.top();
        assertTrue(pageClass.isInstance(page));
        assertEquals("98元/全科永久VIP", text(R.id.tvPrice));
        tap(R.id.tvUnlock);
        assertEquals(1, answer(call).getIntValue("action"));
        assertFalse(page.isFinishing());
        tap(R.id.tvCancel);
        assertEquals(-1, answer(call).getIntValue("action"));
        assertEquals("终身VIP", answer(call).getJSONObject("data").getString("title"));
        assertTrue(page.isDestroyed());
    }

    @Test
    public void errorTechniquePageUnlocksOrCancels() throws Exception {
        unlockThenCancel("NativeModule.showErrorTechnique", ErrorTechniqueActivity.class);
    }

    @Test
    public void wrongAnswerPageUnlocksOrCancels() throws Exception {
        unlockThenCancel("NativeModule.showWrongAnswer", WrongAnswerActivity.class);
    }

    @Test
    public void bindPageAnswersNullOnBindAndNothingOnClose() throws Exception {
        // Closing the bind page answers nothing. Binding answers null through the keep-alive
        // callback and leaves the host page on top.
        host.call("NativeModule.showBindDialog");
        Activity bind = host.top();
        assertTrue(bind instanceof WxLoginActivity);
        tap(R.id.ivClose);
        assertTrue(bind.isDestroyed());
        assertNull(answerText("NativeModule.showBindDialog"));

        host.call("NativeModule.showBindDialog");
        tap(R.id.llBind);
        assertTrue(host.log.contains("NativeModule.showBindDialog -> (keep-alive) null"));
        assertTrue(host.top() == host.page);
    }

    @Test
    public void productsAreSavedAndPushedToTheOpenPage() throws Exception {
        // Opened with empty data, the page keeps its plan titles blank until sendProducts fills
        // them. sendProducts also closes any spinner and saves the whole JSON under key products
        // in the products preferences file.
        host.call("NativeModule.showVip {\"data\":[]}");
        Activity vip = host.top();
        assertEquals("", text(R.id.tvTitle0));
        host.call("NativeModule.sendProducts " + ITEMS + "}");
        assertEquals("终身VIP", text(R.id.tvTitle0));
        assertNull(progressText());
        String saved = host.page.getSharedPreferences("products", Context.MODE_PRIVATE).getString("products", "");
        assertEquals("月卡VIP", JSONObject.parseObject(saved).getJSONArray("data").getJSONObject(1).getString("title"));
        assertFalse(vip.isFinishing());
    }

    @Test
    public void aPageOpenedWithoutDataUsesTheSavedProducts() throws Exception {
        host.call("NativeModule.sendProducts " + ITEMS + "}");
        // The page is opened with empty data, so it falls back on the products saved just before,
        // and plan 0 is still drawn and paid for.
        host.call("NativeModule.showUnLockSkill {\"data\":[]}");
        assertEquals("98元/全科永久VIP", text(R.id.tvPrice));
        tap(R.id.ivPay);
        assertAnswer("NativeModule.showUnLockSkill", "unlock_answer_pay_page", 1, "终身VIP");
    }

    @Test
    public void paySuccessClosesTheTopPageAndOpensTheBindPage() throws Exception {
        host.call("NativeModule.showVip " + ITEMS + "}");
        Activity vip = host.top();
        tap(R.id.llPay);
        // Code 1 with showBindDialog true closes the page on top, opens the bind page and
        // dismisses the spinner.
        host.call("NativeModule.payResult {\"code\":1,\"showBindDialog\":true}");
        assertTrue(vip.isDestroyed());
        assertTrue(host.top() instanceof WxLoginActivity);
        assertNull(progressText());
    }

    @Test
    public void payFailureToastsItsMessageAndKeepsThePage() throws Exception {
        host.call("NativeModule.showVip " + ITEMS + "}");
        tap(R.id.llPay);
        // Code 0 with no msg toasts a default message, while code -2 toasts its own msg. In both
        // cases the VIP page stays open.
        host.call("NativeModule.payResult {\"code\":0}");
        assertEquals("支付异常，稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(progressText());
        host.call("NativeModule.payResult {\"code\":-2,\"msg\":\"支付取消\"}");
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof VipActivity);
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void agreementLinkOpensTheVipServicePage() throws Exception {
        host.call("NativeModule.showGuide " + ITEMS + "}");
        // The agreement link opens a WebViewActivity that loads AppConfig.vip_service.
        tap(R.id.tvProtocol);
        assertEquals("com.welverio.plugin.WebViewActivity", host.top().getClass().getName());
        assertEquals(AppConfig.vip_service, shadowOf((WebView) view(com.welverio.plugin.R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void permissionPromptsExplainThenCloseOnTheResult() throws Exception {
        // Each permission call first shows an explanation dialog, then requests its permissions
        // under its own request code: 2 for camera and 3 for the two storage permissions. The host
        // logs the request as denied, and the explanation is dismissed once that result arrives.
        host.call("NativeModule.authCamera");
        AlertDialog camera = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相机权限使用说明", shadowOf(camera).getTitle().toString());
        assertTrue(host.log.contains("permission request 2 [android.permission.CAMERA] denied"));
        assertFalse(camera.isShowing());

        host.call("NativeModule.authStorage");
        assertEquals("存储权限使用说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(host.log.contains("permission request 3 [android.permission.READ_EXTERNAL_STORAGE, android.permission.WRITE_EXTERNAL_STORAGE] denied"));
    }

    @Test
    public void appChannelComesFromTheManifest() throws Exception {
        // The answer's app_channel is expected to be official.
        host.call("NativeModule.getAppChannel");
        assertEquals("official", answer("NativeModule.getAppChannel").getString("app_channel"));
    }
}
