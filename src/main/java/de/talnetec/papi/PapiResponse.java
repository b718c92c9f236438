/*
 * Holds one received response: its URL, status code, status message, optional body and headers.
 * URL, message and headers must be non-null, or an IllegalArgumentException is thrown. The status
 * code is not range-checked, and the body may be null.
 */
package de.talnetec.papi;

import java.util.Map;

public class PapiResponse {
  private final String url;
  private final int statusCode;
  private final String message;
  private final PapiTypedInput body;
  private final Map<String, String> headers;

  public PapiResponse(String url, int statusCode, String message, PapiTypedInput body, Map<String, String> headers) {
    if (url == null) {
      throw new IllegalArgumentException("Url is null");
    }
    if (message == null) {
      throw new IllegalArgumentException("Message is null");
    }
    if (headers == null) {
      throw new IllegalArgumentException("Headers are null");
    }

    this.url = url;
    this.statusCode = statusCode;
    this.message = message;
    this.body = body;
    this.headers = headers;
  }

  public String getUrl() {
    return url;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getMessage() {
    return message;
  }

  public PapiTypedInput getBody() {
    return body;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
