/*
 * Turns request candidates into HTTP calls and their responses into objects. send() builds a
 * request: base plus relative URL, a converted body, copied headers, then the request interceptor.
 * It hands that request, with this adapter as executor, to the universal interceptor, whose result
 * is the response. execute() optionally logs the request and response and reads any streamed
 * response body fully into bytes. It returns the response for 2xx statuses; other statuses and I/O
 * failures become PapiError exceptions. Instances come from Builder, which fills in unset
 * collaborators with defaults.
 */
package de.talnetec.papi;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PapiRestAdapter implements PapiRequestExecutor {
  private static final String LOG_TAG = "Papi";

  /**
   * Base URL; each relative URL is appended to it by plain string concatenation.
   */
  private final String url;
  private final PapiClient client;
  private final PapiConverter converter;
  private final PapiRequestInterceptor interceptor;
  private final PapiUniversalInterceptor universalInterceptor;
  private final LogLevel logLevel;

  protected PapiRestAdapter(String url, PapiClient client, PapiConverter converter, PapiRequestInterceptor interceptor, PapiUniversalInterceptor universalInterceptor, LogLevel logLevel) {
    this.url = url;
    this.client = client;
    this.converter = converter;
    this.interceptor = interceptor;
    this.universalInterceptor = universalInterceptor;
    this.logLevel = logLevel;
  }

  /**
   * Build the full request from a request candidate, converting its body if necessary.
   *
   * @return the request to send.
   */
  private PapiRequest prepareRequest(PapiRequestCandidate requestData) {
    PapiRequestBuilder builder = new PapiRequestBuilder();

    // No slash is added or removed: base "a/" plus relative "b" gives "a/b", while "a" plus "b"
    // gives "ab".
    String fullUrl = url + requestData.getRelativeUrl();
    builder.setFullUrl(fullUrl);


    // Typed outputs are sent as they are, Strings are wrapped in a PapiTypedString, and any other
    // object goes through the converter (JSON by default).
    Object body = requestData.getBody();
    if (body != null) {
      if (body instanceof PapiTypedOutput) {
        builder.setBody((PapiTypedOutput) body);
      } else if (body instanceof String) {
        builder.setBody(new PapiTypedString((String) body));
      } else {
        builder.setBody(converter.toOutput(body));
      }
    }

    builder.setMethod(requestData.getMethod().name());

    builder.putAllHeaders(requestData.getHeaders());

    // The interceptor runs last, so it sees the final URL and method, and any header it puts
    // replaces a candidate header with the same key.
    interceptor.intercept(builder);

    return builder.build();
  }

  @Override
  public final PapiResponse execute(PapiRequest request) {
    String fullUrl = request.getUrl();

    try {
      // With logging on, the request body is written once into a byte array and that buffered copy
      // is sent, so the logged bytes are the bytes sent.
      PapiRequest requestToSend = logLevel.canLog() ? logAndReplaceRequest(request) : request;
      PapiResponse response = client.execute(requestToSend);
      // The status is read before the response is replaced; the replacements keep the same status
      // code anyway.
      int statusCode = response.getStatusCode();

      if (logLevel.canLog()) {
        response = logAndReplaceResponse(response);
      }

      // After this the body is either null or an in-memory byte array, and any streamed body has
      // been read and closed, so callers can read it more than once.
      response = readBodyToBytesIfNecessary(response);

      // e.g. 204 is returned, while 199 or 304 is thrown as an HTTP error carrying the buffered
      // response.
      if (statusCode >= 200 && statusCode < 300) { // 2XX == successful request
        return response;
      }

      // Any other status code is an HTTP error.
      throw PapiError.httpError(fullUrl, response);
    } catch (IOException ex) {
      // Any IOException from logging, the client or body reading is reported as a network error;
      // PapiError must be unchecked, since execute declares no checked exceptions.
      throw PapiError.networkError(fullUrl, ex);
    }
  }

  /**
   * Converts the buffered body to the requested class. A conversion failure whose cause is an
   * IOException is reported as a network error, matching the Gson converter's unwrapping; any
   * other failure becomes a conversion error that carries the response.
   */
  private <SuccessType> SuccessType parseSuccessResponse(PapiResponse response, Class<SuccessType> successType) {
    SuccessType returnedObject;

    try {
      returnedObject = (SuccessType) converter.fromInput(response.getBody(), successType);
    } catch (PapiConversionException ex) {
      if (ex.getCause() instanceof IOException) {
        throw PapiError.networkError(response.getUrl(), (IOException) ex.getCause());
      }
      throw PapiError.conversionError(response.getUrl(), response, ex);
    }

    return returnedObject;
  }

  /**
   * The caller gets either the converted object or an unchecked PapiError, never a raw exception.
   */
  public <SuccessType> SuccessType send(PapiRequestCandidate requestData, Class<SuccessType> successType) {
    PapiResponse response = sendWithoutParsing(requestData);
    return parseSuccessResponse(response, successType);
  }

  public PapiResponse send(PapiRequestCandidate requestData) {
    return sendWithoutParsing(requestData);
  }

  /**
   * Common path for both send methods; the universal interceptor receives the built request and
   * this adapter, and its return value is the response.
   */
  private PapiResponse sendWithoutParsing(PapiRequestCandidate requestData) {
    PapiRequest request = prepareRequest(requestData);
    return universalInterceptor.intercept(request, this);
  }

  /**
   * Log request headers and body. Consumes request body and returns wrapped, replacement {@code
   * PapiRequest} if necessary.
   */
  private PapiRequest logAndReplaceRequest(PapiRequest request) throws IOException {
    // Buffering first means any body is a PapiTypedByteArray, which the cast below relies on.
    PapiRequest bufferedRequest = readBodyToBytesIfNecessary(request);
    Log.d(LOG_TAG, "----> " + bufferedRequest.getMethod() + ' ' + bufferedRequest.getUrl());

    for (Map.Entry<String, String> headerEntry : bufferedRequest.getHeaders().entrySet()) {
      Log.d(LOG_TAG, headerEntry.getKey() + ": " + headerEntry.getValue());
    }

    PapiTypedOutput body = bufferedRequest.getBody();
    if (body != null) {
      String bodyMime = body.mimeType();
      if (bodyMime != null) {
        Log.d(LOG_TAG, "Content-Type: " + bodyMime);
      }
      long bodyLength = body.length();
      // Lengths below zero are treated as unknown and not logged.
      if (bodyLength > -1) {
        Log.d(LOG_TAG, "Content-Length: " + bodyLength);
      }
      Log.d(LOG_TAG, new String(((PapiTypedByteArray) bufferedRequest.getBody()).bytes(), "UTF-8"));
    }
    Log.d(LOG_TAG, "----> END");

    return bufferedRequest;
  }

  /**
   * Log response headers and body. Consumes response body and returns wrapped, replacement {@code
   * PapiResponse} if necessary.
   */
  private PapiResponse logAndReplaceResponse(PapiResponse response) throws IOException {
    // Buffering first means any body is a PapiTypedByteArray for the cast below, and the returned
    // copy can still be read by callers.
    PapiResponse bufferedResponse = readBodyToBytesIfNecessary(response);
    Log.d(LOG_TAG, "<---- " + bufferedResponse.getUrl());
    Log.d(LOG_TAG, bufferedResponse.getStatusCode() + " " + bufferedResponse.getMessage());

    for (Map.Entry<String, String> headerEntry : bufferedResponse.getHeaders().entrySet()) {
      // A null header key is printed as an empty name.
      Log.d(LOG_TAG, (headerEntry.getKey() != null ? headerEntry.getKey() : "") + ": " + headerEntry.getValue());
    }
    if (bufferedResponse.getBody() != null) {
      Log.d(LOG_TAG, new String(((PapiTypedByteArray) bufferedResponse.getBody()).bytes(), "UTF-8"));
    }
    Log.d(LOG_TAG, "<---- END");

    return bufferedResponse;
  }

  /**
   * If necessary, consume the response's body and return a new, replacement {@code PapiResponse} with
   * the body contents.
   */
  private PapiResponse readBodyToBytesIfNecessary(PapiResponse response) throws IOException {
    PapiTypedInput body = response.getBody();
    // Absent or already-buffered bodies pass through unchanged, so repeated calls do no further
    // work.
    if (body == null || body instanceof PapiTypedByteArray) {
      return response;
    }

    String bodyMime = body.mimeType();
    InputStream is = body.in();
    try {
      byte[] bodyBytes = inputStreamToBytes(is);
      body = new PapiTypedByteArray(bodyMime, bodyBytes);
      return replaceResponseBody(response, body);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * If necessary, consume the request's body and return a new, replacement {@code PapiRequest} with
   * the body contents.
   */
  private PapiRequest readBodyToBytesIfNecessary(PapiRequest request) throws IOException {
    PapiTypedOutput body = request.getBody();
    if (body == null || body instanceof PapiTypedByteArray) {
      return request;
    }

    String bodyMime = body.mimeType();
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    // The body is written into memory; the new request keeps the URL, the method and the same
    // header map.
    request.getBody().write(byteStream);
    byte[] bodyBytes = byteStream.toByteArray();

    body = new PapiTypedByteArray(bodyMime, bodyBytes);
    return new PapiRequest(request.getUrl(), request.getMethod(), body, request.getHeaders());
  }

  private PapiResponse replaceResponseBody(PapiResponse response, PapiTypedInput body) {
    return new PapiResponse(response.getUrl(), response.getStatusCode(), response.getMessage(), body, response.getHeaders());
  }

  /**
   * Reads until end of stream in chunks of at most 1024 bytes and leaves the stream open, e.g.
   * 2500 bytes take at least three reads (1024, 1024, 452).
   */
  public static byte[] inputStreamToBytes(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int nRead;
    byte[] data = new byte[1024];
    while ((nRead = in.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }

    return buffer.toByteArray();
  }

  /**
   * Collects optional collaborators; build() substitutes defaults for any still null:
   * PapiDefaults' client, converter and interceptors, and LogLevel.NONE.
   */
  public static class Builder {
    private String url;
    private PapiClient client;
    private PapiConverter converter;
    private PapiRequestInterceptor interceptor;
    private PapiUniversalInterceptor universalInterceptor;
    private LogLevel logLevel;

    public Builder(String url) {
      // A null, empty or whitespace-only base URL is rejected; otherwise the URL is stored
      // untrimmed.
      if (url == null || "".equals(url.trim())) {
        throw new IllegalArgumentException("Cannot create a builder with an empty endpoint");
      }

      this.url = url;
    }

    public Builder setClient(PapiClient client) {
      this.client = client;
      return this;
    }

    public Builder setConverter(PapiConverter converter) {
      this.converter = converter;
      return this;
    }

    public Builder setInterceptor(PapiRequestInterceptor interceptor) {
      this.interceptor = interceptor;
      return this;
    }

    public Builder setUniversalInterceptor(PapiUniversalInterceptor interceptor) {
      this.universalInterceptor = interceptor;
      return this;
    }

    public Builder setLogLevel(LogLevel logLevel) {
      this.logLevel = logLevel;
      return this;
    }

    public PapiRestAdapter build() {
      if (client == null) {
        client = PapiDefaults.client();
      }
      if (converter == null) {
        converter = PapiDefaults.converter();
      }
      if (interceptor == null) {
        interceptor = PapiDefaults.interceptor();
      }
      if (universalInterceptor == null) {
        universalInterceptor = PapiDefaults.universalInterceptor();
      }
      if (logLevel == null) {
        logLevel = LogLevel.NONE;
      }

      return new PapiRestAdapter(url, client, converter, interceptor, universalInterceptor, logLevel);

    }
  }

  /**
   * Mutable request under construction that is shared with the request interceptor. Headers start
   * empty and accumulate. setBody is private, so only the adapter sets the body, while
   * interceptors can change the URL, method and headers.
   */
  public static class PapiRequestBuilder {
    private String fullUrl;
    private String method;
    private Map<String, String> headers = new HashMap<>();
    private PapiTypedOutput body;

    public PapiRequestBuilder() {
    }

    public void setFullUrl(String fullUrl) {
      this.fullUrl = fullUrl;
    }

    public void setMethod(String method) {
      this.method = method;
    }

    public void putAllHeaders(Map<String, String> headers) {
      this.headers.putAll(headers);
    }

    public void putHeader(String key, String value) {
      this.headers.put(key, value);
    }

    private void setBody(PapiTypedOutput body) {
      this.body = body;
    }

    /**
     * The live header map goes into the request, so later changes to this builder's headers also
     * show in the built request.
     */
    public PapiRequest build() {
      return new PapiRequest(fullUrl, method, body, headers);
    }
  }

  public enum LogLevel {
    FULL, NONE;

    /**
     * True only for FULL.
     */
    boolean canLog() {
      return this != LogLevel.NONE;
    }
  }
}
