/*
 * Red-packet guide pager with no products and no script callbacks; it extends plain Activity, not
 * BaseActivity. goNext counts next taps. The first three move through guide images 2 to 4, and the
 * third also reveals the close button, which finishes the page. Further next taps change nothing.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import io.dcloud.util.statusbarutils.StatusBarUtil;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 红包引导页
 */
public class RedPacketActivity extends Activity implements View.OnClickListener {

    /**
     * Only values 0 to 2 change the image; higher counts are ignored.
     */
    private int goNext = 0;
    private ImageView ivGuide, ivClose;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvNext) {
            if (goNext == 0) {
                ivGuide.setBackgroundResource(R.mipmap.icon_guide_2);
            } else if (goNext == 1) {
                ivGuide.setBackgroundResource(R.mipmap.icon_guide_3);
            } else if (goNext == 2) {
                ivGuide.setBackgroundResource(R.mipmap.icon_guide_4);
                ivClose.setVisibility(View.VISIBLE);
            }
            goNext++;
        } else if (v.getId() == R.id.ivClose) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.transparencyBar(this);
        setContentView(R.layout.activity_red_packet);
        ivGuide = findViewById(R.id.ivGuide);
        ivClose = findViewById(R.id.ivClose);
        findViewById(R.id.tvNext).setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }
}
