/*
 * Checked exception for failures while turning a response body into an object, optionally carrying
 * the underlying cause.
 */
package de.talnetec.papi;

public class PapiConversionException extends Exception {
  public PapiConversionException(String message) {
    super(message);
  }

  public PapiConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
