// Stand-in for the device identifier SDK (a device service; no registry serves it).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * With no identifier service on the device, InitSdk answers NO_SERVICE and calls no listener. Only
 * an identifier given through setDeviceOaid is delivered, with DELIVERED.
 */
public class MdidSdkHelper {
    public static final int DELIVERED = 1008610;
    public static final int NO_SERVICE = 1008612;

    private static String deviceOaid;

    /** Plays a device whose identifier service knows this OAID; null plays one without it. */
    public static void setDeviceOaid(String oaid) {
        deviceOaid = oaid;
    }

    public static boolean InitCert(Context context, String pem) {
        return pem != null && !pem.isEmpty();
    }

    public static void setGlobalTimeout(long millis) {
        // Delivery here is immediate, so there is nothing to wait for.
    }

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        if (!isGetOAID || deviceOaid == null) {
            return NO_SERVICE;
        }
        String oaid = deviceOaid;
        listener.onSupport(() -> oaid);
        return DELIVERED;
    }
}
