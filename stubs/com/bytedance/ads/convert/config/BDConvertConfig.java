// Stand-in for the ad conversion SDK (an ad service is not rebuilt).
package com.bytedance.ads.convert.config;

/**
 * The SDK's settings; the project sets none.
 */
public class BDConvertConfig {
}
