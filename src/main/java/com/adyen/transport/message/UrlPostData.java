package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * One chunk of a post body (types 5, 7, 9, 11). Payload: the chunk bytes as they are. The bytes
 * are copied on construction, so the caller may reuse its buffer.
 */
public class UrlPostData extends AbstractMessage {

	private byte[] bytes;

	public UrlPostData(MessageType messageType, Byte connectionId, byte[] bytes) {
		super(messageType, true);
		setConnectionId(connectionId);
		this.bytes = bytes.clone();
	}

	public UrlPostData(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		return bytes;
	}

	@Override
	protected void parseData(byte[] data) throws IOException, ParseException {
		bytes = data;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
