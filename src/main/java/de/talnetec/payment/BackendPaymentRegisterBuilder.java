/*
 * Gathers the fields for a backend payment registration and flattens them into a string-keyed
 * parameter map. from() takes the four required values and rejects a null currency, PSP or
 * external identifier. Terminal identifier, terminal API version and payment type are optional and
 * set through chained setters. toParamMap() builds a new read-only map on each call and leaves out
 * any entry whose value is null, so setters called afterwards do not change maps already returned.
 */
package de.talnetec.payment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

final class BackendPaymentRegisterBuilder {

    private static final String AMOUNT = "amount";
    private static final String CURRENCY = "currency";
    private static final String PSP = "psp";
    private static final String PAYMENT_TYPE = "type";
    private static final String PAYMENT_EXTERNAL_ID = "external_id";
    private static final String TERMINAL_ID = "terminal_id";
    private static final String TERMINAL_API_VERSION = "terminal_version";

    private final BigDecimal amount;
    private final Currency currency;
    private final String psp;
    private final String paymentExternalId;

    /**
     * Optional values stay null until set, and a null one is left out of the parameter map.
     */
    private BackendPaymentTypeCode paymentTypeCode;
    private String terminalId;
    private String terminalApiVersion;

    public static BackendPaymentRegisterBuilder from(final BigDecimal amount,
                                                     final Currency currency,
                                                     final String psp,
                                                     final String paymentExternalId) {
        return new BackendPaymentRegisterBuilder(amount, currency, psp, paymentExternalId);
    }

    private BackendPaymentRegisterBuilder(final BigDecimal amount,
                                          final Currency currency,
                                          final String psp,
                                          final String paymentExternalId) {
        // The amount is not checked; a null amount passes here but makes toParamMap throw a
        // NullPointerException.
        if (currency == null) {
            throw new IllegalArgumentException("Currency can not be null");
        }
        if (psp == null) {
            throw new IllegalArgumentException("Psp can not be null");
        }
        if (paymentExternalId == null) {
            throw new IllegalArgumentException("paymentExternalId can not be null");
        }
        this.amount = amount;
        this.currency = currency;
        this.psp = psp;
        this.paymentExternalId = paymentExternalId;
    }

    public BackendPaymentRegisterBuilder setTerminalId(final String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    public BackendPaymentRegisterBuilder setTerminalApiVersion(final String terminalApiVersion) {
        this.terminalApiVersion = terminalApiVersion;
        return this;
    }

    public BackendPaymentRegisterBuilder setPaymentTypeCode(final BackendPaymentTypeCode paymentTypeCode) {
        this.paymentTypeCode = paymentTypeCode;
        return this;
    }

    public Map<String, String> toParamMap() {
        final Map<String, String> result = new HashMap<>();
        // toPlainString avoids exponent notation: an amount built from "1E+2" is sent as "100",
        // where toString would give "1E+2".
        putIfNotNull(result, AMOUNT, amount.toPlainString());
        putIfNotNull(result, CURRENCY, currency.getCurrencyCode());
        putIfNotNull(result, PSP, psp);
        // The payment type is sent as its code string, for example CC as "CC".
        putIfNotNull(result, PAYMENT_TYPE, paymentTypeCode != null ? paymentTypeCode.getStringValue() : null);
        putIfNotNull(result, PAYMENT_EXTERNAL_ID, paymentExternalId);
        putIfNotNull(result, TERMINAL_ID, terminalId);
        putIfNotNull(result, TERMINAL_API_VERSION, terminalApiVersion);
        // Wrapped so callers cannot change the map; put on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Keys here are always non-null constants, so in practice only the value decides whether an
     * entry is written.
     */
    private void putIfNotNull(final Map<String, String> map, final String key, final String value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }
}
