/*
 * Describes a request before the adapter completes it: a URL relative to the adapter's base, an
 * HTTP method, an untyped body and extra headers. The three factory methods differ only in whether
 * they supply the body and the headers. When omitted, the body becomes null and the headers an
 * empty map.
 */
package de.talnetec.papi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PapiRequestCandidate {

  /**
   * A private copy of the caller's headers, so later changes to that map do not reach this
   * candidate. A null map passed to createWithBodyAndHeaders fails in putAll with a
   * NullPointerException.
   */
  private final Map<String, String> headers = new HashMap<>();
  private final String relativeUrl;
  private final PapiHttpMethod method;
  /**
   * May be a typed output, a String or any object for the converter; null means no body.
   */
  private final Object body;

  private PapiRequestCandidate(String relativeUrl, PapiHttpMethod method, Object body, Map<String, String> headers) {
    this.relativeUrl = relativeUrl;
    this.method = method;
    this.body = body;
    this.headers.putAll(headers);
  }

  public static PapiRequestCandidate create(String relativeUrl, PapiHttpMethod method) {
    return new PapiRequestCandidate(relativeUrl, method, null, Collections.<String, String>emptyMap());
  }

  public static PapiRequestCandidate createWithBody(String relativeUrl, PapiHttpMethod method, Object body) {
    return new PapiRequestCandidate(relativeUrl, method, body, Collections.<String, String>emptyMap());
  }

  public static PapiRequestCandidate createWithBodyAndHeaders(String relativeUrl, PapiHttpMethod method, Object body, Map<String, String> headers) {
    return new PapiRequestCandidate(relativeUrl, method, body, headers);
  }

  public String getRelativeUrl() {
    return relativeUrl;
  }

  public PapiHttpMethod getMethod() {
    return method;
  }

  public Object getBody() {
    return body;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }
}
