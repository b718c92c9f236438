/*
 * Value object for one payment request. All four fields are final. The constructor checks every
 * argument before assigning any field and throws IllegalArgumentException on the first failure. So
 * an instance always holds a non-null, non-negative amount of at most two decimal places, a
 * non-null currency, a non-empty identifier and a non-null location.
 */
package de.talnetec.payment;

import java.math.BigDecimal;
import java.util.Currency;

public class PaymentRequest {
    private final BigDecimal amount;
    private final Currency currency;
    private final String identifier;
    private final GeoLocation location;

    public PaymentRequest(BigDecimal amount, Currency currency, String identifier, GeoLocation location) {
        if (amount == null) {
            throw new IllegalArgumentException("Amount can not be null");
        }
        // Zero is accepted, because compareTo returns 0 for an amount equal to BigDecimal.ZERO;
        // only amounts below zero are rejected.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Amount can not be negative");
        }
        if (Utils.getNumberOfDecimalPlaces(amount) > 2) {
            throw new IllegalArgumentException("Amount can not have more than 2 decimal places");
        }
        if (currency == null) {
            throw new IllegalArgumentException("Currency can not be null");
        }
        // The null check comes first, so a null identifier is rejected here instead of failing on
        // length().
        if (identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Identifier can not be null or empty");
        }
        if (location == null) {
            throw new IllegalArgumentException("Location can not be null");
        }
        this.amount = amount;
        this.currency = currency;
        this.identifier = identifier;
        this.location = location;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Returns the identifier passed to the constructor.
     */
    public String getId() {
        return identifier;
    }

    public GeoLocation getLocation() {
        return location;
    }
}
