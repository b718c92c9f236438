/*
 * Holds one logged event in the form it is serialized for upload. The nested Builder takes the
 * required name and timestamp and lets callers add merchant id, payment id, amount, currency and
 * string data. build() passes everything to the private constructor, converting the Currency to
 * its code string.
 */
package de.talnetec.payment;

import com.google.gson.annotations.SerializedName;

import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*package*/ class Event {

    /**
     * Gson writes this field under the JSON key "event" instead of the field name.
     */
    @SerializedName("event")
    private final String eventName;

    private final Date timestamp;

    private final String merchantId;
    private final String paymentId;

    /**
     * Stored as the currency code string, so Currency EUR becomes "EUR"; it is null when no
     * currency was set.
     */
    private final String currency;
    /**
     * Boxed so an event without an amount carries null rather than 0.
     */
    private final Long amount;

    private final Map<String, String> data;

    private Event(String eventName, Date timestamp, String merchantId, String paymentId, String currency, Long amount, Map<String, String> data) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.merchantId = merchantId;
        this.paymentId = paymentId;
        this.currency = currency;
        this.amount = amount;
        this.data = data;
    }

    public static class Builder {

        private final String eventName;
        private final Date timestamp;

        private String merchantId;
        private String paymentId;

        private Currency currency;
        private Long amount;

        /**
         * Each builder starts with its own empty HashMap. With duplicate keys the later put wins,
         * for example addDataEntry("a","1") then addData({a=2}) leaves a=2.
         */
        private final Map<String, String> data;

        public Builder(String eventName, Date timestamp) {
            this.eventName = eventName;
            this.timestamp = timestamp;
            this.data = new HashMap<>();
        }

        public Builder setMerchantId(String merchantId) {
            this.merchantId = merchantId;
            return this;
        }

        public Builder setPaymentId(String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public Builder setCurrency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder setAmount(Long amount) {
            this.amount = amount;
            return this;
        }

        public Builder addDataEntry(String key, String value) {
            this.data.put(key, value);
            return this;
        }

        /**
         * Uses HashMap.putAll, which throws NullPointerException for a null map, so callers must
         * pass a map, even an empty one.
         */
        public Builder addData(Map<String, String> data) {
            this.data.putAll(data);
            return this;
        }

        /**
         * The builder's map instance goes into the Event without a copy, so entries added to this
         * builder after build() also appear in the built event.
         */
        public Event build() {
            return new Event(
                    eventName,
                    timestamp,
                    merchantId,
                    paymentId,
                    currency != null ? currency.getCurrencyCode() : null,
                    amount,
                    data
            );
        }
    }
}
