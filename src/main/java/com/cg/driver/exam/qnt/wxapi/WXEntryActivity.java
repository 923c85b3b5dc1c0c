package com.cg.driver.exam.qnt.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调处理页
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
