/*
 * Bean for a money amount read and written through JAXB, where both fields are marked required;
 * toString puts the currency before the value.
 */
package com.adyen.services.common;

import javax.xml.bind.annotation.XmlElement;

/**
 * An amount in minor units (value) of a currency (ISO 4217 code).
 */
public class Amount {

    @XmlElement(required = true)
    private String currency;

    @XmlElement(required = true)
    private long value;

    /**
     * JAXB needs this no-argument constructor to create the object before filling its fields.
     */
    public Amount() {
    }

    public Amount(long value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * For example "EUR 1250".
     */
    @Override
    public String toString() {
        return currency + " " + value;
    }
}
