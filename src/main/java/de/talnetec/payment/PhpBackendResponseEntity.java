/*
 * Gson model of the backend's reply envelope: a status block with code, message and incident id,
 * the typed payload under "response", and a meta block that may carry a session token. Success is
 * judged from the status code inside the body.
 */
package de.talnetec.payment;

import com.google.gson.annotations.SerializedName;

/* package */ class PhpBackendResponseEntity<SuccessType> {

    @SerializedName("status")
    private PhpResponseStatusEntity mStatus;

    @SerializedName("response")
    private SuccessType mResponse;

    @SerializedName("meta")
    private PhpResponseMetaEntity mMeta;

    public PhpResponseStatusEntity getStatus() {
        return mStatus;
    }

    public SuccessType getResponse() {
        return mResponse;
    }

    public PhpResponseMetaEntity getMeta() {
        return mMeta;
    }

    /**
     * A missing status counts as code 0, so it is never a success; a code of 204 is a success, and
     * 300 is not.
     */
    public boolean isSuccess() {
        int httpCode = mStatus != null ? mStatus.getHttpCode() : 0;
        return httpCode >= 200 && httpCode < 300;
    }

    /* package */ static class PhpResponseStatusEntity {

        @SerializedName("code")
        private int mHttpCode;

        @SerializedName("message")
        private String mMessage;

        @SerializedName("incident_id")
        private String mIncidentId;

        public int getHttpCode() {
            return mHttpCode;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getIncidentId() {
            return mIncidentId;
        }
    }

    /* package */ static class PhpResponseMetaEntity {

        /**
         * The token arrives nested as {"session_token": {"content": ...}}; the getter flattens it
         * and returns null when the nested object is absent.
         */
        @SerializedName("session_token")
        private SessionToken mSessionToken;

        public String getSessionToken() {
            return mSessionToken != null ? mSessionToken.mValue : null;
        }

        private static final class SessionToken {
            @SerializedName("content")
            private String mValue;
        }
    }
}
