package com.adyen.services.posregistersync;

/**
 * What the PSP wants done with one stored batch.
 */
public class SyncActionItem {

    /**
     * SUBMIT: upload the batch and its transactions. DELETE: drop them locally.
     */
    public enum Action {
        SUBMIT,
        DELETE
    }

    private String terminalId;

    private String batchId;

    private Action action;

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

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }
}
