/*
 * A WeChat bind-login page with two choices: bind reports back through a null callback and closes,
 * while close only finishes without sending anything.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.dcloud.util.statusbarutils.StatusBarUtil;

import uni.dcloud.io.uniplugin_module.R;

/**
 * describe: 微信绑定登录页
 */
public class WxLoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Launches from any Context. A non-Activity context would need FLAG_ACTIVITY_NEW_TASK, which
     * this intent doesn't set.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, WxLoginActivity.class));
    }

    /**
     * Returns false where the base class asks needShowLoad.
     */
    @Override
    protected boolean needShowLoad() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        setContentView(R.layout.activity_wx_login);

        findViewById(R.id.llBind).setOnClickListener(this);
        findViewById(R.id.ivClose).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.llBind) {
            // Finishes first, then sends jsCallback with null, so the caller gets a signal with no
            // payload.
            finish();
            jsCallback(null);
        } else if (id == R.id.ivClose) {
            finish();
        }
    }
}
