/*
 * Sends SOAP XML messages to a terminal device or to one of several service endpoints and returns
 * the raw reply text. Each public entry point picks a URL and a service class, then delegates to a
 * shared exchange. That exchange checks that the class has a public method with the requested
 * name, builds authorisation headers from the stored user name, password and token, and posts the
 * request. Device calls go through a Bluetooth handler or over HTTPS with device-specific TLS
 * settings, while service calls use the platform TLS defaults. A 401 becomes
 * NotAuthorizedException, and other non-200 replies return their error body.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAuthorizedException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PaymentService;
import com.adyen.services.payment.PosService;
import com.adyen.services.posregister.PosRegisterService;
import com.adyen.services.posregistersync.PosRegisterSyncService;
import com.adyen.services.posregistration.PosRegistrationService;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class RunSoapRequest {

    private static final String tag = "adyen-lib-" + RunSoapRequest.class.getSimpleName();

    public static final String WIFI_REMOTE_URL = "https://%s:8443/posregister/services/PosRegister/%s";
    /**
     * Only the SOAP version is filled in; exchange posts to this URL through UrlPostClient with
     * the Bluetooth connection handler.
     */
    private static final String BLUETOOTH_REMOTE_URL = "http://bluetooth-remote/posregister/services/PosRegister/%s";

    /**
     * Used when the device preferences hold no SOAP version.
     */
    public static final String DEFAULT_SOAP_VERSION = "v10";
    private static final String AUTHORIZATION = "authorization";
    /**
     * Name of the header that carries the stored token, sent alongside a user name or on its own
     * when forceAuth is set.
     */
    private static final String JAAS_TOKEN = "jaastoken";

    /**
     * These timeouts apply to the HTTP(S) path only; Bluetooth posts use
     * UrlPostClient.DEFAULT_BT_TIMEOUT.
     */
    private static final int HTTPS_CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int HTTPS_READ_TIMEOUT_MILLIS = 30000;

    /**
     * Targets the library's default device without forcing the token. If there is no default
     * device, the overload below throws NoDefaultDeviceException.
     */
    public static Object exchangeWithDevice(String selectMethod, String request, Context context) throws Exception {
        return exchangeWithDevice(selectMethod, request, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
    }

    public static Object exchangeWithDevice(String selectMethod, String request, DeviceInfo deviceInfo, Context context, boolean forceAuth) throws Exception {

        if (deviceInfo == null) {
            throw new NoDefaultDeviceException();
        }

        DevicePreferences devicePreferences = new DevicePreferences(context);
        String soapVersion = devicePreferences.getSoapVersion();
        String userName = null;
        // An unregistered device gets no user name, so no authorization header is sent unless
        // forceAuth adds the token.
        if (deviceInfo.isRegistered()) {
            userName = new Preferences(context).getUrlUsername();
        }

        if (Text.isEmptyOrNull(soapVersion)) {
            soapVersion = DEFAULT_SOAP_VERSION;
        }

        // set URL and eventually the mac address
        String url;
        // For Bluetooth, the device ID is also saved as the MAC address in DevicePreferences. For
        // Wi-Fi, Util.digitsToAddress turns the ID into the host address.
        if (deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) { // bluetooth
            devicePreferences.setMacAddress(deviceInfo.getDeviceId());
            url = String.format(BLUETOOTH_REMOTE_URL, soapVersion);
        } else {
            url = String.format(WIFI_REMOTE_URL, Util.digitsToAddress(deviceInfo.getDeviceId(), context), soapVersion);
        }

        Class<?> theClass = PosRegisterService.class; // hard coded from generated class

        String s = "exchanging " + selectMethod + " with device " + deviceInfo.toString();
        // Devices are never sent a password; authentication is by user name with the token, or by
        // the token alone when forceAuth is set.
        return exchange(url, userName, null, theClass, selectMethod, request, context, deviceInfo, forceAuth);

    }

    public static Object exchangeWithPspSync(String selectMethod, String request, Context context) throws Exception {
        String url = Constants.getPspSyncUrl();
        Class<?> theClass = PosRegisterSyncService.class;    // hard coded from generated class

        // With a null password, a user name and no token, basic auth is sent as "user:" with an
        // empty password.
        return exchange(url, null, theClass, selectMethod, request, context);

    }

    public static Object exchangeWithPspRegister(String selectMethod, String request, Context context, String password) throws Exception {
        String url = Constants.getPspRegisterUrl();
        Class<?> theClass = PosRegistrationService.class;    // hard coded from generated class
        // The caller's password counts only when no token is stored; with a token, basic auth
        // carries the user name alone.
        return exchange(url, password, theClass, selectMethod, request, context);
    }

    public static Object exchangeWithPspPos(String selectMethod, String request, Context context) throws Exception {
        String url = Constants.getPspPosUrl();
        Class<?> theClass = PosService.class;    // hard coded from generated class
        return exchange(url, null, theClass, selectMethod, request, context);
    }

    public static Object exchangeWithPspPayment(String selectMethod, String request, Context context) throws Exception {
        String url = Constants.getPspPaymentUrl();
        Class<?> theClass = PaymentService.class;    // hard coded from generated class
        return exchange(url, null, theClass, selectMethod, request, context);
    }

    /**
     * Shortcut for service endpoints: the user name always comes from Preferences, with no device
     * and no forced token, so the TLS setup uses platform defaults.
     */
    private static String exchange(String url, String theUrlPw, Class<?> selectClass, String selectMethod, String request, Context context) throws Exception {

        Preferences preferences = new Preferences(context);
        String userName = preferences.getUrlUsername();

        return exchange(url, userName, theUrlPw, selectClass, selectMethod, request, context, null, false);

    }

    private static String exchange(String url, String userName, String theUrlPw, Class<?> selectClass, String selectMethod, String request, Context context, DeviceInfo deviceInfo, boolean forceAuth) throws
            Exception {

        String thelibVersion = "1.9p22";

        String s = String.format("exchange started, using lib:%s", thelibVersion);

        String response = null;
        Method apiMethod = null;

        // The method is only looked up, never invoked. If no public method has that name, exchange
        // returns null without sending anything. The first name match wins, so overloads are not
        // told apart.
        Method[] methods = selectClass.getMethods();
        for (Method method : methods) {
            if (method.getName().equals(selectMethod)) {
                apiMethod = method;
                break;
            }
        }
        // now call the SELECTED METHOD

        if (apiMethod != null) {

            s = "method selected: " + apiMethod.getName();

            URL serviceReference = null;
            if (!Text.isEmptyOrNull(url)) {
                serviceReference = new URL(url);
            }

            Map<String, String> headers = new HashMap<>();

            String token = new Preferences(context).getToken();

            // Header rules: a user name without a token gives basic auth with the password (empty
            // when null). A user name with a token gives basic auth with an empty password plus
            // the token header. With no user name, neither header is sent unless forceAuth is set.
            if (!Text.isEmptyOrNull(userName)) {
                if (Text.isEmptyOrNull(token)) {
                    headers.put(AUTHORIZATION, mkBasicAuth(userName, theUrlPw == null ? "" : theUrlPw));
                } else {

                    String msg = "we have a token for user '" + userName + "'";

                    headers.put(AUTHORIZATION, mkBasicAuth(userName, "")); // just send user, not password
                    headers.put(JAAS_TOKEN, token);
                }
            }

            // Overwrites any token header set above with the same value, and adds it when there is
            // no user name.
            if (forceAuth) {
                headers.put(JAAS_TOKEN, token);
            }

            String msg = String.format("url:[%s]", url);

            // Bluetooth errors are logged and rethrown unchanged, so callers see the same
            // exception types as before.
            if (deviceInfo != null && deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT) { // bluetooth
                try {
                    // plain http:// url; the bluetooth handler does the actual transport
                    UrlPostClient urlPostClient = new UrlPostClient();
                    byte[] respBytes = urlPostClient.postToUrl(BtConnection.getHandler(), url, headers, request.getBytes(), UrlPostClient.DEFAULT_BT_TIMEOUT);
                    // Decoded as UTF-8, matching convertStreamToString on the HTTP path.
                    response = new String(respBytes, "UTF8");
                    XmlUtil.logPrettyXml(response);
                } catch (Exception e) {
                    LogDiagnose.e(tag, "FAILED", e, true);
                    throw e;
                }
            } else {
                HttpURLConnection connection = (HttpURLConnection) serviceReference.openConnection();

                // Only https URLs get the TLS setup below; an http URL is posted unchanged.
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

                    // devices use a self-signed certificate
                    if (deviceInfo != null) {
                        // Applies to device connections only; service endpoints keep the default
                        // hostname verification.
                        httpsConnection.setHostnameVerifier(new IgnoreHostNameVerifier());
                    }

                    SSLContext sslContext;

                    // Below Honeycomb a "TLS" context is requested, otherwise "SSL"; the protocols
                    // actually negotiated depend on the platform provider.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        sslContext = SSLContext.getInstance("TLS");
                    } else {
                        sslContext = SSLContext.getInstance("SSL");
                    }

                    if (deviceInfo != null) {
                        // Device connections use an empty key manager array and the
                        // DefaultTrustManager class to check server certificates.
                        sslContext.init(new KeyManager[0], new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
                    } else {
                        // With nulls, SSLContext falls back to the installed default key managers,
                        // trust managers and random source.
                        sslContext.init(null, null, null);
                    }

                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    httpsConnection.setSSLSocketFactory(socketFactory);
                }

                OutputStream os = null;
                InputStream is = null;

                // Entries from the header map are applied first, and the fixed SOAP headers are
                // set after them.
                for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                    connection.setRequestProperty(stringStringEntry.getKey(), stringStringEntry.getValue());
                }

                // The SOAPAction value is the full endpoint URL, not the method name.
                connection.setRequestProperty("SOAPAction", url);

                connection.setRequestProperty("content-type", "text/xml");

                // The length is taken from the same default-charset bytes that are written below,
                // so the header matches the body.
                connection.setRequestProperty("Content-Length", "" + request.getBytes().length);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(HTTPS_READ_TIMEOUT_MILLIS);

                try {

                    // READ THE RESPONSE
                    os = connection.getOutputStream();
                    // The body must be written before getResponseCode, which completes the request
                    // and blocks for up to the read timeout.
                    os.write(request.getBytes());
                    os.flush();

                    BufferedReader br = null;

                    // Only HTTP 200 is read as success; every other code goes to the branches
                    // below.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        response = convertStreamToString(is);
                        XmlUtil.logPrettyXml(response);
                    } else {
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // Callers such as RunRegisterApp catch this type to mark a failed
                            // login.
                            throw new NotAuthorizedException();
                        } else {
                            s = "response code: " + connection.getResponseCode();
                            // For other codes, the error body (for example a SOAP fault sent with
                            // status 500) is returned as the response instead of being thrown, so
                            // callers can parse it or extract an error from it.
                            InputStream errorStream = connection.getErrorStream();
                            if (errorStream == null) {
                                throw new IOException(s + " without body");
                            }
                            br = new BufferedReader(new InputStreamReader(errorStream));
                            String temp;

                            response = new String();
                            // readLine drops line breaks, so the returned body is the lines joined
                            // with nothing between them; this reader uses the platform default
                            // charset.
                            while ((temp = br.readLine()) != null) {
                                s = "response: " + temp;
                                response += temp;
                            }
                            br.close();
                        }
                    }

                } finally {
                    // Cleanup runs on both success and failure. Close errors are only logged, so
                    // they never replace the original exception or the response.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            LogDiagnose.e(tag, "error closing output stream", e, false);
                        }
                    }

                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            LogDiagnose.e(tag, "error closing input  stream", e, false);
                        }
                    }

                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        LogDiagnose.e(tag, "error disconnect connection", e, false);
                    }
                }
            }
        }
        return response;
    }

    /**
     * Builds an HTTP Basic header value. For example, "u" and "p" give "u:p", which Base64-encodes
     * to "dTpw", giving "Basic dTpw". NO_WRAP keeps the value on one line, as a header needs; the
     * bytes use the platform default charset.
     */
    protected static String mkBasicAuth(String theUser, String thePw) {
        String userPass = theUser + ":" + thePw;
        return "Basic " + new String(Base64.encode(userPass.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of 8192 chars and closes it even on failure; a
     * null stream yields an empty string.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[8192];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
}
