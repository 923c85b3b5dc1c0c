// Stand-in for the uni-app host API (the runtime that loads this plug-in; no registry serves it).
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

/**
 * The page instance a module belongs to: its context is the page, and global events go to the
 * listener the host registered.
 */
public class UniSDKInstance {

    /** What the host registers to receive global events. */
    public interface GlobalEventListener {
        void onEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private GlobalEventListener globalEventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setGlobalEventListener(GlobalEventListener globalEventListener) {
        this.globalEventListener = globalEventListener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.onEvent(eventName, params);
        }
    }
}
