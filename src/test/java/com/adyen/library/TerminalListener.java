/*
 * Records each terminal-side callback of the library as a text line through LibraryListener's add.
 * It also answers the three callbacks that return a response: signature, print receipt and
 * additional data. Completions of addDevice and of the Bluetooth scans are passed to add with
 * extra values, which a caller later takes with next(); for example, element 0 of an addDevice
 * completion is its status. answer() has to be called on the library before a card-present
 * transaction so that those callbacks reach this object. acceptSignature and adjustTo are read
 * again at each request, so a test can change them between payments.
 */
package com.adyen.library;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.AdditionalDataRequest;
import com.adyen.library.callbacks.AdditionalDataResponse;
import com.adyen.library.callbacks.DynamiCurrencyConversionRequest;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;


import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Listens to the terminal library's terminal-side jobs (boarding, device scans, connection, the callbacks of a
 * card-present transaction) as LibraryListener does, answers the signature (accepted or not), print-receipt and
 * additional-data (adjusting the amount or not) callbacks, and hands out the completions of addDevice and the scans in
 * order.
 */
public class TerminalListener extends LibraryListener implements AddDeviceListener, BtScanListener,
        TerminalConnectionListener, SignatureListener, PrintReceiptListener, AdditionalDataListener, GratuityListener,
        PinDigitEnteredListener, DynamicCurrencyConversionListener {

    /**
     * Decides both the accepted flag and whether signature image bytes are sent; when false, no
     * image is sent.
     */
    public volatile boolean acceptSignature = true;
    /** The amount the additional-data callback adjusts the tender to; null to let it process as it is. */
    public volatile Long adjustTo;

    public TerminalListener(boolean print) {
        super(print);
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // StandIns.idleUntil returns false if the condition did not hold within 30000 ms. That
        // result is turned into an AssertionError, so the test fails instead of hanging.
        if (!StandIns.idleUntil(condition, 30000)) {
            throw new AssertionError("condition not met within 30 s");
        }
    }

    /** Makes this the library's listener of each callback of a card-present transaction. */
    public void answer(AdyenLibraryInterface lib) {
        lib.setSignatureListener(this);
        lib.setPrintReceiptListener(this);
        lib.setAdditionalDataListener(this);
        lib.setGratuityListener(this);
        lib.setPinDigitEnteredListener(this);
        lib.setDynamicCurrencyConversionListener(this);
    }

    /**
     * Matches by prefix, not equality, so a line that carries receipt text after
     * "onPrintReceiptRequested" still counts. The result is 0 when nothing matches.
     */
    public long count(String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Override
    public void onProgress(AddDeviceListener.ProcessStatus status, String message) {
        add("onProgress " + status + " \"" + message + "\"");
    }

    @Override
    public void onAddDeviceComplete(AddDeviceListener.CompletedStatus status, String message, DeviceData deviceData) {
        // The status, message and deviceData passed after the text become this completion's
        // values, so next()[0] is the status and next()[2] is the DeviceData. terminalId prints as
        // null when no DeviceData arrives.
        add("onAddDeviceComplete " + status + " \"" + message + "\" terminalId="
                + (deviceData == null ? null : deviceData.getTerminalId()), status, message, deviceData);
    }

    @Override
    public void onBtDeviceFound(DeviceInfo deviceInfo) {
        add("onBtDeviceFound " + deviceInfo.getFriendlyName() + " " + deviceInfo.getDeviceId());
    }

    @Override
    public void onBtScanFinished() {
        // Passing a value after the text makes a scan's end a completion that a caller can take
        // with next(). onBtDeviceFound, by contrast, only logs a line.
        add("onBtScanFinished", "scan finished");
    }

    @Override
    public void onConnected(DeviceInfo deviceInfo) {
        add("onConnected " + (deviceInfo == null ? null : deviceInfo.getFriendlyName()));
    }

    @Override
    public void onDisconnected(DeviceInfo deviceInfo) {
        add("onDisconnected " + (deviceInfo == null ? null : deviceInfo.getFriendlyName()));
    }

    @Override
    public void onConnecting(DeviceInfo deviceInfo, int attempt) {
        // Only the attempt number is logged, e.g. "onConnecting 0", so callers can match it
        // without knowing the device name.
        add("onConnecting " + attempt);
    }

    @Override
    public void onConnectingFailed(DeviceInfo deviceInfo, String message) {
        add("onConnectingFailed \"" + message + "\"");
    }

    /**
     * Status changes are ignored; connection progress is read from the onConnecting, onConnected
     * and onDisconnected lines instead.
     */
    @Override
    public void onStatusChanged(TerminalConnectionStatus status, DeviceInfo deviceInfo, String message) {
    }

    @Override
    public SignatureResponse onSignatureRequested(SignatureRequest request) {
        add("onSignatureRequested " + request.getCurrency() + " " + request.getAmount() + " "
                + request.getMerchantname1() + " -> " + (acceptSignature ? "accepted" : "declined"));
        SignatureResponse response = new SignatureResponse();
        // A decline sends accepted=false with a null image, and an acceptance sends the UTF-8
        // bytes of "signature" as the image.
        response.setAccepted(acceptSignature);
        response.setImageData(acceptSignature ? "signature".getBytes(StandardCharsets.UTF_8) : null);
        return response;
    }

    @Override
    public void onSignatureTimedOut() {
        add("onSignatureTimedOut");
    }

    @Override
    public PrintReceiptResponse onPrintReceiptRequested(PrintReceiptRequest request) {
        StringBuilder receipt = new StringBuilder();
        Receipt merchantReceipt = request.getMerchantReceipt();
        // Formats the merchant receipt's header, content and footer into a fixed-width box, with
        // each name left-aligned in 10 columns and each value right-aligned in 20. A null receipt
        // or a null section throws NullPointerException.
        for (List<ReceiptLine> section : Arrays.asList(merchantReceipt.getHeader(), merchantReceipt.getContent(),
                merchantReceipt.getFooter())) {
            for (ReceiptLine line : section) {
                receipt.append(String.format("    | %-10s %20s |%n", line.getName(), line.getValue()));
            }
        }
        add("onPrintReceiptRequested -> Printed\n" + receipt);
        PrintReceiptResponse response = new PrintReceiptResponse();
        // Reports Printed for every receipt, whatever it holds.
        response.setStatus(com.adyen.services.posregister.PrintReceiptResponse.Status.Printed);
        return response;
    }

    @Override
    public AdditionalDataResponse onAdditionalDataRequested(AdditionalDataRequest request) {
        // The map is copied into a TreeMap so its entries print sorted by key, e.g. cardBin before
        // cardHolderName before tid. This gives a stable line that callers can compare exactly.
        add("onAdditionalDataRequested " + request.getAmount().getCurrency() + " " + request.getAmount().getValue()
                + " " + new TreeMap<>(request.getAdditionalData()) + " -> "
                + (adjustTo == null ? "process" : "adjust to " + adjustTo));
        AdditionalDataResponse response = new AdditionalDataResponse();
        // With adjustTo set, the response carries the new value as a string in the request's
        // currency, e.g. a 1250 EUR tender adjusted to "1400" EUR. With adjustTo null, nothing is
        // set on the response.
        if (adjustTo != null) {
            response.setAdditionalData(Map.of("adjusted.amount.value", adjustTo.toString(),
                    "adjusted.amount.currency", request.getAmount().getCurrency()));
        }
        return response;
    }

    @Override
    public void onGratuityEntered(Amount gratuity) {
        add("onGratuityEntered " + gratuity.getCurrency() + " " + gratuity.getValue());
    }

    @Override
    public void onPinDigitEntered(int digits) {
        add("onPinDigitEntered " + digits);
    }

    @Override
    public void onDynamiCurrencyConversionRequested(DynamiCurrencyConversionRequest request) {
        // Only logs the offer; the cardholder's choice is reported separately through
        // onDccAccepted or onDccRejected.
        add("onDynamiCurrencyConversionRequested " + request.getAmount().getCurrency() + " "
                + request.getAmount().getValue() + " -> " + request.getConvertedAmount().getCurrency() + " "
                + request.getConvertedAmount().getValue() + " rate " + request.getExchangeRate());
    }

    @Override
    public void onDccAccepted() {
        add("onDccAccepted");
    }

    @Override
    public void onDccRejected() {
        add("onDccRejected");
    }
}
