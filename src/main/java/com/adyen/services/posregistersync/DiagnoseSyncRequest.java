/*
 * Carries one diagnostic event from a payment device or its app to the sync service. It records
 * when the event happened, its event type and platform, optional identifiers for the app, register
 * and terminal, a component with detail, three free key slots and a data payload. Timestamp, event
 * type, platform and data are marked required for XML binding. toString gives a one-line summary
 * that reports data only by its length.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class DiagnoseSyncRequest {

    /**
     * Event categories covering library and device lifecycle, boarding, transaction, refund and
     * MOTO outcomes, background processes, terminal updates and software upgrades passed from the
     * PSP to the device, exceptions, and a catch-all VARIOUS.
     */
    public enum EventType {
        LOGISTIC,
        LIB_STARTED,
        DEVICE_CONNECTED,
        DEVICE_BOARDED,
        APP_EVENT,
        BOARDING_APP,
        BOARDING_DEVICE,
        TRANSACTION_STARTED,
        TRANSACTION_COMPLETED_APPROVED,
        TRANSACTION_COMPLETED_DECLINED,
        TRANSACTION_COMPLETED_CANCELLED,
        TRANSACTION_COMPLETED_ERROR,
        REFUND_STARTED,
        REFUND_SCHEDULED,
        REFUND_NOT_SCHEDULED,
        MOTO_STARTED,
        MOTO_SCHEDULED,
        MOTO_NOT_SCHEDULED,
        BACKGROUND_PROCESS_STARTED,
        BACKGROUND_PROCESS_COMPLETED,
        TERMINAL_UPDATE_RECEIVED_FROM_PSP,
        TERMINAL_UPDATE_PUSHED_TO_DEVICE,
        SOFTWARE_UPGRADE_RECEIVED_FROM_PSP,
        SOFTWARE_UPGRADE_PARTIAL_PUSHED_TO_DEVICE,
        SOFTWARE_UPGRADE_PUSHED_TO_DEVICE,
        EXCEPTION,
        VARIOUS
    }

    /**
     * Background process names; component is typed as a plain String, so any text can be stored
     * there, not only these names.
     */
    public enum COMPONENT_BACKGROUND_PROCESS {
        BACKGROUND_SYNC_PSP, BACKGROUND_SYNC_DEVICE, BACKGROUND_CANCEL_OR_REFUND
    }

    private String appId;

    private String posRegisterConfiguredName;

    private String uniqueTerminalId;

    @XmlElement(required = true)
    private String timeStamp;

    @XmlElement(required = true)
    private EventType eventType;

    @XmlElement(required = true)
    private PaymentDevicePlatform paymentDevicePlatform;

    private String component;

    private String componentDetail;

    /**
     * Three generic key fields with no fixed meaning in this class; toString prints all three
     * verbatim.
     */
    private String key1;

    private String key2;

    private String key3;

    /**
     * Required payload whose content toString never prints in full.
     */
    @XmlElement(required = true)
    private String data;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPosRegisterConfiguredName() {
        return posRegisterConfiguredName;
    }

    public void setPosRegisterConfiguredName(String posRegisterConfiguredName) {
        this.posRegisterConfiguredName = posRegisterConfiguredName;
    }

    public String getUniqueTerminalId() {
        return uniqueTerminalId;
    }

    public void setUniqueTerminalId(String uniqueTerminalId) {
        this.uniqueTerminalId = uniqueTerminalId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public PaymentDevicePlatform getPaymentDevicePlatform() {
        return paymentDevicePlatform;
    }

    public void setPaymentDevicePlatform(PaymentDevicePlatform paymentDevicePlatform) {
        this.paymentDevicePlatform = paymentDevicePlatform;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getComponentDetail() {
        return componentDetail;
    }

    public void setComponentDetail(String componentDetail) {
        this.componentDetail = componentDetail;
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public String getKey3() {
        return key3;
    }

    public void setKey3(String key3) {
        this.key3 = key3;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Builds a comma-separated key:value line in a fixed order. appId and eventType are not
     * included, and null fields print as null. data is given only by its length, so a null data
     * shows 0 characters and a 500-character payload shows data:500 characters.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer().append("timeStamp:").append(timeStamp);
        sb.append(",paymentDevicePlatform:").append(paymentDevicePlatform);

        sb.append(",posRegisterConfiguredName:").append(posRegisterConfiguredName);
        sb.append(",uniqueTerminalId:").append(uniqueTerminalId);
        
        sb.append(",component:").append(component);
        sb.append(",componentDetail:").append(componentDetail);
        sb.append(",key1:").append(key1);
        sb.append(",key2:").append(key2);
        sb.append(",key3:").append(key3);

        sb.append(",data:").append(data != null ? data.length() : 0).append(" characters");

        return sb.toString();
    }
}
