/*
 * Frames messages for a byte-stream transport and reads them back. A frame is a one-byte message
 * type id, then a one-byte connection id, then a variable-length size field, then the payload,
 * then one CRC8 byte over the payload. Subclasses only supply and consume the payload through
 * constructData and parseData, while construct and parse handle the framing. parse picks the
 * concrete class from MessageType and creates it by reflection. A connection id must be set before
 * construct is called, while parse sets it itself before handing over the payload.
 */
package com.adyen.transport.message;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.Util;
import com.adyen.transport.CRC8;
import com.adyen.transport.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.zip.Checksum;

public abstract class AbstractMessage {

	private static final String tag = "adyen-lib-"+AbstractMessage.class.getSimpleName();
	private final MessageType messageType;
	private final boolean localInitiated;
	/**
	 * Volatile so that an id set on one thread is seen by construct on another. construct copies
	 * it into a local once, so the null check and the write use the same value.
	 */
	private volatile Byte connectionId;
	protected AbstractMessage(final MessageType messageType, boolean localInitiated) {
		this.messageType = messageType;
		this.localInitiated = localInitiated;
	}
	abstract protected byte[] constructData() throws IOException;
	/**
	 * Sizes below 128 take one byte. Sizes from 128 to 255 take a 0x81 marker plus one byte, and
	 * sizes up to 65535 take 0x82 plus two bytes, high byte first. For example, 200 is written as
	 * 0x81 0xC8 and 300 as 0x82 0x01 0x2C. Larger payloads are refused, so no frame carries more
	 * than 65535 payload bytes.
	 */
	protected static void writeLengthBytes(ByteArrayOutputStream buf, int length) throws IOException {
		if (length< 128) {
			buf.write((byte) length);
		} else if (length < 256) {
			buf.write(0x81);
			buf.write((byte) length);
		} else if (length < 65536) {
			buf.write(0x82);
			buf.write((byte) (length / 256));
			buf.write((byte) (length % 256));
		} else {
			throw new IOException("Message data too long: " + length);
		}
	}

	/**
	 * Reverses writeLengthBytes. The first mask keeps only the sign bit and bit 0, so 0x81 takes
	 * the one-byte branch. The second mask keeps the sign bit and bit 1, so 0x82 takes the
	 * two-byte branch. A first byte with the sign bit set that matches neither branch stays
	 * negative and is rejected below.
	 */
	protected static int getLengthFromLengthBytes(InputStream in) throws IOException {
		byte c = (byte) in.read();
		int length = 0;

		// a negative first byte marks a one- or two-byte length that follows
		if ((c & ~0x7e) == -127) {
			length = in.read();
		} else if ((c & ~0x7d) == -126) {
			// For 0x01 then 0x2C this gives (1 << 8) + 44 = 300.
			length = (in.read() << 8);
			length += in.read();
		} else {
			length = c;
		}
		if (length < 0) {
			throw new IOException("Invalid message length " + length);
		}
		return length;
	}

	abstract protected void parseData(byte[] data) throws IOException, ParseException;

