/*
 * Builds an application/x-www-form-urlencoded body in memory: each added field has its name and
 * value URL-encoded as UTF-8 and is appended to a byte buffer. That buffer supplies both the
 * reported length and the bytes written.
 */
package de.talnetec.papi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

public class PapiFormUrlEncodedTypedOutput implements PapiTypedOutput {

  final ByteArrayOutputStream content = new ByteArrayOutputStream();

  public void addField(String name, String value) {
    try {
      name = URLEncoder.encode(name, "UTF-8");
      value = URLEncoder.encode(value, "UTF-8");

      // A separator goes only between fields, e.g. addField("q", "a b") then addField("n", "1")
      // yields q=a+b&n=1, which is 9 bytes.
      if (content.size() > 0) {
        content.write("&".getBytes("UTF-8"));
      }
      content.write(name.getBytes("UTF-8"));
      content.write("=".getBytes("UTF-8"));
      content.write(value.getBytes("UTF-8"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String mimeType() {
    return "application/x-www-form-urlencoded; charset=UTF-8";
  }

  @Override
  public int length() {
    return content.size();
  }

  @Override
  public String fileName() {
    return null;
  }

  @Override
  public void write(OutputStream out) throws IOException {
    out.write(content.toByteArray());
  }
}
