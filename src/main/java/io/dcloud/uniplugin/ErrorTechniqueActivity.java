/*
 * Secret-tip purchase page that shows the first product's price and reports unlock or cancel to
 * the script. Unlock sends action 1 with the first item, so BaseActivity shows an ordering dialog
 * and the page stays open for payResult. Cancel sends action -1 and closes the page. Every path
 * reads vipItems.get(0), so at least one item must be present by onCreate.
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
 * 秘笈弹窗
 */
public class ErrorTechniqueActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPrice;

    private void jsCallback(int action) {
        JSONObject obj = new JSONObject();
        obj.put("action", action);
        obj.put("data", vipItems.get(0));
        jsCallback(obj);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvUnlock) {
            jsCallback(1);
        } else if (id == R.id.tvCancel) {
            jsCallback(-1);
            finish();
        } else if (id == R.id.tvProtocol) {
            Utils.goServerVip(ErrorTechniqueActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        setContentView(R.layout.activity_error_technique);
        findViewById(R.id.tvUnlock).setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        findViewById(R.id.tvProtocol).setOnClickListener(this);
        tvPrice = findViewById(R.id.tvPrice);
        // With a price of 9.9 the label reads 9.9元/全科永久VIP.
        String price = ((JSONObject) vipItems.get(0)).getString("price") + "元/全科永久VIP";
        tvPrice.setText(price);
    }
}
