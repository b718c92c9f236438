package de.talnetec.payment;

import com.google.gson.GsonBuilder;

import de.talnetec.papi.PapiGsonConverter;
import de.talnetec.papi.PapiRequestInterceptor;
import de.talnetec.papi.PapiRestAdapter;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * Builds the adapters for the backend servers of {@link BuildConfig}. The PHP backend is signed
 * with HMAC keyed by the app's API key; authorized calls also carry the session token.
 */
final class RestAdapters {
    private static final String HEADER_SESSION_TOKEN = "X-Session-Token";
    private static final String HEADER_APPLICATION_ID = "X-ApplicationID";

    static PhpRestAdapter phpRestAdapter(String apiKey, String packageName) {
        return phpRestAdapter(signedBuilder(apiKey, packageName));
    }

    static PhpRestAdapter authorizedPhpRestAdapter(String sessionToken, String apiKey, String packageName) {
        return phpRestAdapter(signedBuilder(apiKey, packageName)
                .setInterceptor(headerInterceptor(HEADER_SESSION_TOKEN, sessionToken)));
    }

    /**
     * Unsigned; serves the card-type ranges.
     */
    static PapiRestAdapter javaRestAdapter() {
        return new PapiRestAdapter.Builder(BuildConfig.JAVA_BASE_SERVER_URL).build();
    }

    /**
     * Unsigned, since the service has no API key; the app is named by its package.
     */
    static EventLoggingRestAdapter eventLoggingRestAdapter(String packageName) {
        PapiRestAdapter restAdapter = new PapiRestAdapter.Builder(BuildConfig.LOGGING_URL)
                .setInterceptor(headerInterceptor(HEADER_APPLICATION_ID, packageName))
                .build();
        return new EventLoggingRestAdapter(restAdapter);
    }

    /**
     * Field names as declared unless annotated; backend dates are read as UTC.
     */
    static PapiGsonConverter phpJsonConverter() {
        return new PapiGsonConverter(new GsonBuilder()
                .registerTypeAdapter(Date.class, new BackendJavaDateDeserializer())
                .create());
    }

    private static PhpRestAdapter phpRestAdapter(PapiRestAdapter.Builder builder) {
        return new PhpRestAdapter(builder.build(), new PhpResponseConverter(phpJsonConverter()));
    }

    private static PapiRestAdapter.Builder signedBuilder(String apiKey, String packageName) {
        HmacCalculator hmacCalculator = new HmacCalculator(apiKey.getBytes(Charset.forName("UTF-8")));
        return new PapiRestAdapter.Builder(BuildConfig.BASE_SERVER_URL)
                .setUniversalInterceptor(new HmacRequestInterceptor(hmacCalculator, packageName));
    }

    private static PapiRequestInterceptor headerInterceptor(final String name, final String value) {
        return new PapiRequestInterceptor() {
            @Override
            public void intercept(PapiRestAdapter.PapiRequestBuilder request) {
                request.putHeader(name, value);
            }
        };
    }

    private RestAdapters() {
    }
}
