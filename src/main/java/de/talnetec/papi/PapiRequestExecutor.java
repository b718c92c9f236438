/*
 * Sends a prepared request synchronously and returns its response, declaring no checked
 * exceptions.
 */
package de.talnetec.papi;

public interface PapiRequestExecutor {
  PapiResponse execute(PapiRequest request);
}
