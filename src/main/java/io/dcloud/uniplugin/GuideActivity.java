/*
 * Onboarding pager that steps through guide images and then offers the VIP purchase. goNext counts
 * taps on the next button. The first three taps switch to images 2, 3 and 4; the third also shows
 * the close button and, when items exist, the price and protocol. Every later tap reports
 * LastGuide_Click with action 1. Closing opens the retention GuideDialog, whose pay and close
 * buttons route back through this activity's onClick. The back key is swallowed, so the page can
 * only be left through these buttons.
 */
package io.dcloud.uniplugin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.dialog.GuideDialog;
import io.dcloud.util.Utils;
import io.dcloud.util.statusbarutils.StatusBarUtil;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Counts next taps from 0. It keeps growing past 3, so each further tap sends the order
     * callback again.
     */
    private int goNext = 0;
    private ImageView ivGuide, ivClose;
    private TextView tvPrice;
    private View llProtocol;

    /**
     * With no items there is nothing to order, so the page closes instead of calling the script.
     */
    private void jsCallback(String eventId, int action) {
        if (vipItems == null || vipItems.size() == 0) {
            finish();
            return;
        }
        JSONObject obj = new JSONObject();
        obj.put("event_id", eventId);
        obj.put("action", action);
        obj.put("data", vipItems.get(0));
        jsCallback(obj);
    }

    private void showGuideDialog() {
        // The dialog needs the first item's price, so without items the page closes instead.
        if (vipItems == null || vipItems.size() == 0) {
            finish();
            return;
        }
        GuideDialog guideDialog = new GuideDialog();
        guideDialog.setPrice(((JSONObject) vipItems.get(0)).getString("price"));
        guideDialog.setClickListener(GuideActivity.this);
        guideDialog.setCancelable(false);
        guideDialog.show(getSupportFragmentManager(), "guideDialog");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvNext) {
            if (goNext == 0) {
                ivGuide.setBackgroundResource(R.mipmap.icon_guide_2);
            } else if (goNext == 1) {
                ivGuide.setBackgroundResource(R.mipmap.icon_guide_3);
            } else if (goNext == 2) {
                ivGuide.setBackgroundResource(R.mipmap.icon_guide_4);
                ivClose.setVisibility(View.VISIBLE);
                if (vipItems != null && vipItems.size() > 0) {
                    String price = ((JSONObject) vipItems.get(0)).getString("price") + "元/全科永久VIP";
                    tvPrice.setText(price);
                    tvPrice.setVisibility(View.VISIBLE);
                    llProtocol.setVisibility(View.VISIBLE);
                }
            } else {
                // 最后一步，回调前端下单
                jsCallback("LastGuide_Click", 1);
            }
            goNext++;
        } else if (id == R.id.ivClose) {
            showGuideDialog();
        } else if (id == R.id.guide_dialog_pay) {
            jsCallback("new_user_pay_retention", 1);
        } else if (id == R.id.guide_dialog_close) {
            // finish only schedules the close, so the callback below still runs and reports action
            // -1.
            finish();
            jsCallback("new_user_pay_retention", -1);
        } else if (id == R.id.tvProtocol) {
            Utils.goServerVip(GuideActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        StatusBarUtil.setLightStatusBar(this, true, true);
        setContentView(R.layout.activity_guide);
        ivGuide = findViewById(R.id.ivGuide);
        ivClose = findViewById(R.id.ivClose);
        findViewById(R.id.tvNext).setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvPrice = findViewById(R.id.tvPrice);
        llProtocol = findViewById(R.id.llProtocol);
        findViewById(R.id.tvProtocol).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it cannot dismiss the guide. Other keys return false and are left
        // unhandled.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
