package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Answer to a PingRequest under the same connection id. Its payload is the same two version bytes
 * {0x00, 0x01}.
 */
public class PingResponse extends AbstractMessage {

	private static final byte[] VERSION = { 0, 0x01 };

	public PingResponse(Byte connectionId) {
		super(MessageType.pingResponse, true);
		setConnectionId(connectionId);
	}

	public PingResponse(MessageType messageType, boolean localInitiated) {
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
