/*
 * Abstraction for the transport that sends one request and returns its response.
 */
package de.talnetec.papi;

import java.io.IOException;

public interface PapiClient {
  PapiResponse execute(PapiRequest request) throws IOException;
}