	/**
	 * The payload is built first, so constructData still runs when a missing connection id later
	 * aborts the frame; the partly written buffer is then dropped.
	 */
	public final byte[] construct() throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] data = constructData();
		// A null payload is sent as an empty one, with length byte 0 and the CRC8 of zero bytes.
		if (data == null) {
			data = new byte[0];
		}
		try {
			bos.write(messageType.getMessageTypeId());
			Byte localConnectionId = connectionId;
			if (localConnectionId != null) {
				bos.write(localConnectionId);
			} else {
				throw new IOException("Message doesnot contain a connectionId");
			}
			writeLengthBytes(bos, data.length);
			bos.write(data);
			Checksum checksum = new CRC8();
			checksum.update(data, 0, data.length);
			// Only the low eight bits of the checksum go on the wire, matching the single byte
			// that parse compares.
			bos.write((byte) (checksum.getValue() & 0xFF));
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}

	/**
	 * Reads exactly one frame and returns the matching subclass with its payload already parsed. A
	 * null stream is treated like a closed connection. An unknown type id raises a ParseException,
	 * and so does a short payload read, whose error offset is the byte count actually read. A CRC
	 * mismatch raises an IOException.
	 */
	public static AbstractMessage parse(InputStream in) throws IOException, ParseException {
		int messageTypeId = -1;
		if (in != null) {
			messageTypeId = in.read();
		}
		if (messageTypeId == -1) {
			throw new IOException("Connection closed");
		}
		MessageType mt = MessageType.toMessageType(messageTypeId);
		if (mt == null) {
			throw new ParseException("Unknown messageType "+messageTypeId, 1);
		}
		byte connectionId = (byte) in.read();
		int length = getLengthFromLengthBytes(in);
		byte[] data = new byte[length];
		// An empty payload skips the read, but its CRC byte is still read and checked.
		if (length > 0) {
			int read = SocketUtil.read(in, data, 0, length);
			if (read != length) {
				throw new ParseException("MessageType: "+mt.name()+" Failed to read data got:"+read+" expected:"+length, read);
			}
		}
		if (AdyenBuildConfig.DEBUG) {
			new StringBuilder().append("MessageType: ")
					.append(mt.name()).append(" data: ")
					.append(Util.getCondensedString(new String(data)))
					.append(" length:").append(length);
		}
		Checksum checksum = new CRC8();
		checksum.update(data, 0, length);
		byte expectedcrc = (byte) (checksum.getValue() & 0xFF);
		// At end of stream read returns -1, which the cast turns into 0xFF, so the comparison is
		// always between signed bytes.
		int crc = in.read();
		if (expectedcrc != (byte) crc) {
			throw new IOException("CRC ERROR expected:"+expectedcrc+" received:"+(byte) crc);
		}
		try {
			// Every class named in MessageType must declare a (MessageType, boolean) constructor.
			// Any reflective failure, including an exception thrown inside that constructor, is
			// rethrown as an IOException carrying only the message text. Parsed messages always
			// get localInitiated false.
			Constructor<? extends AbstractMessage> constructor = mt.getCls().getDeclaredConstructor(new Class<?>[] { MessageType.class, boolean.class });
			AbstractMessage message = constructor.newInstance(new Object[] { mt, new Boolean(false) });
			// Set before parseData, so the id is already present while the subclass parses.
			message.setConnectionId(connectionId);
			message.parseData(data);
			return message;
		} catch (NoSuchMethodException e) {
			throw new IOException("MessageType: "+mt.name()+" Calling constructor for MessageType:"+mt.name()+" failed "+e.getMessage());
		} catch (SecurityException e) {
			throw new IOException("MessageType: "+mt.name()+" Calling constructor for MessageType:"+mt.name()+" failed "+e.getMessage());
		} catch (InstantiationException e) {
			throw new IOException("MessageType: "+mt.name()+" Calling constructor for MessageType:"+mt.name()+" failed "+e.getMessage());
		} catch (IllegalAccessException e) {
			throw new IOException("MessageType: "+mt.name()+" Calling constructor for MessageType:"+mt.name()+" failed "+e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new IOException("MessageType: "+mt.name()+" Calling constructor for MessageType:"+mt.name()+" failed "+e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException("MessageType: "+mt.name()+" Calling constructor for MessageType:"+mt.name()+" failed "+e.getMessage());
		}
	}

	public final MessageType getMessageType() {
		return messageType;
	}

	public final boolean isLocalInitiated() {
		return localInitiated;
	}

	public void setConnectionId(Byte connectionId) {
		this.connectionId = connectionId;
	}

	public Byte getConnectionId() {
		return connectionId;
	}
	@Override
	public String toString() {
		return "AbstractMessage [messageType=" + messageType
		+ ", localInitiated=" + localInitiated + ", connectionId="
		+ connectionId + "]";
	}
	/**
	 * Built from the same three fields that equals compares, so equal messages hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
		+ ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + (localInitiated ? 1231 : 1237);
		result = prime * result
		+ ((messageType != null) ? messageType.hashCode() : 0);
		return result;
	}
	/**
	 * Compares the concrete class, connection id, origin flag and type only. Payload fields held
	 * by subclasses are not compared, so two pings on the same connection with the same origin are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractMessage other = (AbstractMessage) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		if (localInitiated != other.localInitiated)
			return false;
		return messageType == other.messageType;
	}

}
