/*
 * Maps each wire type id to the message class that parses it. Ids run from 1 to 16, and several
 * types share one class, so it is the constant, not the class, that tells request data from
 * response data. AbstractMessage writes getMessageTypeId when sending and resolves the first frame
 * byte with toMessageType when receiving.
 */
package com.adyen.transport.message;

public enum MessageType {

	// ping
	pingRequest(1, PingRequest.class),
	pingResponse(2, PingResponse.class),

	// url post
	urlPostSetup(3, UrlPostSetup.class),
	urlPostSetupAck(4, UrlPostSetupAck.class),

	urlPostRequestData(5, UrlPostData.class),
	urlPostRequestDataAck(6, UrlPostDataAck.class),

	urlPostRequestFinData(7, UrlPostData.class),
	urlPostRequestFinDataAck(8, UrlPostDataAck.class),

	urlPostResponseData(9, UrlPostData.class),
	urlPostResponseDataAck(10, UrlPostDataAck.class),

	urlPostResponseFinData(11, UrlPostData.class),
	urlPostResponseFinDataAck(12, UrlPostDataAck.class),

	// failure messages
	urlPostClientFailed(13, UrlPostFailed.class),
	urlPostClientFailedAck(14, UrlPostFailedAck.class),

	urlPostServerFailed(15, UrlPostFailed.class),
	urlPostServerFailedAck(16, UrlPostFailedAck.class);

	private int messageTypeId;
	private Class<? extends AbstractMessage> cls;

	private MessageType(int messageTypeId, Class<? extends AbstractMessage> cls) {
		this.messageTypeId = messageTypeId;
		this.cls = cls;
	}

	public final byte getMessageTypeId() {
		return (byte) messageTypeId;
	}

	/**
	 * Scans all constants; returns null for an id with no constant, which parse turns into a
	 * ParseException.
	 */
	public static MessageType toMessageType(int in) {
		for (MessageType out : MessageType.values()) {
			if (in == out.messageTypeId) {
				return out;
			}
		}
		return null;
	}

	public final Class<? extends AbstractMessage> getCls() {
		return cls;
	}
}
