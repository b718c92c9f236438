/*
 * Builds each Event stamped with the current time and this logger's merchant id, adds the payment
 * id, amount, currency and data map the chosen overload takes, and hands it to EventLogger. Every
 * overload builds and logs exactly one event per call.
 */
package de.talnetec.payment;

import java.util.Currency;
import java.util.Date;
import java.util.Map;

/*package*/ class EventMerchantLogger {

    private final EventLogger eventLogger;
    private final String merchantId;

    EventMerchantLogger(EventLogger eventLogger, String merchantId) {
        this.eventLogger = eventLogger;
        this.merchantId = merchantId;
    }

    public void log(String eventName) {
        Event event = getBuilder( eventName ).build();
        eventLogger.log( event );
    }

    /**
     * data must not be null, because Event.Builder.addData puts all entries into its map.
     */
    public void log(String eventName, Map<String, String> data) {
        Event event = getBuilder( eventName ).addData( data ).build();
        eventLogger.log( event );
    }

    public void logPayment(String eventName, String paymentId, Map<String, String> data) {
        Event event = getBuilder( eventName ).setPaymentId( paymentId ).addData( data ).build();
        eventLogger.log( event );
    }

    /**
     * The primitive long is boxed into the builder's Long, so events from these overloads always
     * carry an amount, even 0.
     */
    public void logPayment(String eventName, long amount, Currency currency, Map<String, String> data) {
        Event event = getBuilder( eventName ).setAmount( amount ).setCurrency( currency ).addData( data ).build();
        eventLogger.log( event );
    }

    public void logPayment(String eventName, String paymentId, long amount, Currency currency, Map<String, String> data) {
        Event event = getBuilder( eventName ).setAmount( amount ).setCurrency( currency ).setPaymentId( paymentId ).addData( data ).build();
        eventLogger.log( event );
    }

    /**
     * The timestamp is taken here, when log is called, not when the event is later uploaded.
     */
    private Event.Builder getBuilder(String eventName) {
        return new Event.Builder( eventName, new Date() ).setMerchantId( merchantId );
    }
}
