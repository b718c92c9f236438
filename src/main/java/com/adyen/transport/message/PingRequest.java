/*
 * A ping whose payload is the fixed two bytes 0x00 0x01; parseData rejects any other payload,
 * including an empty one, with a ParseException.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

public class PingRequest extends AbstractMessage {

	private static final byte[] VERSION = { 0, 0x01 };

	public PingRequest() {
		super(MessageType.pingRequest, true);
	}

	/**
	 * Used by AbstractMessage.parse through reflection.
	 */
	public PingRequest(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		return VERSION;
	}

	@Override
	protected void parseData(byte[] content) throws IOException, ParseException {
		if (!Arrays.equals(content, VERSION)) {
			throw new ParseException("Invalid content/version mismatch", 0); //$NON-NLS-1$
		}
	}
}
