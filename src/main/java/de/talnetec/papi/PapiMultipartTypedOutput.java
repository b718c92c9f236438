/*
 * Assembles a multipart/form-data body from named parts. Each part precomputes its boundary line
 * and header block when added, and a running total is updated at the same time, so length() is
 * exact without writing anything. write() streams each part's boundary, headers and body in
 * insertion order, then the closing footer.
 */
package de.talnetec.papi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PapiMultipartTypedOutput implements PapiTypedOutput {

  private final List<Part> parts = new ArrayList<>();
  private final String boundary;
  /**
   * Closing delimiter, which starts with CRLF: with a 36-character UUID boundary it is 2 + 2 + 36
   * + 2 + 2 = 44 bytes, which is also the starting length.
   */
  private final byte[] footer;

  /**
   * Total bytes write() will emit: the footer plus every added part's size().
   */
  private int length;

  PapiMultipartTypedOutput(String boundary) {
    this.boundary = boundary;
    this.footer = buildBoundary(boundary, false, true);
    this.length = footer.length;
  }

  public PapiMultipartTypedOutput() {
    this(UUID.randomUUID().toString());
  }

  public void addPart(String name, PapiTypedOutput output) {
    if (name == null) throw new RuntimeException("Part name can not be null.");
    if (output == null) throw new RuntimeException("Part name=" + name + ": Output is null");
    // A negative length is rejected because it would corrupt both the summed total and the part's
    // Content-Length header.
    if (output.length() < 0) throw new RuntimeException("Part name=" + name + ": Output length is negative");

    // Only the first part omits the CRLF before its boundary, since no earlier body precedes it.
    Part part = new Part(name, output, boundary, parts.isEmpty());
    parts.add(part);

    length += part.size();
  }

  @Override public String mimeType() {
    return "multipart/form-data; boundary=" + boundary;
  }

  @Override public int length() {
    return length;
  }

  @Override public String fileName() {
    return null;
  }

  @Override public void write(OutputStream out) throws IOException {
    for (Part part : parts) {
      part.write(out);
    }

    out.write(footer);
  }

  public List<Part> getParts() {
    // The live list is returned, so length() counts only parts added through addPart.
    return parts;
  }

  /**
   * For boundary b: a middle part gives CRLF--b CRLF (7 bytes), the first part drops the leading
   * CRLF (5 bytes), and the last form is CRLF--b-- CRLF (9 bytes).
   */
  private static byte[] buildBoundary(String boundary, boolean isFirst, boolean isLast) {
    try {
      StringBuilder builder = new StringBuilder();

      if (!isFirst) {
        builder.append("\r\n");
      }

      builder.append("--").append(boundary);

      if (isLast) {
        builder.append("--");
      }

      builder.append("\r\n");

      return builder.toString().getBytes("UTF-8");
    } catch (IOException ex) {
      throw new RuntimeException("Error adding boundary", ex);
    }
  }

  private static byte[] buildHeader(String name, PapiTypedOutput output) {
    try {
      StringBuilder builder = new StringBuilder("Content-Disposition: form-data; name=\"");

      builder.append(name);

      // The filename attribute appears only when the output reports one, e.g. name="f";
      // filename="a.txt".
      if (output.fileName() != null) {
        builder.append("\"");
        builder.append("; filename=\"");
        builder.append(output.fileName());
      }

      builder.append("\"");
      builder.append("\r\nContent-Type: ");
      builder.append(output.mimeType());
      builder.append("\r\nContent-Length: ");
      builder.append(output.length());
      builder.append("\r\nContent-Transfer-Encoding: binary");
      builder.append("\r\n\r\n");

      return builder.toString().getBytes("UTF-8");
    } catch (IOException exception) {
      throw new RuntimeException("Unable to write multipart header", exception);
    }
  }

  public static final class Part {
    private final String name;
    private final PapiTypedOutput body;
    private final byte[] headerSubPart;
    private final byte[] boundarySubPart;

    private Part(String name, PapiTypedOutput body, String boundary, boolean isFirst) {
      this.name = name;
      this.body = body;
      this.headerSubPart = buildHeader(name, body);
      this.boundarySubPart = buildBoundary(boundary, isFirst, false);
    }

    /**
     * Must equal exactly what write() emits, since the enclosing length() is the sum of these
     * sizes.
     */
    public int size() {
      return body.length() + headerSubPart.length + boundarySubPart.length;
    }

    public void write(OutputStream out) throws IOException {
      out.write(boundarySubPart);
      out.write(headerSubPart);
      body.write(out);
    }

    public PapiTypedOutput getBody() {
      return body;
    }

    public String getName() {
      return name;
    }
  }
}
