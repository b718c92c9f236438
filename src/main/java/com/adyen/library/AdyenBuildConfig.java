package com.adyen.library;

/**
 * Not final: the app sets DEBUG at run time.
 */
public class AdyenBuildConfig {
    public static boolean DEBUG = false;
}
