/*
 * Reply bean of PosRegisterSyncService.syncAction. No field is marked required, so any of them may
 * be null after unmarshalling. pspReference, errorCode and errorMessage describe the call itself,
 * while the three lists carry the work that follows from it.
 */
package com.adyen.services.posregistersync;

import java.util.List;

/**
 * The PSP's answer to syncAction: batch actions, terminal updates and generic config to push to
 * devices.
 */
public class SyncActionResponse {

    private String pspReference;

    private String errorCode;

    private String errorMessage;

    /**
     * Holds one SyncActionItem per batch the PSP decided on, each giving SUBMIT or DELETE for a
     * terminalId and batchId pair.
     */
    private List<SyncActionItem> batchActionList;

    /**
     * Each TerminalUpdateItem holds raw bytes for a single terminal.
     */
    private List<TerminalUpdateItem> updateList;

    private List<GenericConfigData> genericConfigList;

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the stored list, not a copy, so a caller that changes it changes this response.
     */
    public List<SyncActionItem> getBatchActionList() {
        return batchActionList;
    }

    public void setBatchActionList(List<SyncActionItem> batchActionList) {
        this.batchActionList = batchActionList;
    }

    public List<TerminalUpdateItem> getUpdateList() {
        return updateList;
    }

    public void setUpdateList(List<TerminalUpdateItem> updateList) {
        this.updateList = updateList;
    }

    public List<GenericConfigData> getGenericConfigList() {
        return genericConfigList;
    }

    public void setGenericConfigList(List<GenericConfigData> genericConfigList) {
        this.genericConfigList = genericConfigList;
    }
}
