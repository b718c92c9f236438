package com.adyen.services.posregistersync;

/**
 * A batch (partial=false) or the transactions of a batch (partial=true) waiting on the device side.
 */
public class SyncItem {

    private String terminalId;

    private String batchId;

    private boolean partial;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public boolean getPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }
}
