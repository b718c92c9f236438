package com.adyen.adyenpos.transactionapi.emv.processing;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate. Used only for connections to a payment device, which presents a
 * self-signed certificate; PSP connections keep the platform's default trust.
 */
public class DefaultTrustManager implements X509TrustManager {

    private static final String tag = "adyen-lib-" + DefaultTrustManager.class.getSimpleName();

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
