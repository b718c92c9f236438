package com.adyen.services.posregister;

/**
 * Operations of the payment device. RunSoapRequest looks an operation up here by method name
 * before sending it; an operation missing here is never sent.
 */
public interface PosRegisterService {

    IdentifyPaymentDeviceResponse identifyPaymentDevice(IdentifyPaymentDeviceRequest request);

    CreateTenderResponse createTender(CreateTenderRequest request);

    StatusTenderResponse statusTender(StatusTenderRequest request);

    UpdateTenderResponse updateTender(UpdateTenderRequest request);

    SynchroniseResponse synchronise(SynchroniseRequest request);
}
