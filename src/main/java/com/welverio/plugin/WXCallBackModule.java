/*
 * Declares an empty public class with no fields or methods.
 */
package com.welverio.plugin;

public class WXCallBackModule {
}
