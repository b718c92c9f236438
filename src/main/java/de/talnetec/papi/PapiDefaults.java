/*
 * Supplies the collaborators the adapter's builder uses when none were set: a new
 * PapiUrlConnectionClient, a Gson converter with a fresh Gson, and no-op interceptors.
 */
package de.talnetec.papi;

import com.google.gson.Gson;

class PapiDefaults {

  static PapiClient client() {
    return new PapiUrlConnectionClient();
  }

  static PapiConverter converter() {
    return new PapiGsonConverter(new Gson());
  }

  static PapiRequestInterceptor interceptor() {
    return PapiRequestInterceptor.NONE;
  }

  static PapiUniversalInterceptor universalInterceptor() {
    return PapiUniversalInterceptor.NONE;
  }
}
