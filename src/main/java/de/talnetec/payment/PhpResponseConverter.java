/*
 * Turns raw backend responses into typed payloads in two steps. convertToPhpBackendResponseEntity
 * parses the body into the generic envelope. convertToSuccessType then either returns the payload
 * or throws a PapiError built from the envelope's status. Callers run the two in that order and
 * pass the same raw response to both.
 */
package de.talnetec.payment;

import de.talnetec.papi.PapiConversionException;
import de.talnetec.papi.PapiError;
import de.talnetec.papi.PapiGsonConverter;
import de.talnetec.papi.PapiResponse;
import de.talnetec.papi.PapiTypedInput;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

final class PhpResponseConverter {

    private final PapiGsonConverter gsonConverter;

    PhpResponseConverter(PapiGsonConverter gsonConverter) {
        this.gsonConverter = gsonConverter;
    }

    /**
     * Judges success by the envelope's status code, not the transport status. A 2xx envelope
     * without a payload is a conversion error. Otherwise the error response takes the envelope's
     * code and message and keeps the original body and headers, so a transport 200 carrying status
     * code 401 is raised as an HTTP error with 401. A missing status raises IllegalStateException
     * rather than a PapiError.
     */
    public <SuccessType> SuccessType convertToSuccessType(final PapiResponse rawResponse,
                                                          final PhpBackendResponseEntity<SuccessType> responseEntity) {
        String url = rawResponse.getUrl();

        if (responseEntity.isSuccess()) {
            SuccessType success = responseEntity.getResponse();
            if (success == null) {
                PapiConversionException conversionException = new PapiConversionException("Json response doesn't contain the success entity of type");
                throw PapiError.conversionError(url, rawResponse, conversionException);
            }
            return success;
        }

        PhpBackendResponseEntity.PhpResponseStatusEntity phpStatus = responseEntity.getStatus();
        if (phpStatus == null) {
            throw new IllegalStateException("Something went wrong since response arrived without status");
        }

        int code = phpStatus.getHttpCode();
        // The placeholder keeps the error response's message non-null when the backend sends none.
        String message = phpStatus.getMessage() != null ? phpStatus.getMessage() : "<no status response message>";

        PapiResponse errorResponse = createErrorResponse(code, message, rawResponse);
        throw PapiError.httpError(url, errorResponse);
    }

    @SuppressWarnings("unchecked")
    public <SuccessType> PhpBackendResponseEntity<SuccessType> convertToPhpBackendResponseEntity(
            PapiResponse response,
            Class<SuccessType> successType) {
        final String url = response.getUrl();
        PapiTypedInput body = response.getBody();

        // A missing body is reported as an unexpected error, unlike a body that fails to parse,
        // which becomes a conversion error.
        if (body == null) {
            throw PapiError.unexpectedError(
                    url,
                    new Exception("Body is missing in the response"));
        }

        try {
            // This runtime Type carries successType as the type argument, which a plain Class
            // cannot express after erasure; the unchecked cast is needed for the same reason.
            Type type = new ParametrizedPhpResponse(PhpBackendResponseEntity.class, successType);
            return (PhpBackendResponseEntity<SuccessType>) gsonConverter.fromInput(body, type);
        } catch (PapiConversionException e) {
            throw PapiError.conversionError(url, response, e);
        }
    }

    private PapiResponse createErrorResponse(int code,
                                             String message,
                                             PapiResponse originalResponse) {
        return new PapiResponse(
                originalResponse.getUrl(),
                code,
                message,
                originalResponse.getBody(),
                originalResponse.getHeaders());
    }

    /**
     * Describes the type {@code PhpBackendResponseEntity<SuccessType>} so that {@code Gson}
     * can deserialize the generic response entity.
     */
    private static final class ParametrizedPhpResponse implements ParameterizedType {

        /**
         * rawType is the envelope class and successType its single type argument.
         */
        private Type rawType;
        private Type successType;

        private ParametrizedPhpResponse(Type rawType, Type successType) {
            this.rawType = rawType;
            this.successType = successType;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{successType};
        }

        @Override
        public Type getOwnerType() {
            // Null because the envelope is a top-level class with no enclosing type.
            return null;
        }

        @Override
        public Type getRawType() {
            return rawType;
        }
    }
}
