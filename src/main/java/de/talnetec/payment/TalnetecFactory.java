package de.talnetec.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.talnetec.papi.PapiError;
import de.talnetec.papi.PapiRestAdapter;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Create an instance of {@link de.talnetec.payment.Talnetec}
 */
public final class TalnetecFactory {
    private static final String ADYEN_PREFERENCES_NAME = "de.talnetec.adyen_preferences";
    private static final String CARD_BRAND_CACHE_PREFERENCES = "de.talnetec.card_brand_preferences";
    /**
     * LOCK guards talnetecInstance, because registrations can run on several threads at once:
     * every registerAsync call starts its own thread.
     */
    private static final Object LOCK = new Object();

    /**
     * Static instance. We keep it to not create it multiple times.
     */
    private static Talnetec talnetecInstance;

    /**
     * Use to register and create a Talnetec instance. This method should not be called on main thread.
     *
     * @param context {@link android.content.Context} of an activity from
     * @param userName login Username, provided by Talnetec
     * @param password login Password, provided by Talnetec
     * @param apiKey key provided by Talnetec
     * @return instance of Talnetec class
     * @throws de.talnetec.payment.TalnetecError
     */
    public static Talnetec registerAndWait(Context context, String userName, String password, String apiKey) {
        // registerForTalnetec blocks on the backend login and on terminal library registration, so
        // this blocking entry point refuses to run on the main thread.
        Utils.throwIfOnMainThread();
        return registerForTalnetec(context, userName, password, apiKey);
    }

