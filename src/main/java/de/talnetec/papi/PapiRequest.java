/*
 * Holds one fully built request passed to the client: full URL, method name, optional body and
 * headers. URL and method are required and rejected with a RuntimeException when null. Body and
 * headers are stored as given, so either may be null.
 */
package de.talnetec.papi;

import java.util.Map;

public class PapiRequest {
  private String url;
  private String method;
  private PapiTypedOutput body;
  private Map<String, String> headers;

  public PapiRequest(String url, String method, PapiTypedOutput body, Map<String, String> headers) {
    if (url == null) {
      throw new RuntimeException("Url can not be null");
    }

    if (method == null) {
      throw new RuntimeException("Method can not be null");
    }

    this.url = url;
    this.method = method;
    this.body = body;
    this.headers = headers;
  }

  public String getUrl() {
    return url;
  }

  public String getMethod() {
    return method;
  }

  public PapiTypedOutput getBody() {
    return body;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
