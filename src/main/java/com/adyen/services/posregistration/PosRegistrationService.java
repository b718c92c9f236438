package com.adyen.services.posregistration;

/**
 * Operations of the PSP registration service. RunSoapRequest looks an operation up here by
 * method name before sending it; an operation missing here is never sent.
 */
public interface PosRegistrationService {

    RegisterAppResponse registerApp(RegisterAppRequest request);

    RegisterDeviceResponse registerDevice(RegisterDeviceRequest request);
}
