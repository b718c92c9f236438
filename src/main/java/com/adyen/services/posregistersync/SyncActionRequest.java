/*
 * Plain JAXB-bound bean passed to PosRegisterSyncService.syncAction, whose reply is a
 * SyncActionResponse. Only posRegisterId is marked required for the XML binding; every other field
 * stays null until its setter is called.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Asks the PSP what to do with the batches stored on the device side. Exactly one of terminalId and
 * merchantAccount is normally set.
 */
public class SyncActionRequest {

    /**
     * This is the one field the XML binding marks required; the others carry no such flag.
     */
    @XmlElement(required = true)
    private String posRegisterId;

    /**
     * Set either this or merchantAccount, as the class comment says; nothing in this class
     * enforces that.
     */
    private String terminalId;

    private String merchantAccount;

    /**
     * This is a String, not a boolean, and this class does not fix which values it accepts.
     */
    private String includeGenericConfig;

    /**
     * Each SyncItem names one batch, or only that batch's transactions when its partial flag is
     * true.
     */
    private List<SyncItem> content;

    private List<ExistingGenericConfigItem> existingConfigItems;

    public String getPosRegisterId() {
        return posRegisterId;
    }

    public void setPosRegisterId(String posRegisterId) {
        this.posRegisterId = posRegisterId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getIncludeGenericConfig() {
        return includeGenericConfig;
    }

    public void setIncludeGenericConfig(String includeGenericConfig) {
        this.includeGenericConfig = includeGenericConfig;
    }

    public List<SyncItem> getContent() {
        return content;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up in this
     * request.
     */
    public void setContent(List<SyncItem> content) {
        this.content = content;
    }

    public List<ExistingGenericConfigItem> getExistingConfigItems() {
        return existingConfigItems;
    }

    public void setExistingConfigItems(List<ExistingGenericConfigItem> existingConfigItems) {
        this.existingConfigItems = existingConfigItems;
    }
}
