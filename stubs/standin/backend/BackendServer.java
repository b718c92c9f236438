/*
 * Stand-in for the payment SDK's backend servers (the hosts of de.talnetec.payment.BuildConfig), which can't be had
 * here; it is not the real service. Written from what the SDK sends and reads:
 * - BASE_SERVER_URL: POST /user/login (a plain sign-in stand-in: it accepts the user names and passwords it is
 *   configured with and hands back a session token, the merchant id and the PSP credentials), and
 *   /transaction/register-confirm, /transaction/update (form or multipart with the signature), /transaction/cancel,
 *   which keep each transaction and answer from what they were sent. Requests must carry a valid HMAC, responses
 *   carry the envelope and the response HMAC, both keyed by the app's API key. Refusals come as HTTP 200 with the
 *   code in the envelope: 403 wrong sign-in or request signature, 401 unknown session token, 400/404/409 for
 *   transaction calls with bad fields, of an unknown transaction, or of one already finished;
 * - JAVA_BASE_SERVER_URL: GET /v1/get-iin-and-aid-ranges/{hash}, the card-type ranges of card-ranges.json
 *   (an empty list when the client already holds them);
 * - LOGGING_URL: POST /fapi/v1/logs, the event logs, which it keeps.
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.talnetec.payment.BuildConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.Tls;

/**
 * Binds one HTTPS server per BuildConfig URL and runs each handler while holding this instance's
 * lock, so the user, session, transaction and event maps see one request at a time; a thrown
 * exception is answered with HTTP 500. php parses a form or multipart body into Parts, then checks
 * the method and the HMAC (which fails until setApiKey is called) before routing. login maps a
 * fresh token to the User. register stores a Transaction under both its transaction stub and its
 * payment stub, so update finds it by payment and cancel by transaction; both pass finishable
 * before finish records the card fields.
 */
public final class BackendServer {

    public static final String CARD_RANGES = "stubs/standin/backend/card-ranges.json";
    private static final String[] CARD_FIELDS = {"aid", "auth_code", "account", "pan_seq", "card_scheme", "method",
            "expiry", "iin", "icc", "psp_payment_id", "issue_date"};

    private final List<HttpServer> servers = new ArrayList<>();
    private final byte[] cardRanges;
    private final String phpPath;
    private String apiKey;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, Transaction> payments = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();

    private BackendServer() throws IOException {
        cardRanges = Files.readAllBytes(Paths.get(CARD_RANGES));
        phpPath = new URL(BuildConfig.BASE_SERVER_URL).getPath();
    }

    /** Serves the three hosts of BuildConfig on their addresses of stubs/hosts. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        backend.serve(BuildConfig.BASE_SERVER_URL, "/", backend::php);
        backend.serve(BuildConfig.JAVA_BASE_SERVER_URL, "/v1/get-iin-and-aid-ranges/", backend::cardRanges);
        backend.serve(BuildConfig.LOGGING_URL, "/fapi/v1/logs", backend::logs);
        return backend;
    }

    /** The app's API key: requests must be signed with it, and responses are. */
    public synchronized BackendServer setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    /** A merchant login that it accepts, and the PSP credentials it hands back for it. */
    public synchronized BackendServer addUser(String userName, String password, String merchantAccount,
                                              String wsUser, String wsPassword) {
        users.put(userName, new User(password, "merchant-" + (users.size() + 1), merchantAccount, wsUser, wsPassword));
        return this;
    }

