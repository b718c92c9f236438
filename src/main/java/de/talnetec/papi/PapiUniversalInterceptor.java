/*
 * Lets a caller wrap request execution; the NONE instance passes each request straight to the
 * executor, unchanged.
 */
package de.talnetec.papi;

public interface PapiUniversalInterceptor {
    PapiUniversalInterceptor NONE = new PapiUniversalInterceptor() {
        @Override
        public PapiResponse intercept(PapiRequest request, PapiRequestExecutor requestExecutor) {
            return requestExecutor.execute(request);
        }
    };

    PapiResponse intercept(PapiRequest request, PapiRequestExecutor requestExecutor);
}
