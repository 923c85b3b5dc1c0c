// Stand-in for the device identifier SDK (a device service; no registry serves it).
package com.bun.miitmdid.interfaces;

/**
 * What the identifier SDK delivers to its listener.
 */
public interface IdSupplier {
    String getOAID();
}