    /** The event logs uploaded so far. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void serve(String baseUrl, String path, final Handler handler) throws IOException {
        URL url = new URL(baseUrl);
        HttpServer server = Tls.server(InetAddress.getByName(url.getHost()).getHostAddress());
        server.createContext(url.getPath().replaceAll("/$", "") + path, exchange -> {
            try {
                synchronized (BackendServer.this) {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), null);
            } finally {
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
    }

    // ---- PHP backend: envelope, HMAC, session token ----

    private void php(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().substring(phpPath.length());
        if (path.startsWith("/transaction/signature/") && "GET".equals(exchange.getRequestMethod())) {
            Transaction t = payments.get(path.substring("/transaction/signature/".length()));
            if (t == null || t.signature == null) {
                send(exchange, 404, "{\"error\":\"no signature\"}".getBytes(StandardCharsets.UTF_8), null);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, t.signature, null);
            }
            return;
        }
        Map<String, Part> fields = new LinkedHashMap<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        boolean multipart = contentType.startsWith("multipart/form-data");
        if (multipart) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), fields);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            envelope(exchange, 405, "Method not allowed", null, null);
        } else if (!signatureValid(exchange, multipart ? formOf(fields) : body, fields)) {
            envelope(exchange, 403, "Invalid request signature", null, null);
        } else if ("/user/login".equals(path)) {
            login(exchange, fields);
        } else {
            User user = sessions.get(exchange.getRequestHeaders().getFirst("X-Session-Token"));
            if (user == null) {
                envelope(exchange, 401, "Invalid session token", null, null);
            } else if ("/transaction/register-confirm".equals(path)) {
                register(exchange, user, fields);
            } else if ("/transaction/update".equals(path)) {
                Transaction t = payments.get(value(fields, "payment_stub"));
                boolean rejected = "1".equals(value(fields, "rejected"));
                if (!rejected && value(fields, "pay_code") == null) {
                    envelope(exchange, 400, "pay_code or rejected is required", null, null);
                } else if (finishable(exchange, user, t)) {
                    finish(exchange, t, fields, rejected ? "rejected" : "paid");
                }
            } else if ("/transaction/cancel".equals(path)) {
                Transaction t = transactions.get(value(fields, "transaction_stub"));
                if (finishable(exchange, user, t)) {
                    finish(exchange, t, fields, "canceled");
                }
            } else {
                envelope(exchange, 404, "Unknown call " + path, null, null);
            }
        }
    }

    private void login(HttpExchange exchange, Map<String, Part> fields) throws Exception {
        User user = users.get(value(fields, "username"));
        if (user == null || !user.password.equals(value(fields, "password"))) {
            envelope(exchange, 403, "Wrong user name or password", null, null);
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        JsonObject psp = new JsonObject();
        psp.addProperty("psp", "ADYEN");
        psp.addProperty("merchantCode", user.merchantAccount);
        psp.addProperty("username", user.wsUser);
        psp.addProperty("password", user.wsPassword);
        JsonObject handler = new JsonObject();
        handler.add("psps", array(psp));
        JsonObject option = new JsonObject();
        option.addProperty("type", "CARD");
        option.add("handlers", array(handler));
        JsonObject merchant = new JsonObject();
        merchant.addProperty("id_marketplace_merchant", user.merchantId);
        merchant.add("payment_options", array(option));
        JsonObject sessionToken = new JsonObject();
        sessionToken.addProperty("content", token);
        JsonObject meta = new JsonObject();
        meta.add("session_token", sessionToken);
        envelope(exchange, 200, "OK", merchant, meta);
    }

    private void register(HttpExchange exchange, User user, Map<String, Part> fields) throws Exception {
        String amount = value(fields, "amount");
        String currency = value(fields, "currency");
        String externalId = value(fields, "external_id");
        String[] coordinates = String.valueOf(exchange.getRequestHeaders().getFirst("X-Coordinates")).split(", ");
        try {
            if (new BigDecimal(amount).signum() <= 0 || new BigDecimal(amount).scale() > 2) {
                throw new IllegalArgumentException("amount");
            }
            Currency.getInstance(currency);
            Double.parseDouble(coordinates[0]);
            Double.parseDouble(coordinates[1]);
        } catch (RuntimeException e) {
            envelope(exchange, 400, "Invalid amount, currency or coordinates", null, null);
            return;
        }
        if (externalId == null || externalId.isEmpty() || !"Adyen".equals(value(fields, "psp"))) {
            envelope(exchange, 400, "external_id and psp Adyen are required", null, null);
            return;
        }
        Transaction t = new Transaction(user, externalId);
        t.payment.addProperty("payment_stub", "pay-" + UUID.randomUUID());
        t.payment.addProperty("state", "pending");
        t.payment.addProperty("amount", amount);
        t.payment.addProperty("currency", currency);
        t.payment.addProperty("terminal_id", value(fields, "terminal_id"));
        t.payment.addProperty("latitude", coordinates[0]);
        t.payment.addProperty("longitude", coordinates[1]);
        t.payment.addProperty("updated_date_utc", now());
        transactions.put(t.stub, t);
        payments.put(t.payment.get("payment_stub").getAsString(), t);
        envelope(exchange, 200, "OK", t.toJson(), null);
    }

    private boolean finishable(HttpExchange exchange, User user, Transaction t) throws Exception {
        if (t == null || t.user != user) {
            envelope(exchange, 404, "Unknown transaction", null, null);
        } else if (!"registered".equals(t.state)) {
            envelope(exchange, 409, "Transaction is already " + t.state, null, null);
        } else {
            return true;
        }
        return false;
    }

    /** Update (paid or rejected) or cancel: the card data it was sent goes into the payment. */
    private void finish(HttpExchange exchange, Transaction t, Map<String, Part> fields, String state) throws Exception {
        for (String name : CARD_FIELDS) {
            if (fields.containsKey(name)) {
                t.payment.addProperty(name, value(fields, name));
            }
        }
        Part signature = fields.get("payer_signature");
        if (signature != null) {
            t.signature = signature.bytes;
            t.payment.addProperty("payer_signature_image_url", BuildConfig.BASE_SERVER_URL + "/transaction/signature/"
                    + t.payment.get("payment_stub").getAsString());
        }
        if ("rejected".equals(state)) {
            t.payment.addProperty("rejected", "1");
        }
        t.state = state;
        t.payment.addProperty("state", state);
        t.payment.addProperty("updated_date_utc", now());
        envelope(exchange, 200, "OK", t.toJson(), null);
    }

