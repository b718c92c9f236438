package com.adyen.library;

/**
 * PSP environment the library talks to. The name is what setServerMode stores.
 */
public enum ServerMode {
    DEV, BETA, TEST, LIVE;

    /**
     * Matches the name ignoring case, so the stored "TEST" and the default "live" both resolve.
     * Unknown names give LIVE.
     */
    public static ServerMode getServerModeByName(String name) {
        for (ServerMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return LIVE;
    }
}
