/*
 * Bean returned by the authorise call, with plain getters and setters and no logic. Every field is
 * null until set, and resultCode stays text rather than an enum, so callers compare strings.
 */
package com.adyen.services.payment;

import java.util.Map;

/**
 * Fields of the authorise result. resultCode holds the PSP text, e.g. Authorised, Refused or Error.
 */
public class PaymentResult {

    private String pspReference;

    private String resultCode;

    private String authCode;

    private String refusalReason;

    /**
     * dccSignature, issuerUrl, md and paRequest are kept as opaque strings; nothing here reads or
     * checks them.
     */
    private String dccSignature;

    private String issuerUrl;

    private String md;

    private String paRequest;

    /**
     * The setter keeps the caller's map itself rather than a copy, so later changes to that map
     * show here; null until set.
     */
    private Map<String, String> additionalData;

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRefusalReason() {
        return refusalReason;
    }

    public void setRefusalReason(String refusalReason) {
        this.refusalReason = refusalReason;
    }

    public String getDccSignature() {
        return dccSignature;
    }

    public void setDccSignature(String dccSignature) {
        this.dccSignature = dccSignature;
    }

    public String getIssuerUrl() {
        return issuerUrl;
    }

    public void setIssuerUrl(String issuerUrl) {
        this.issuerUrl = issuerUrl;
    }

    public String getMd() {
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getPaRequest() {
        return paRequest;
    }

    public void setPaRequest(String paRequest) {
        this.paRequest = paRequest;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }
}
