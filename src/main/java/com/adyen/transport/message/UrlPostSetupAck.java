/*
 * Tells the opener whether its post was set up. The local constructor always uses type
 * urlPostSetupAck, while the second takes whatever type the parser found.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Answer to a UrlPostSetup (type 4). Payload: one byte, the ordinal of the status
 * (0 Online_Url_Accepted, 1 Offline, 2 Failed).
 */
public class UrlPostSetupAck extends AbstractMessage {

	public enum Status {
		Online_Url_Accepted, Offline, Failed
	}

	private Status status;

	public UrlPostSetupAck(Byte connectionId, Status status) {
		super(MessageType.urlPostSetupAck, true);
		setConnectionId(connectionId);
		this.status = status;
	}

	public UrlPostSetupAck(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		// Reordering Status constants changes the wire values; a null status throws here.
		return new byte[] { (byte) status.ordinal() };
	}

	@Override
	protected void parseData(byte[] data) throws IOException, ParseException {
		// This is a signed-byte check. For example, 0x02 gives Failed, while 0x03 or 0xFF raises
		// ParseException.
		if (data.length != 1 || data[0] < 0 || data[0] >= Status.values().length) {
			throw new ParseException("Invalid urlPostSetupAck status", 0);
		}
		status = Status.values()[data[0]];
	}

	public Status getStatus() {
		return status;
	}
}
