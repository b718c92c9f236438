/*
 * Hook that may change a request builder's URL, method or headers before the request is built;
 * NONE does nothing.
 */
package de.talnetec.papi;

public interface PapiRequestInterceptor {
  PapiRequestInterceptor NONE = new PapiRequestInterceptor() {
    @Override
    public void intercept(PapiRestAdapter.PapiRequestBuilder request) {
    }
  };

  void intercept(PapiRestAdapter.PapiRequestBuilder request);
}
