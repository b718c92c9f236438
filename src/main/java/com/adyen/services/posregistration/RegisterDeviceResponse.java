package com.adyen.services.posregistration;

import javax.xml.bind.annotation.XmlElement;

/**
 * Result of registering a payment device with the PSP.
 */
public class RegisterDeviceResponse {

    /**
     * Sent by name. Registered and AlreadyRegistered both mean success.
     */
    public enum RegisterDeviceStatus {
        Registered,
        AlreadyRegistered,
        Failed
    }

    @XmlElement(required = true)
    private RegisterDeviceStatus registerDeviceStatus;

    private String fleetCode;

    public RegisterDeviceStatus getRegisterDeviceStatus() {
        return registerDeviceStatus;
    }

    public void setRegisterDeviceStatus(RegisterDeviceStatus registerDeviceStatus) {
        this.registerDeviceStatus = registerDeviceStatus;
    }

    public String getFleetCode() {
        return fleetCode;
    }

    public void setFleetCode(String fleetCode) {
        this.fleetCode = fleetCode;
    }
}
