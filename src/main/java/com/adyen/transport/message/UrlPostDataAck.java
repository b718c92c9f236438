/*
 * Built locally with a status to answer a received chunk, or created empty and filled by parseData
 * from the wire.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Answer to a UrlPostData (types 6, 8, 10, 12). Payload: one byte, the ordinal of the status
 * (0 Ok, 1 Final, 2 Closed).
 */
public class UrlPostDataAck extends AbstractMessage {

	public enum Status {
		Ok, Final, Closed
	}

	private Status status;

	public UrlPostDataAck(MessageType messageType, Byte connectionId, Status status) {
		super(messageType, true);
		setConnectionId(connectionId);
		this.status = status;
	}

	public UrlPostDataAck(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		// The ordinal is the wire value, so reordering or inserting Status constants changes the
		// protocol; a null status throws here.
		return new byte[] { (byte) status.ordinal() };
	}

	@Override
	protected void parseData(byte[] data) throws IOException, ParseException {
		// Java bytes are signed, so the < 0 test rejects raw values 128 to 255. For example, 0x02
		// maps to Closed and 0x03 throws.
		if (data.length != 1 || data[0] < 0 || data[0] >= Status.values().length) {
			throw new ParseException("Invalid urlPostDataAck status", 0);
		}
		status = Status.values()[data[0]];
	}

	public Status getStatus() {
		return status;
	}
}
