// Stand-in for the device identifier SDK (a device service; no registry serves it).
package com.bun.miitmdid.interfaces;

/**
 * Gets the identifiers once the SDK has them.
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
