/*
 * Acknowledges a failed post with a single status byte; Status has one constant, so the payload is
 * always 0x00.
 */
package com.adyen.transport.message;

import java.io.IOException;
import java.text.ParseException;

/**
 * Answer to a UrlPostFailed (types 14, 16). Payload: one byte, the ordinal of the status (0 Ok).
 */
public class UrlPostFailedAck extends AbstractMessage {

	public enum Status {
		Ok
	}

	private Status status;

	public UrlPostFailedAck(MessageType messageType, Byte connectionId, Status status) {
		super(messageType, true);
		setConnectionId(connectionId);
		this.status = status;
	}

	public UrlPostFailedAck(MessageType messageType, boolean localInitiated) {
		super(messageType, localInitiated);
	}

	@Override
	protected byte[] constructData() throws IOException {
		// status is set only by the sending constructor or by parseData, so calling this on a
		// parse-side instance before parsing throws.
		return new byte[] { (byte) status.ordinal() };
	}

	@Override
	protected void parseData(byte[] data) throws IOException, ParseException {
		// Only a payload of exactly one byte equal to 0 is accepted; for example, {0x01} or an
		// empty payload raises ParseException.
		if (data.length != 1 || data[0] != 0) {
			throw new ParseException("Invalid urlPostFailedAck status", 0);
		}
		status = Status.Ok;
	}
}
