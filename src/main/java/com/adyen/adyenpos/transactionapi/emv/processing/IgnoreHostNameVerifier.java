/*
 * Hostname verifier whose verify method returns true for every host name and session, so no host
 * name is ever rejected.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class IgnoreHostNameVerifier implements HostnameVerifier {

    private static final String tag = "adyen-lib-" + IgnoreHostNameVerifier.class.getSimpleName();

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        return true;
    }
}
