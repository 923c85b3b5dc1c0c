// Stand-in for the WeChat sign-in service's callback page (a sign-in service is not rebuilt).
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/**
 * The page WeChat returns to; here a plain Activity.
 */
public class AbsWXCallbackActivity extends Activity {
}