    private void envelope(HttpExchange exchange, int code, String message, JsonElement response, JsonObject meta)
            throws Exception {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        status.addProperty("incident_id", UUID.randomUUID().toString());
        JsonObject envelope = new JsonObject();
        envelope.add("status", status);
        envelope.add("response", response);
        envelope.add("meta", meta);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, envelope.toString().getBytes(StandardCharsets.UTF_8), apiKey);
    }

    /** The request HMAC over method, full URL, application id, body hash, file checksums and timestamp. */
    private boolean signatureValid(HttpExchange exchange, byte[] body, Map<String, Part> fields) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        String checksums = headers.getFirst("X-File-Checksum");
        for (Part part : fields.values()) {
            if (part.fileName != null) {
                Adler32 adler32 = new Adler32();
                adler32.update(part.bytes);
                if (checksums == null
                        || !Arrays.asList(checksums.split(";")).contains(part.fileName + "=" + adler32.getValue())) {
                    return false;
                }
            }
        }
        String bodyHash = b64(MessageDigest.getInstance("SHA-256").digest(body));
        String stringToSign = exchange.getRequestMethod() + "\n"
                + "https://" + headers.getFirst("Host") + exchange.getRequestURI() + "\n"
                + headers.getFirst("X-ApplicationID") + "\n"
                + bodyHash + "\n"
                + (checksums == null ? "" : headers.getFirst("X-File-Checksumalgorithm") + "\n" + checksums + "\n")
                + headers.getFirst("X-HMAC-Timestamp");
        return apiKey != null && bodyHash.equals(headers.getFirst("X-Body-Hash"))
                && hmac(apiKey, stringToSign).equals(headers.getFirst("X-HMAC"));
    }

    // ---- card-type ranges and event logs (not signed) ----

    /** The form-encoded text of the non-image fields: what the client hashes for a multipart body. */
    private static byte[] formOf(Map<String, Part> fields) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Part> field : fields.entrySet()) {
            if (!field.getValue().contentType.contains("image")) {
                form.append(form.length() > 0 ? "&" : "")
                        .append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value(fields, field.getKey()), "UTF-8"));
            }
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void cardRanges(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String hash = path.substring(path.lastIndexOf('/') + 1);
        boolean current = hash.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cardRanges)));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, current ? "[]".getBytes(StandardCharsets.UTF_8) : cardRanges, null);
    }

    private void logs(HttpExchange exchange) throws Exception {
        JsonArray uploaded = null;
        try {
            uploaded = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("events");
            for (JsonElement event : uploaded) {
                event.getAsJsonObject().get("event").getAsString();
            }
        } catch (RuntimeException e) {
            uploaded = null;
        }
        if (uploaded == null || exchange.getRequestHeaders().getFirst("X-ApplicationID") == null
                || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 400, "{\"error\":\"events and X-ApplicationID are required\"}".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        for (JsonElement event : uploaded) {
            events.add(event.getAsJsonObject());
        }
        send(exchange, 200, ("{\"received\":" + uploaded.size() + "}").getBytes(StandardCharsets.UTF_8), null);
    }

    // ---- helpers ----

    /** Sends the body; with a key, signs it as the client checks: X-Body-Hash, X-HMAC-Timestamp, X-HMAC. */
    private static void send(HttpExchange exchange, int status, byte[] body, String key) throws IOException {
        if (key != null) {
            try {
                String bodyHash = b64(MessageDigest.getInstance("SHA-256").digest(body));
                String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
                exchange.getResponseHeaders().set("X-Body-Hash", bodyHash);
                exchange.getResponseHeaders().set("X-HMAC-Timestamp", timestamp);
                exchange.getResponseHeaders().set("X-HMAC", hmac(key, status + "\n" + bodyHash + "\n" + timestamp));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static String value(Map<String, Part> fields, String name) {
        Part part = fields.get(name);
        return part == null ? null : new String(part.bytes, StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, Part> fields) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), new Part("text/plain", null,
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /** multipart/form-data: each part's name, file name, content type and bytes, in order. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, Part> fields) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (!chunk.startsWith("\r\n") || headerEnd < 0) {
                continue;
            }
            String headers = chunk.substring(2, headerEnd);
            String content = chunk.substring(headerEnd + 4, chunk.length() - 2);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("Content-Type: (.*)").matcher(headers);
            if (name.find()) {
                fields.put(name.group(1), new Part(type.find() ? type.group(1).trim() : "text/plain",
                        file.find() ? file.group(1) : null, content.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
    }

    private static final class Part {
        final String contentType;
        final String fileName;
        final byte[] bytes;

        Part(String contentType, String fileName, byte[] bytes) {
            this.contentType = contentType;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private static final class User {
        final String password;
        final String merchantId;
        final String merchantAccount;
        final String wsUser;
        final String wsPassword;

        User(String password, String merchantId, String merchantAccount, String wsUser, String wsPassword) {
            this.password = password;
            this.merchantId = merchantId;
            this.merchantAccount = merchantAccount;
            this.wsUser = wsUser;
            this.wsPassword = wsPassword;
        }
    }

    /** A registered transaction with its one sale payment; state registered, then paid, rejected or canceled. */
    private static final class Transaction {
        final User user;
        final String stub = "trx-" + UUID.randomUUID();
        final String externalId;
        final JsonObject payment = new JsonObject();
        String state = "registered";
        byte[] signature;

        Transaction(User user, String externalId) {
            this.user = user;
            this.externalId = externalId;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("transaction_stub", stub);
            json.addProperty("external_id", externalId);
            json.addProperty("state", state);
            json.addProperty("updated_date_utc", payment.get("updated_date_utc").getAsString());
            json.add("payments", array(payment));
            return json;
        }
    }
}
