/*
 * Stand-in for the payment service provider (PSP) that the terminal library (com.adyen) talks SOAP to over HTTPS:
 * NOT the real service, a small replacement written from what the library sends and parses. It serves the four
 * service paths of com.adyen.adyenpos.generic.Constants on port 443 of one loopback address (stubs/hosts points the
 * PSP host names of every server mode there) and keeps in memory what it is sent: registered apps (token, client-side
 * encryption key pair), devices, payments with their PSP references, batches, transactions and logs. It answers from
 * that: it authorises a card when the card data decrypts, the number passes the Luhn check and the card has not
 * expired; it refunds only payments it knows; wrong credentials get HTTP 401.
 */
package standin.psp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import standin.Tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class PspServer {

    private static final Map<String, List<String>> OPERATIONS = Map.of(
            "/ca/servlet/soap/PosRegistration/v3", List.of("registerApp", "registerDevice"),
            "/pal/servlet/soap/PosRegisterSync/v4",
            List.of("syncAction", "batchSync", "transactionSync", "logSync", "diagnoseSync"),
            "/pal/servlet/soap/Pos", List.of("cancelOrRefund", "scheduleRefund"),
            "/pal/servlet/soap/Payment", List.of("authorise", "refund"));

    /** A registered app: who registered it, its token and the key pair whose public half it got. */
    private static final class App {
        String merchant, user, appId, token;
        KeyPair key;
    }

    /** A payment it authorised or refused; refunded is what has been refunded of it so far. */
    private static final class Payment {
        String pspReference, merchant, reference, currency, result;
        long value, refunded;
    }

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();   // ws user -> merchant, password
    private final Map<String, App> apps = new ConcurrentHashMap<>();            // token -> app
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();    // terminal id -> serial, merchant
    private final Map<String, Payment> payments = new ConcurrentHashMap<>();    // PSP reference -> payment
    private final Map<String, String> batches = new ConcurrentHashMap<>();      // terminal/batch -> data
    private final Map<String, String> transactions = new ConcurrentHashMap<>(); // terminal/batch/transaction -> data
    private final List<String> logs = new CopyOnWriteArrayList<>();

    private PspServer(String address) throws IOException {
        server = Tls.server(address);
        for (String path : OPERATIONS.keySet()) {
            server.createContext(path, this::handle);
        }
    }

    /** Serves all four PSP paths on port 443 of the address (e.g. "127.0.0.2"). */
    public static PspServer start(String address) throws IOException {
        PspServer psp = new PspServer(address);
        psp.server.start();
        return psp;
    }

    /** Credentials it accepts at registerApp. */
    public void addAccount(String merchantAccount, String wsUser, String wsPassword) {
        accounts.put(wsUser, new String[]{merchantAccount, wsPassword});
    }

    public void stop() {
        server.stop(0);
    }

    /** What it made of a payment, as "resultCode currency value"; null if it has none of that reference. */
    public String payment(String pspReference) {
        Payment p = payments.get(pspReference);
        return p == null ? null : p.result + " " + p.currency + " " + p.value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply = "";
        try {
            if (body.length > 0) {  // an empty request is the library's reachability probe
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element request = firstChild(child(factory.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(body)).getDocumentElement(), "Body"));
                String operation = request.getLocalName();
                if (!OPERATIONS.get(exchange.getHttpContext().getPath()).contains(operation)) {
                    throw new Fault("Unknown operation " + operation);
                }
                reply = answer(operation, request, exchange);
            }
        } catch (Unauthorized e) {
            status = 401;
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + xml(e.getMessage())
                    + "</faultstring></soap:Fault>";
        }
        byte[] out = (status == 401 ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + reply
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String operation, Element request, HttpExchange exchange) throws Exception {
        String[] basic = basicAuth(exchange);
        if (operation.equals("authorise") && devices.containsKey(basic[0])) {
            return authorisePos(request, basic);
        }
        if (operation.equals("registerApp")) {
            return registerApp(request, basic, exchange.getRequestHeaders().getFirst("jaastoken"));
        }
        App app = apps.get(String.valueOf(exchange.getRequestHeaders().getFirst("jaastoken")));
        if (app == null || !app.user.equals(basic[0])) {
            throw new Unauthorized();
        }
        switch (operation) {
            case "registerDevice":
                return registerDevice(request, app);
            case "syncAction":
                return syncAction(request);
            case "batchSync":
                return batchSync(request);
            case "transactionSync":
                return transactionSync(request);
            case "logSync":
            case "diagnoseSync":
                return logSync(operation, request);
            case "authorise":
                return authoriseMoto(request, app);
            default:
                return modify(operation, request, app.merchant);
        }
    }

    private String registerApp(Element request, String[] basic, String token) throws Exception {
        String merchant = text(request, "merchantAccount");
        String appId = text(request, "appId");
        String[] account = accounts.get(basic[0]);
        App known = token == null ? null : apps.get(token);
        boolean byPassword = account != null && account[1].equals(basic[1]);
        boolean byToken = known != null && known.user.equals(basic[0]);
        if (!byPassword && !byToken || account == null || !account[0].equals(merchant)) {
            throw new Unauthorized();
        }
        if (appId.isEmpty()) {
            throw new Fault("appId missing");
        }
        App app = apps.values().stream().filter(a -> a.appId.equals(appId) && a.merchant.equals(merchant))
                .findFirst().orElse(null);
        String status = app != null ? "AlreadyRegistered" : "Registered";
        if (app == null) {
            app = new App();
            app.merchant = merchant;
            app.user = basic[0];
            app.appId = appId;
            app.token = UUID.randomUUID().toString();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            app.key = generator.generateKeyPair();
            apps.put(app.token, app);
        }
        return "<ns1:registerAppResponse xmlns:ns1=\"http://posregistration.services.adyen.com\"><ns1:result>"
                + "<registerAppStatus>" + status + "</registerAppStatus><token>" + app.token + "</token>"
                + "<clientSideEncryptionKey>" + Base64.getEncoder().encodeToString(app.key.getPublic().getEncoded())
                + "</clientSideEncryptionKey><currencies><currency>EUR</currency></currencies>"
                + "</ns1:result></ns1:registerAppResponse>";
    }

    private String registerDevice(Element request, App app) throws Fault {
        String terminalId = text(request, "terminalId");
        String serial = text(request, "terminalSerialNumber");
        if (terminalId.isEmpty() || serial.isEmpty() || !app.merchant.equals(text(request, "merchantAccount"))) {
            throw new Fault("terminalId, terminalSerialNumber and the app's merchantAccount are needed");
        }
        String[] old = devices.putIfAbsent(terminalId, new String[]{serial, app.merchant});
        if (old != null && !old[0].equals(serial)) {
            throw new Fault("Terminal " + terminalId + " is registered with another serial number");
        }
        return "<ns1:registerDeviceResponse xmlns:ns1=\"http://posregistration.services.adyen.com\"><ns1:result>"
                + "<registerDeviceStatus>" + (old == null ? "Registered" : "AlreadyRegistered")
                + "</registerDeviceStatus></ns1:result></ns1:registerDeviceResponse>";
    }

    /**
     * One action per terminal/batch of the content: SUBMIT what it does not hold yet, DELETE what it holds (a closed
     * batch once batchSync brought it, an open one once transactionSync brought transactions of it).
     */
    private String syncAction(Element request) {
        Map<String, Boolean> closed = new LinkedHashMap<>();
        for (Element item : children(child(request, "content"))) {
            closed.merge(text(item, "terminalId") + "/" + text(item, "batchId"), !"true".equals(text(item, "partial")),
                    Boolean::logicalOr);
        }
        StringBuilder actions = new StringBuilder();
        closed.forEach((key, batch) -> {
            boolean held = batch ? batches.containsKey(key)
                    : transactions.keySet().stream().anyMatch(k -> k.startsWith(key + "/"));
            String[] ids = key.split("/", 2);
            actions.append("<SyncActionItem><terminalId>").append(xml(ids[0])).append("</terminalId><batchId>")
                    .append(xml(ids[1])).append("</batchId><action>").append(held ? "DELETE" : "SUBMIT")
                    .append("</action></SyncActionItem>");
        });
        return "<ns1:syncActionResponse xmlns:ns1=\"http://posregistersync.services.adyen.com\"><ns1:result>"
                + "<pspReference>" + newReference() + "</pspReference>"
                + (actions.length() > 0 ? "<batchActionList>" + actions + "</batchActionList>" : "")
                + "</ns1:result></ns1:syncActionResponse>";
    }

    private String batchSync(Element request) {
        int rejected = 0, all = 0;
        for (Element batch : children(child(request, "batchSyncList"))) {
            all++;
            if (text(batch, "terminalId").isEmpty() || text(batch, "batchId").isEmpty()
                    || text(batch, "syncToProcessorData").isEmpty()) {
                rejected++;
            } else {
                batches.put(text(batch, "terminalId") + "/" + text(batch, "batchId"), text(batch, "syncToProcessorData"));
            }
        }
        return syncResult("batchSync", all, rejected);
    }

    private String transactionSync(Element request) {
        int rejected = 0, all = 0;
        for (Element tx : children(child(request, "transactionList"))) {
            all++;
            String key = text(tx, "terminalId") + "/" + text(tx, "batchId") + "/" + text(tx, "transactionId");
            String data = text(tx, "transactionData");
            String held = data.isEmpty() ? null : transactions.putIfAbsent(key, data);
            if (data.isEmpty() || held != null && !held.equals(data)) {
                rejected++;  // no data, or other data under an id it holds already
            }
        }
        return syncResult("transactionSync", all, rejected);
    }

    private String syncResult(String operation, int all, int rejected) {
        String status = all == 0 || rejected == all ? "FULLY_REJECTED" : rejected > 0 ? "PARTIAL_REJECTED" : "ACCEPTED";
        return "<ns1:" + operation + "Response xmlns:ns1=\"http://posregistersync.services.adyen.com\"><ns1:result>"
                + "<pspReference>" + newReference() + "</pspReference><status>" + status + "</status>"
                + (rejected > 0 || all == 0 ? "<rejectionCode>1</rejectionCode><rejectionMessage>" + rejected + " of "
                + all + " without ids or data, or in conflict with what it holds</rejectionMessage>" : "")
                + "</ns1:result></ns1:" + operation + "Response>";
    }

    private String logSync(String operation, Element request) {
        String data = text(request, operation.equals("logSync") ? "logData" : "data");
        boolean ok = !data.isEmpty() && !text(request, "timeStamp").isEmpty();
        if (ok) {
            logs.add(operation + " " + text(request, "timeStamp") + " " + text(request, "eventType") + " " + data);
        }
        return "<ns1:" + operation + "Response xmlns:ns1=\"http://posregistersync.services.adyen.com\"><ns1:result>"
                + "<status>" + (ok ? "ACCEPTED" : "ERROR") + "</status></ns1:result></ns1:" + operation + "Response>";
    }

    /** MOTO: the card travels in card.encrypted.json, encrypted with the public key that registerApp issued. */
    private String authoriseMoto(Element request, App app) throws Fault {
        Element payment = child(request, "paymentRequest");
        checkMerchant(payment, app.merchant);
        String encrypted = "";
        for (Element entry : children(child(payment, "additionalData"))) {
            if ("card.encrypted.json".equals(text(entry, "key"))) {
                encrypted = text(entry, "value");
            }
        }
        String card;
        try {
            card = decrypt(encrypted, app.key);
        } catch (Exception e) {
            return authorised(payment, app.merchant, "Unable to decrypt data");
        }
        return authorised(payment, app.merchant, refusal(field(card, "number"), field(card, "expiryMonth"),
                field(card, "expiryYear")));
    }

    /** A terminal's authorise, sent with Basic terminalId:serial of a registered device. */
    private String authorisePos(Element request, String[] basic) throws Exception {
        String[] device = devices.get(basic[0]);
        if (!device[0].equals(basic[1])) {
            throw new Unauthorized();
        }
        Element payment = child(request, "paymentRequest");
        checkMerchant(payment, device[1]);
        Element card = child(payment, "card");
        return authorised(payment, device[1],
                refusal(text(card, "number"), text(card, "expiryMonth"), text(card, "expiryYear")));
    }

    private void checkMerchant(Element payment, String merchant) throws Fault {
        if (!merchant.equals(text(payment, "merchantAccount"))) {
            throw new Fault("Invalid merchant account");
        }
    }

    /** Null when the card is good, else why it is refused. */
    private static String refusal(String number, String month, String year) {
        if (!luhn(number)) {
            return "101 Invalid card number";
        }
        try {
            int y = Integer.parseInt(year);
            YearMonth expiry = YearMonth.of(y < 100 ? 2000 + y : y, Integer.parseInt(month));
            return expiry.isBefore(YearMonth.now(ZoneOffset.UTC)) ? "Expired Card" : null;
        } catch (RuntimeException e) {
            return "Invalid expiry date";
        }
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    /** Keeps the payment and answers Authorised or Refused (Error when there is no amount to pay). */
    private String authorised(Element request, String merchant, String refusal) {
        Payment p = new Payment();
        p.pspReference = newReference();
        p.merchant = merchant;
        p.reference = text(request, "reference");
        p.currency = text(child(request, "amount"), "currency");
        try {
            p.value = Long.parseLong(text(child(request, "amount"), "value"));
        } catch (NumberFormatException e) {
            p.value = -1;
        }
        String authCode = "";
        if (p.currency.isEmpty() || p.value < 0) {
            p.result = "Error";
            refusal = "Amount missing or invalid";
        } else {
            p.result = refusal == null ? "Authorised" : "Refused";
            authCode = refusal == null ? String.valueOf(100000 + random.nextInt(900000)) : "";
        }
        payments.put(p.pspReference, p);
        return "<ns1:authoriseResponse xmlns:ns1=\"http://payment.services.adyen.com\"><ns1:paymentResult>"
                + (authCode.isEmpty() ? "" : "<authCode>" + authCode + "</authCode>")
                + "<pspReference>" + p.pspReference + "</pspReference>"
                + (refusal == null ? "" : "<refusalReason>" + xml(refusal) + "</refusalReason>")
                + "<resultCode>" + p.result + "</resultCode></ns1:paymentResult></ns1:authoriseResponse>";
    }

    /** refund, scheduleRefund, cancelOrRefund of a payment it authorised for this merchant; else a fault. */
    private String modify(String operation, Element request, String merchant) throws Fault {
        Element modification = child(request, "modificationRequest");
        checkMerchant(modification, merchant);
        String original = text(modification, "originalReference");
        Payment p = payments.get(original);
        if (p == null && original.isEmpty()) {  // a terminal payment whose PSP reference the app never got
            String reference = text(child(modification, "posRequestData"), "originatorsTransactionReference");
            p = payments.values().stream().filter(x -> !reference.isEmpty() && reference.equals(x.reference)
                    && merchant.equals(x.merchant)).findFirst().orElse(null);
        }
        if (p == null || !merchant.equals(p.merchant)) {
            throw new Fault("Original pspReference " + original + " is unknown");
        }
        if (!"Authorised".equals(p.result)) {
            throw new Fault("Payment " + p.pspReference + " is not authorised");
        }
        long amount = p.value - p.refunded;
        Element modificationAmount = child(modification, "modificationAmount");
        if (!operation.equals("cancelOrRefund")) {
            if (!p.currency.equals(text(modificationAmount, "currency"))) {
                throw new Fault("Currency does not match the payment's " + p.currency);
            }
            try {
                amount = Long.parseLong(text(modificationAmount, "value"));
            } catch (NumberFormatException e) {
                throw new Fault("Modification amount missing");
            }
        }
        synchronized (p) {
            if (p.refunded == p.value) {
                throw new Fault("Payment " + p.pspReference + " is refunded already");
            }
            if (amount <= 0 || amount > p.value - p.refunded) {
                throw new Fault("Refund of " + amount + " exceeds the " + (p.value - p.refunded) + " left of "
                        + p.pspReference);
            }
            p.refunded += amount;
        }
        String received = operation.equals("cancelOrRefund") ? "[cancelOrRefund-received]" : "[refund-received]";
        return "<ns1:" + operation + "Response xmlns:ns1=\"http://payment.services.adyen.com\"><ns1:modificationResult>"
                + "<pspReference>" + newReference() + "</pspReference><response>" + received + "</response>"
                + "</ns1:modificationResult></ns1:" + operation + "Response>";
    }

    /** The library's format: "v1$" + Base64(RSA-OAEP(aesKey)) + "$" + Base64(iv12 + AES-GCM data). */
    private static String decrypt(String cipherText, KeyPair key) throws Exception {
        String[] parts = cipherText.split("\\$");
        if (parts.length != 3 || !parts[0].equals("v1")) {
            throw new IllegalArgumentException("not client-side encrypted");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(parts[1]));
        byte[] ivAndData = Base64.getDecoder().decode(parts[2]);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(ivAndData, 0, 12)));
        return new String(aes.doFinal(ivAndData, 12, ivAndData.length - 12), StandardCharsets.UTF_8);
    }

    /** A string field of the card JSON (number and expiry hold no escapes). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private String newReference() {
        return String.valueOf(8800000000000000L + (random.nextLong() & Long.MAX_VALUE) % 100000000000000L);
    }

    private static String[] basicAuth(HttpExchange exchange) throws Unauthorized {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Unauthorized();
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? new String[]{pair, ""} : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }

    private static Element firstChild(Element parent) throws Fault {
        List<Element> all = children(parent);
        if (all.isEmpty()) {
            throw new Fault("Empty SOAP body");
        }
        return all.get(0);
    }

    /** The first descendant with that local name, or null. */
    private static Element child(Element parent, String localName) {
        NodeList found = parent == null ? null : parent.getElementsByTagNameNS("*", localName);
        return found == null || found.getLength() == 0 ? null : (Element) found.item(0);
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class Unauthorized extends Exception {
    }

    private static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }
}
