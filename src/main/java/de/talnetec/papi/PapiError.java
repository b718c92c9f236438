package de.talnetec.papi;

import java.io.IOException;

/**
 * Unchecked failure of a request. It carries the response when the server answered, and tells
 * network failures apart from the rest.
 */
public class PapiError extends RuntimeException {
  private final PapiResponse response;
  private final boolean networkError;

  private PapiError(String message, PapiResponse response, boolean networkError, Throwable cause) {
    super(message, cause);
    this.response = response;
    this.networkError = networkError;
  }

  public static PapiError httpError(String url, PapiResponse response) {
    return new PapiError(url + ": " + response.getStatusCode() + " " + response.getMessage(), response, false, null);
  }

  public static PapiError networkError(String url, IOException exception) {
    return new PapiError(url + ": " + exception.getMessage(), null, true, exception);
  }

  public static PapiError conversionError(String url, PapiResponse response, PapiConversionException exception) {
    return new PapiError(url + ": " + exception.getMessage(), response, false, exception);
  }

  /**
   * The first argument is the url, or a short description where there is none.
   */
  public static PapiError unexpectedError(String url, Throwable exception) {
    return new PapiError(url + ": " + exception.getMessage(), null, false, exception);
  }

  public boolean isNetworkError() {
    return networkError;
  }

  /**
   * Null when no HTTP response was received or it is not the cause of the error.
   */
  public PapiResponse getResponse() {
    return response;
  }
}