    /**
     * Performs registration of the part of app. This method is asynchronous.
     * The registration can take several seconds. Once the registration is done
     * application will be notified via {@link de.talnetec.payment.TalnetecRegistrationListener}.<br/>
     *
     * You can assume that registration is done and Talnetec object is initialised when
     * {@link de.talnetec.payment.TalnetecRegistrationListener#onRegistered(Talnetec)} will be called.
     *
     *
     *
     * @param context {@link android.content.Context} of an activity from
     * @param userName login Username, provided by Talnetec
     * @param password login Password, provided by Talnetec
     * @param apiKey key provided by Talnetec
     * @param listener registration callback
     */
    public static void registerAsync(final Context context,
                                     final String userName,
                                     final String password,
                                     final String apiKey,
                                     final TalnetecRegistrationListener listener) {

        // Both listener callbacks are handed to this executor rather than being called from the
        // worker thread.
        final MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final Talnetec talnetec = registerForTalnetec(context, userName, password, apiKey);
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRegistered(talnetec);
                        }
                    });
                } catch (final TalnetecError error) {
                    mainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    private static Talnetec registerForTalnetec(Context context, String merchantUsername, String merchantPassword, String talnetecKey) {
        // The objects built below go into the shared instance and outlive this call, so they get
        // the application context, not the context passed in.
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        SharedPreferences adyenPreferences = applicationContext.getSharedPreferences(ADYEN_PREFERENCES_NAME, Context.MODE_PRIVATE);

        PhpRestAdapter phpRestAdapter = RestAdapters.phpRestAdapter(talnetecKey, packageName);
        PhpBackendApiFacade apiFacade = buildPhpBackendApiFacade(phpRestAdapter);
        AdyenLibraryCredentialsChecker adyenChecker = new AdyenLibraryCredentialsChecker(adyenPreferences);
        AdyenTerminalLibrary adyenTerminalLibrary = AdyenTerminalLibrary.newInstance(applicationContext, false);
        EventLogger eventLogger = new EventLogger(applicationContext);
        // Login has to come first: its session token and merchant id are needed for the authorized
        // adapter and the merchant logger below. The unauthorized facade serves only this login.
        SessionData sessionData = loginAndConfigure(merchantUsername, merchantPassword, apiFacade, adyenChecker, adyenTerminalLibrary, eventLogger);
        String sessionToken = sessionData.getToken();
        String merchantId = sessionData.getMerchantId();

        // Every backend call made by the payment client goes through this adapter, which carries
        // the session token.
        PhpRestAdapter authorizedRestAdapter = RestAdapters.authorizedPhpRestAdapter(sessionToken, talnetecKey, packageName);
        PhpBackendApiFacade phpBackendApiFacade = buildPhpBackendApiFacade(authorizedRestAdapter);

        EventMerchantLogger eventMerchantLogger = new EventMerchantLogger(eventLogger, merchantId);
        SharedPreferences cardBrandPreferences = applicationContext.getSharedPreferences(CARD_BRAND_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        File filesDir = applicationContext.getFilesDir();
        CardTypeIdentifier cardTypeIdentifier = resolveCardTypeIdentifier(cardBrandPreferences, filesDir);

        // A cached pool creates threads on demand and reuses idle ones, so the number of
        // concurrent tasks is not capped here.
        ExecutorService taskExecutor = Executors.newCachedThreadPool();
        Executor callbackExecutor = new MainThreadExecutor();

        PaymentClient paymentClient = new TalnetecPaymentClient(phpBackendApiFacade, taskExecutor, callbackExecutor, adyenTerminalLibrary, eventMerchantLogger, cardTypeIdentifier);

        // The first registration creates the shared Talnetec. Later ones keep that object and only
        // swap in the new client, so references the app already holds move to the new session.
        synchronized (LOCK) {
            if (talnetecInstance == null) {
                talnetecInstance = new Talnetec(paymentClient);
            } else {
                talnetecInstance.setPaymentClient(paymentClient);
            }
        }

        return talnetecInstance;
    }

    static SessionData loginAndConfigure(String merchantUsername,
                                                  String merchantPassword,
                                                  PhpBackendApiFacade phpBackendApiFacade,
                                                  AdyenLibraryCredentialsChecker adyenChecker,
                                                  AdyenTerminalLibrary adyenTerminalLibrary,
                                                  EventLogger eventLogger) {
        // These are declared outside the try so the AdyenError handler can log with what was
        // obtained. Both are still null if the login itself failed.
        AdyenCredentials adyenCredentials = null;
        EventMerchantLogger eventMerchantLogger = null;
        try {
            SessionData sessionData = phpBackendApiFacade.login(merchantUsername, merchantPassword, "");
            String merchantId = sessionData.getMerchantId();
            eventMerchantLogger = new EventMerchantLogger(eventLogger, merchantId);
            adyenCredentials = sessionData.getAdyenCredentials();

            // Terminal registration is skipped when the cached user matches the credentials this
            // login returned.
            boolean userRegistered = adyenChecker.isCurrentUser(adyenCredentials);
            if (!userRegistered) {
                // Don't keep last credentials because we are going to register another one
                adyenChecker.clearCachedUserData();

                String libraryVersion = adyenTerminalLibrary.getLibraryVersion();
                eventMerchantLogger.log("AdyenRegisterApp",
                        Events.dataFromAdyenCredentialsAndLib(adyenCredentials, libraryVersion));

                // Remove previous user. Register a new one
                if (adyenTerminalLibrary.hasRegisteredUser()) {
                    // Any user already registered in the library is removed before the one from
                    // this login is registered.
                    adyenTerminalLibrary.unregisterCurrentUser();
                }
                BlockingObservable<Void> observable = adyenTerminalLibrary.registerUserWithAdyen(adyenCredentials.getMerchantCode(), adyenCredentials.getUserName(), adyenCredentials.getPassword());
                observable.subscribe();
                // The credentials are cached only after subscribe returns without throwing. The
                // cache was cleared above, so a failed registration is retried on the next login.
                adyenChecker.updateCurrentUser(adyenCredentials);
                eventMerchantLogger.log("AdyenRegisterAppSuccess", Events.dataFromAdyenCredentials(adyenCredentials));
            }
            return sessionData;
        } catch (PapiError papiError) {
            throw resolvePapiError(papiError);
        } catch (AdyenError adyenError) {
            // The logger is null when the error happened before login returned.
            if (eventMerchantLogger != null) {
                eventMerchantLogger.log("AdyenRegisterAppFailed",
                        Events.dataFromAdyenAppRegisterError(adyenError, adyenCredentials));
            }
            throw resolveAdyenError(adyenError);
        } catch (Throwable e) {
            throw new TalnetecError(e.getMessage(), e);
        }
    }

    /**
     * The updater keeps its cache in the given preferences and files directory; the identifier it
     * currently holds is returned.
     */
    private static CardTypeIdentifier resolveCardTypeIdentifier(SharedPreferences preferences, File cacheDirectory) {
        PapiRestAdapter javaRestAdapter = RestAdapters.javaRestAdapter();
        CardTypeCacheUpdater cardTypeCacheUpdater = new CardTypeCacheUpdater(preferences, javaRestAdapter, cacheDirectory, new Gson());
        return cardTypeCacheUpdater.getLatestCardTypeIdentifier();
    }

    /**
     * A network failure maps to NetworkError and HTTP 403 to ConfigurationError. Any other
     * response maps to ServerError, and a non-network failure with no response maps to a plain
     * TalnetecError.
     */
    private static TalnetecError resolvePapiError(PapiError papiError) {
        if (papiError.isNetworkError()) {
            return new NetworkError(papiError.getMessage());
        } else {
            if (papiError.getResponse() != null) {
                if (papiError.getResponse().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    return new ConfigurationError(papiError.getMessage());
                } else {
                    return new ServerError(papiError.getMessage(), papiError.getCause());
                }
            } else {
                return new TalnetecError(papiError.getMessage());
            }
        }
    }

    private static TalnetecError resolveAdyenError(AdyenError adyenError) {
        // Every AdyenError that is not a network error is reported as a configuration problem.
        if (adyenError instanceof AdyenError.Network) {
            return new NetworkError(adyenError.getMessage());
        } else {
            return new ConfigurationError(adyenError.getMessage());
        }
    }

    private static PhpBackendApiFacade buildPhpBackendApiFacade(PhpRestAdapter apiAdapter) {
        PhpResponseConverter responseConverter = new PhpResponseConverter(RestAdapters.phpJsonConverter());
        return new PhpBackendApiFacade(responseConverter, apiAdapter);
    }

    /**
     * Only static methods are used; no instances are created.
     */
    private TalnetecFactory() {
    }
}
