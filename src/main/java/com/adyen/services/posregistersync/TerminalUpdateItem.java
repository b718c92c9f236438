package com.adyen.services.posregistersync;

/**
 * Update data from the PSP for one payment device, pushed to it with synchronise.
 */
public class TerminalUpdateItem {

    private String terminalId;

    private byte[] syncToTerminalData;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public byte[] getSyncToTerminalData() {
        return syncToTerminalData;
    }

    public void setSyncToTerminalData(byte[] syncToTerminalData) {
        this.syncToTerminalData = syncToTerminalData;
    }
}
