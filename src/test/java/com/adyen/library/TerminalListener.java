package com.adyen.library;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregister.ReceiptLine;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Listens to the terminal library's terminal-side jobs (boarding, device scans, connection, the callbacks of a
 * card-present transaction): keeps every callback as a line, prints it when asked, answers the signature (accepted
 * or not) and print-receipt callbacks, and hands out the completions of addDevice and the scans in order.
 */
public class TerminalListener implements AddDeviceListener, BtScanListener, TerminalConnectionListener,
        SignatureListener, PrintReceiptListener {

    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile boolean acceptSignature = true;
    private final BlockingQueue<Object[]> completions = new LinkedBlockingQueue<>();
    private final boolean print;

    public TerminalListener(boolean print) {
        this.print = print;
    }

    /** Runs the main looper until the next completion: {status, message, DeviceData} or {"scan finished"}. */
    public Object[] next() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Object[] completion = completions.poll(20, TimeUnit.MILLISECONDS);
            if (completion != null) {
                return completion;
            }
        }
        throw new AssertionError("no completion within 60 s; callbacks so far: " + lines);
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public long count(String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).count();
    }

    private void add(String line, Object... completion) {
        lines.add(line);
        if (print) {
            System.out.println(line);
        }
        if (completion.length > 0) {
            completions.add(completion);
        }
    }

    @Override
    public void onProgress(AddDeviceListener.ProcessStatus status, String message) {
        add("onProgress " + status + " \"" + message + "\"");
    }

    @Override
    public void onAddDeviceComplete(AddDeviceListener.CompletedStatus status, String message, DeviceData deviceData) {
        add("onAddDeviceComplete " + status + " \"" + message + "\" terminalId="
                + (deviceData == null ? null : deviceData.getTerminalId()), status, message, deviceData);
    }

    @Override
    public void onBtDeviceFound(DeviceInfo deviceInfo) {
        add("onBtDeviceFound " + deviceInfo.getFriendlyName() + " " + deviceInfo.getDeviceId());
    }

    @Override
    public void onBtScanFinished() {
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
        add("onConnecting " + attempt);
    }

    @Override
    public void onConnectingFailed(DeviceInfo deviceInfo, String message) {
        add("onConnectingFailed \"" + message + "\"");
    }

    @Override
    public void onStatusChanged(TerminalConnectionStatus status, DeviceInfo deviceInfo, String message) {
    }

    @Override
    public SignatureResponse onSignatureRequested(SignatureRequest request) {
        add("onSignatureRequested " + request.getCurrency() + " " + request.getAmount() + " "
                + request.getMerchantname1() + " -> " + (acceptSignature ? "accepted" : "declined"));
        SignatureResponse response = new SignatureResponse();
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
        for (List<ReceiptLine> section : Arrays.asList(merchantReceipt.getHeader(), merchantReceipt.getContent(),
                merchantReceipt.getFooter())) {
            for (ReceiptLine line : section) {
                receipt.append(String.format("    | %-10s %20s |%n", line.getName(), line.getValue()));
            }
        }
        add("onPrintReceiptRequested -> Printed\n" + receipt);
        PrintReceiptResponse response = new PrintReceiptResponse();
        response.setStatus(com.adyen.services.posregister.PrintReceiptResponse.Status.Printed);
        return response;
    }
}
