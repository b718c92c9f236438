/*
 * Holds the captured signature image bytes and whether the signature was accepted, which starts as
 * false. toString delegates to debug.
 */
package com.adyen.library.callbacks;

import com.adyen.library.util.Util;

/**
 * This object is returned in case of a capture of the signature.
 * 
 */
public class SignatureResponse extends GenericCallbackResponse {
	
	private byte[] imageData;
	private boolean accepted = false;
	
	public byte[] getImageData() {
		return imageData;
	}
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	public boolean isAccepted() {
		return accepted;
	}
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
	
	@Override
	public String toString() {
		return debug();
	}
	
	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n--------------------\n");
		sb.append("SignatureResponse\n--------------------\n");
		sb.append("accepted : ").append(accepted + "\n");
		// The image bytes are turned into a String with the platform default charset and passed
		// through Util.getCondensedString; null image data prints as empty.
		sb.append("imageData : ").append((imageData != null ? Util.getCondensedString(new String(imageData)) : "") + "\n");
		sb.append("--------------------\n");
		return sb.toString();
	}
}
