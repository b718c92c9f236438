/*
 * Plain holder for facts about the host device and app, namely platform, device name and version,
 * app name and library version, with a toString for logging.
 */
package com.adyen.library;

public class AppInfo {
	
	private String devicePlatform;
	private String deviceName;
	private String deviceVersion;
	private String appName;
	
	//应用程序库的版本.
	private String libVersion;

	public String getDevicePlatform() {
		return devicePlatform;
	}
	
	public void setDevicePlatform(String devicePlatform) {
		this.devicePlatform = devicePlatform;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceVersion() {
		return deviceVersion;
	}
	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getLibVersion() {
		return libVersion;
	}
	public void setLibVersion(String libVersion) {
		this.libVersion = libVersion;
	}

	/**
	 * StringBuffer.append prints an unset field as the text null, so the output always lists all
	 * five fields.
	 */
	@Override
	public String toString() {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("AppInfo [devicePlatform=").append(devicePlatform)
		 .append(", deviceName=").append(deviceName)
		 .append(", deviceVersion=").append(deviceVersion)
		 .append(", appName=").append(appName)
		 .append(", libVersion=").append(libVersion)
		 .append("]");
		return strBuff.toString();
	}

	

}
