package com.adyen.adyenpos.generic;

import android.net.Uri;

import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;

/**
 * General constants and PSP URLs per server mode
 */
public class Constants {

    // local constants
    /** Date format used */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    /** Character encoding used */
    public static final String UTF8 = "UTF8";
    /** Prefix that is used to prepend to the log tag */
    public static final String LOG_TAG_PREFIX = "adyen-lib-";

    // default URLs for the different requests
    public static final String PSP_REGISTER_URL =
            "https://ca-live.adyen.com/ca/servlet/soap/PosRegistration/v3";
    public static final String PSP_SYNC_URL =
            "https://pal-live.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
    public static final String PSP_POS_URL = "https://pal-live.adyen.com/pal/servlet/soap/Pos";
    public static final String PSP_PAYMENT_URL =
            "https://pal-live.adyen.com/pal/servlet/soap/Payment";

    /** Timeout (seconds) for devices and therefore payment methods */
    public static final int DEVICE_TIMEOUT = 60;

    /**
     * Extract the host name from the ca url
     *
     * @return the host name
     */
    public static String getCaHostName() {
        // The host follows the current server mode, because it is taken from getPspRegisterUrl.
        final String url = getPspRegisterUrl();
        final String returnVal;
        if (url != null) {
            returnVal = Uri.parse(url).getHost();
        } else {
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Extract the host name from the pal url
     *
     * @return the host name
     */
    public static String getPalHostName() {
        // The pal host is taken from the sync URL. In every environment the POS and payment URLs
        // use the same host, as the constants show.
        final String url = getPspSyncUrl();
        final String returnVal;
        if (url != null) {
            returnVal = Uri.parse(url).getHost();
        } else {
            returnVal = null;
        }
        return returnVal;
    }

    // production: https://ca-live.adyen.com/ca/
    // test: https://ca-test.adyen.com/ca/
    // retrieve the url for the CA PSP registration
    public static String getPspRegisterUrl() {
        final String url;
        try {
            // Any mode other than DEV, BETA or TEST falls to the live URL. The four getters repeat
            // this switch, so a new mode has to be added to each of them.
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_REGISTER_URL;
                    break;
                case BETA:
                    url = Beta.PSP_REGISTER_URL;
                    break;
                case TEST:
                    url = Test.PSP_REGISTER_URL;
                    break;
                default:
                    url = PSP_REGISTER_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            // Before registration no server mode is available, so the live URL is used.
            return PSP_REGISTER_URL;
        }
        return url;
    }

    // production: https://pal-live.adyen.com/pal/
    // test:       https://pal-test.adyen.com/pal/
    // retrieve the url for the PAL registration
    public static String getPspSyncUrl() {
        final String url;
        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_SYNC_URL;
                    break;
                case BETA:
                    url = Beta.PSP_SYNC_URL;
                    break;
                case TEST:
                    url = Test.PSP_SYNC_URL;
                    break;
                default:
                    url = PSP_SYNC_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            return PSP_SYNC_URL;
        }
        return url;
    }

    // production: https://pal-live.adyen.com/pal/
    // test:       https://pal-test.adyen.com/pal/
    // retrieve the url for the POS requests
    public static String getPspPosUrl() {
        final String url;
        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_POS_URL;
                    break;
                case BETA:
                    url = Beta.PSP_POS_URL;
                    break;
                case TEST:
                    url = Test.PSP_POS_URL;
                    break;
                default:
                    url = PSP_POS_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            return PSP_POS_URL;
        }
        return url;
    }

    // production: https://pal-live.adyen.com/pal/
    // test:       https://pal-test.adyen.com/pal/
    // retrieve the url for the payment requests
    public static String getPspPaymentUrl() {
        final String url;
        try {
            switch (LibraryReal.getLib().getServerMode()) {
                case DEV:
                    url = Dev.PSP_PAYMENT_URL;
                    break;
                case BETA:
                    url = Beta.PSP_PAYMENT_URL;
                    break;
                case TEST:
                    url = Test.PSP_PAYMENT_URL;
                    break;
                default:
                    url = PSP_PAYMENT_URL;
                    break;
            }
        } catch (NotYetRegisteredException e) {
            return PSP_PAYMENT_URL;
        }
        return url;
    }

    /**
     * PSP URLs for the Dev environment
     */
    public class Dev {
        /**
         * Dev, Beta and Test are non-static inner classes, but these fields are compile-time
         * constants, so they can be read as Constants.Dev.PSP_REGISTER_URL without any instance.
         */
        public static final String PSP_REGISTER_URL =
                "https://dev1.adyen.com/ca/servlet/soap/PosRegistration/v3";
        public static final String PSP_SYNC_URL =
                "https://dev1.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
        public static final String PSP_POS_URL = "https://dev1.adyen.com/pal/servlet/soap/Pos";
        public static final String PSP_PAYMENT_URL =
                "https://dev1.adyen.com/pal/servlet/soap/Payment";
    }

    /**
     * PSP URLs for the Beta environment
     */
    public class Beta {
        public static final String PSP_REGISTER_URL =
                "https://ca-beta.adyen.com/ca/servlet/soap/PosRegistration/v3";
        public static final String PSP_SYNC_URL =
                "https://pal-beta.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
        public static final String PSP_POS_URL =
                "https://pal-beta.adyen.com/pal/servlet/soap/Pos";
        public static final String PSP_PAYMENT_URL =
                "https://pal-beta.adyen.com/pal/servlet/soap/Payment";
    }

    /**
     * PSP URLs for the Test environment
     */
    public class Test {
        public static final String PSP_REGISTER_URL =
                "https://ca-test.adyen.com/ca/servlet/soap/PosRegistration/v3";
        public static final String PSP_SYNC_URL =
                "https://pal-test.adyen.com/pal/servlet/soap/PosRegisterSync/v4";
        public static final String PSP_POS_URL =
                "https://pal-test.adyen.com/pal/servlet/soap/Pos";
        public static final String PSP_PAYMENT_URL =
                "https://pal-test.adyen.com/pal/servlet/soap/Payment";
    }
}
