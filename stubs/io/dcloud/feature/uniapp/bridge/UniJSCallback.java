// Stand-in for the uni-app host API (the runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.bridge;

/**
 * The JS callback the host hands to a module method.
 */
public interface UniJSCallback {
    /** Answers once; the host drops the callback afterwards. */
    void invoke(Object data);

    /** Answers and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
