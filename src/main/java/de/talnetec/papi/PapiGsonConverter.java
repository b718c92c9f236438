/*
 * Converts objects to and from JSON with a supplied Gson instance, always using UTF-8. Output is
 * serialized eagerly into a byte array wrapped in a JSON typed output, so its length is known
 * before anything is written. Input is parsed straight from the body's stream, and that stream is
 * closed afterwards whatever the outcome.
 */
package de.talnetec.papi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class PapiGsonConverter implements PapiConverter {
  private final Gson gson;

  public PapiGsonConverter(Gson gson) {
    this.gson = gson;
  }

  @Override public PapiTypedOutput toOutput(Object object) {
    try {
      return new JsonTypedOutput(gson.toJson(object).getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("Unknown encoding");
    }
  }

  @Override public Object fromInput(PapiTypedInput input, Type type) throws PapiConversionException {
    InputStreamReader in = null;
    try {
      in = new InputStreamReader(input.in(), "UTF-8");
      return gson.fromJson(in, type);
    } catch (IOException e) {
      throw new PapiConversionException(e.getMessage(), e);
    } catch (JsonParseException e) {
      Throwable cause = e.getCause();
      // A cause whose class is exactly IOException is unwrapped so callers testing the cause with
      // instanceof IOException can report it as a network failure rather than bad JSON; subclasses
      // of IOException fail this equality check and stay wrapped.
      if(cause != null && cause.getClass().equals(IOException.class)) {
        throw new PapiConversionException(cause.getMessage(), cause);
      } else {
        throw new PapiConversionException(e.getMessage(), e);
      }
    } finally {
      // Closing the reader also closes the body's stream; a failure while closing is ignored so it
      // cannot replace the parsed result or an exception already thrown.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  private static final class JsonTypedOutput implements PapiTypedOutput {

    private final byte[] bytes;

    private final String mimeType;

    private JsonTypedOutput(byte[] bytes) {
      this.mimeType = "application/json; charset=UTF-8";
      this.bytes = bytes;
    }

    @Override public String fileName() {
      return null;
    }

    @Override public String mimeType() {
      return mimeType;
    }

    @Override public int length() {
      return bytes.length;
    }

    @Override public void write(OutputStream out) throws IOException {
      out.write(bytes);
    }
  }
}
