/*
 * Shows a prompt after a wrong answer, offering the first entry of vipItems as a permanent
 * all-subject VIP. Unlock and cancel both report the same plan with action 1 or -1. Only cancel
 * closes the page.
 */
package io.dcloud.uniplugin;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.util.Utils;
import io.dcloud.util.statusbarutils.StatusBarUtil;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Describe: 答错弹VIP弹窗
 */
public class WrongAnswerActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        setContentView(R.layout.activity_wrong_answer);

        findViewById(R.id.tvUnlock).setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        findViewById(R.id.tvProtocol).setOnClickListener(this);

        tvPrice = findViewById(R.id.tvPrice);
        // Needs vipItems to hold at least one entry by the time onCreate runs.
        JSONObject jsonObject = (JSONObject) vipItems.get(0);
        String priceTitle = jsonObject.getString("price") + "元/全科永久VIP";
        tvPrice.setText(priceTitle);
    }

    /**
     * Every callback carries vipItems entry 0 as data, whichever button was pressed.
     */
    private void jsCallback(int action) {
        JSONObject response = new JSONObject();
        response.put("action", action);
        response.put("data", vipItems.get(0));

        jsCallback(response);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvUnlock) {
            // Unlock reports 1 but leaves the page open.
            jsCallback(1);
        } else if (id == R.id.tvCancel) {
            jsCallback(-1);
            finish();
        } else if (id == R.id.tvProtocol) {
            // The protocol link goes to Utils.goServerVip and sends no callback.
            Utils.goServerVip(this);
        }
    }
}
