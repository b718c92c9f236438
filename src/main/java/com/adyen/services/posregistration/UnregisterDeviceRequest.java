/*
 * Holds only the terminal id for an unregister request; the class and its accessors are final, so
 * they can't be extended or overridden.
 */
package com.adyen.services.posregistration;

public final class UnregisterDeviceRequest {

    private String terminalId;

    public final String getTerminalId() {
        return terminalId;
    }

    public final void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
