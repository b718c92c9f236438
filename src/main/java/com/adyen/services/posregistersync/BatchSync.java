package com.adyen.services.posregistersync;

/**
 * A device batch as exchanged with the PSP: the device batch plus the id of its terminal.
 */
public class BatchSync extends com.adyen.services.posregister.BatchSync {

    private String terminalId;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }
}
