/*
 * Plain bean for one update segment, with getters and setters only. Nothing here checks that
 * length matches the syncToTerminal array, that updateSegment lies within totalupdateSegments, or
 * that installOrder is unique.
 */
package com.adyen.services.posregistersync;

/**
 * One segment of a configuration or software update for a device brand model, pushed to the device
 * with synchronise in installOrder.
 */
public class GenericConfigData {

    private String brandModel;

    private String version;

    /**
     * The setter keeps the caller's array and the getter returns that same array, so a change made
     * through either is seen by both.
     */
    private byte[] syncToTerminal;

    private int installOrder;

    private int length;

    /**
     * The segment counters and updateTotalLength are ints, so a total length above
     * Integer.MAX_VALUE cannot be held.
     */
    private int totalupdateSegments;

    private int updateSegment;

    private int updateTotalLength;

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getSyncToTerminal() {
        return syncToTerminal;
    }

    public void setSyncToTerminal(byte[] syncToTerminal) {
        this.syncToTerminal = syncToTerminal;
    }

    public int getInstallOrder() {
        return installOrder;
    }

    public void setInstallOrder(int installOrder) {
        this.installOrder = installOrder;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getTotalupdateSegments() {
        return totalupdateSegments;
    }

    public void setTotalupdateSegments(int totalupdateSegments) {
        this.totalupdateSegments = totalupdateSegments;
    }

    public int getUpdateSegment() {
        return updateSegment;
    }

    public void setUpdateSegment(int updateSegment) {
        this.updateSegment = updateSegment;
    }

    public int getUpdateTotalLength() {
        return updateTotalLength;
    }

    public void setUpdateTotalLength(int updateTotalLength) {
        this.updateTotalLength = updateTotalLength;
    }
}
