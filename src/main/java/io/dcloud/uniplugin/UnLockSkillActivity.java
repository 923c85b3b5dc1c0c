/*
 * Unlock-answer purchase page for wrongly answered questions. It shows the first item's price and
 * reports a purchase when the pay image is tapped. The back arrow opens the retention GuideDialog
 * instead of leaving. The dialog's pay and close clicks come back through this onClick, because
 * the dialog uses this activity as its listener. Close reports action -1 and then finishes. Each
 * event sends an event_id, an action and the first product to the script through
 * BaseActivity.jsCallback.
 */
package io.dcloud.uniplugin;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.dialog.GuideDialog;
import io.dcloud.util.Utils;
import io.dcloud.util.statusbarutils.StatusBarUtil;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 做错题解锁秘籍
 */
public class UnLockSkillActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPrice;

    /**
     * Reads the first item directly, so vipItems must hold at least one entry whenever a button is
     * tapped.
     */
    private void jsCallback(String eventId, int action) {
        JSONObject obj = new JSONObject();
        obj.put("event_id", eventId);
        obj.put("action", action);
        obj.put("data", vipItems.get(0));
        jsCallback(obj);
    }

    private void showGuideDialog() {
        GuideDialog guideDialog = new GuideDialog();
        guideDialog.setPrice(((JSONObject) vipItems.get(0)).getString("price"));
        guideDialog.setClickListener(UnLockSkillActivity.this);
        guideDialog.setCancelable(false);
        guideDialog.show(getSupportFragmentManager(), "guideDialog");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivBack) {
            showGuideDialog();
        } else if (id == R.id.tvProtocol) {
            Utils.goServerVip(UnLockSkillActivity.this);
        } else if (id == R.id.ivPay) {
            jsCallback("unlock_answer_pay_page", 1);
        } else if (id == R.id.guide_dialog_pay) {
            // Pay from the retention dialog is reported under its own event_id so the script can
            // tell it apart from the page's pay button.
            jsCallback("unlock_answer_pay_retention", 1);
        } else if (id == R.id.guide_dialog_close) {
            // The callback is sent before finish; because finish only schedules the close, both
            // run either way.
            jsCallback("unlock_answer_pay_retention", -1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.setLightStatusBar(this, true, true);
        setContentView(R.layout.activity_unlock_skill);
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.ivPay).setOnClickListener(this);
        findViewById(R.id.tvProtocol).setOnClickListener(this);
        tvPrice = findViewById(R.id.tvPrice);
        // With a price of 9.9 the label reads 9.9元/全科永久VIP.
        String price = ((JSONObject) vipItems.get(0)).getString("price") + "元/全科永久VIP";
        tvPrice.setText(price);
    }
}
