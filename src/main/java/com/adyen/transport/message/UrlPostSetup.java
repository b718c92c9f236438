/*
 * The sender builds it from url, headers and length, and constructData serialises them with
 * DataOutputStream. The receiving side creates it empty and fills it with parseData from the same
 * layout. Headers keep insertion order on both sides.
 */
package com.adyen.transport.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens a post (type 3). Payload, all integers big-endian, each string as a 2-byte length followed
 * by that many UTF-8 bytes:
 * <pre>
 * | url (string) | contentLength (4, signed; -1 = unknown) | header count (2) | count x (name (string), value (string)) |
 * </pre>
 */
public class UrlPostSetup extends AbstractMessage {

	private String url;
	/**
	 * Never null, so getHeaders always returns a map; a header name repeated on the wire keeps its
	 * last value.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private int contentLength;

	public UrlPostSetup(String url, Map<String, String> headers, int contentLength) {
		super(MessageType.urlPostSetup, true);
		this.url = url;
		if (headers != null) {
			// Copies the caller's map, so later changes to that map do not reach the message.
			this.headers.putAll(headers);
		}
		this.contentLength = contentLength;
	}

	public UrlPostSetup(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		writeString(out, url);
		// Written as four big-endian bytes, so -1 goes out as FF FF FF FF.
		out.writeInt(contentLength);
		// writeShort keeps only the low 16 bits, so a count above 65535 wraps; the reader reads it
		// back unsigned.
		out.writeShort(headers.size());
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			writeString(out, entry.getKey());
			writeString(out, entry.getValue());
		}
		out.flush();
		return bos.toByteArray();
	}

	@Override
	protected void parseData(byte[] data) throws IOException, ParseException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			url = readString(in);
			contentLength = in.readInt();
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				// Java evaluates arguments left to right, so the name is read before its value.
				headers.put(readString(in), readString(in));
			}
		} catch (IOException e) {
			// A truncated payload surfaces as an EOFException and is rethrown as ParseException,
			// like the other messages' parse errors.
			throw new ParseException("Invalid urlPostSetup: " + e.getMessage(), 0);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		// Null is sent as an empty string, so a null url or header value arrives as empty. For
		// example, "abc" is written as 00 03 61 62 63.
		byte[] bytes = (s == null ? "" : s).getBytes("UTF-8");
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException {
		// The length is read unsigned, from 0 to 65535.
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public int getContentLength() {
		return contentLength;
	}
}
