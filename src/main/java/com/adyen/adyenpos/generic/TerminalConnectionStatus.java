package com.adyen.adyenpos.generic;

/**
 * Link state sent in the "terminalConnectionStatus" broadcast extra.
 */
public enum TerminalConnectionStatus {
    CONNECTED, DISCONNECTED, CONNECTING, CONNECTING_FAILED
}
