// Stand-in for the ad conversion SDK (an ad service is not rebuilt).
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

/**
 * Only keeps what it was initialised with.
 */
public class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    private Context context;
    private BDConvertConfig config;
    private Activity activity;

    public void init(Context context, BDConvertConfig config, Activity activity) {
        this.context = context;
        this.config = config;
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
