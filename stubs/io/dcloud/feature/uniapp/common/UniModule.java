// Stand-in for the uni-app host API (the runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/**
 * Base of every module. The host gives it the page's instance under both names, hands it every
 * activity and permission result of the page, and calls onDestroy when the page goes away.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onDestroy() {
    }
}
