/*
 * The error text is sent as raw UTF-8 with no length prefix; the whole payload is the text.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Ends a post with an error (types 13, 15). Payload: the message as UTF-8 bytes (empty for null).
 */
public class UrlPostFailed extends AbstractMessage {

	private String message;

	public UrlPostFailed(MessageType messageType, Byte connectionId, String message) {
		super(messageType, true);
		setConnectionId(connectionId);
		this.message = message;
	}

	public UrlPostFailed(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		// A null message goes out as zero bytes, and parseData turns that back into an empty
		// string rather than null.
		return message == null ? new byte[0] : message.getBytes("UTF-8");
	}

	@Override
	protected void parseData(byte[] data) throws IOException, ParseException {
		message = new String(data, "UTF-8");
	}

	public String getMessage() {
		return message;
	}
}
