/*
 * Describes one card terminal: its id, display name, API and OS versions, connection type, and
 * registered, paired and connected flags. It is Parcelable, so it can be passed between Android
 * components. Two instances are equal when deviceId and connectionType match. hashCode uses the
 * same two fields, so instances work as keys in hash maps and sets.
 */
package com.adyen.library;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {

	/**
	 * These are the values for connectionType, but setConnectionType accepts any short, so nothing
	 * in this class limits it to these three.
	 */
	public static final short TYPE_WIFI = 1;
	
	public static final short TYPE_BT = 2;
	
	public static final short TYPE_USB = 3;

	private String deviceId;
	private String friendlyName;
	private String apiVersion;
	private String osVersion;
	private short connectionType;
	private boolean registered;
	private boolean paired;
	private boolean connected;
	private String type;
	
    public DeviceInfo()
    {

    }
	
    /**
     * Rebuilds an instance by reading the fields in exactly the order writeToParcel wrote them.
     */
    public DeviceInfo(Parcel in)
    {
        super();
        readFromParcel(in);
    }

	/**
	 * The creator that Parcelable requires for unpacking instances and typed arrays. It is
	 * declared with the raw type, so its methods return Object and Object[].
	 */
	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}
		
		@Override
		public final Object[] newArray(int size) {
			return new DeviceInfo[size];
		}		
	};

	/**
	 * Example: deviceId null and connectionType TYPE_BT give 31 * (31 * 1 + 0) + 2 = 963.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result + connectionType;
		return result;
	}

	/**
	 * friendlyName, the versions and the flags are ignored, so the same deviceId over TYPE_WIFI
	 * and over TYPE_BT counts as two devices. The getClass check keeps a subclass from being equal
	 * to a DeviceInfo.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceInfo other = (DeviceInfo) obj;
		if (deviceId == null) {
			if (other.getDeviceId() != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (connectionType != other.connectionType)
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * connected and type are not written, so an instance read back from a Parcel has connected
	 * false and type null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(friendlyName);
        dest.writeString(apiVersion);
        dest.writeString(osVersion);
        dest.writeInt(connectionType);
        // Booleans are written as 0 for true and 1 for false. readFromParcel decodes them with the
        // same inverted rule, so the two must change together.
        dest.writeInt(registered ? 0 : 1);
        dest.writeInt(paired ? 0 : 1);       
	}

    private void readFromParcel(Parcel in) {
        deviceId = in.readString();
        friendlyName = in.readString();
        apiVersion = in.readString();
        osVersion = in.readString();
        // The value was written with writeInt from a short, so casting it back loses nothing.
        connectionType = (short) in.readInt();
        registered = in.readInt() == 0 ? true : false;
        paired = in.readInt() == 0 ? true : false;
    }

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}
	
	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
		
	public short getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(short connectionType) {
		this.connectionType = connectionType;
	}
	
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
	
	public boolean isPaired() {
		return paired;
	}

	public void setPaired(boolean paired) {
		this.paired = paired;
	}
	
	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isMisconfigured() {
		return connected && !registered; // a device can only be seen as misconfigured if it was connected.
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("DeviceInfo [deviceId=").append(deviceId)
		 .append(", friendlyName=").append(friendlyName)
		 .append(", connectionType=").append(connectionType)
		 .append(", apiVersion=").append(apiVersion)
		 .append(", osVersion=").append(osVersion)
		 .append(", type=").append(type)
		 .append(", registered=").append(registered)
		 .append(", connected=").append(connected)
		 .append(", paired=").append(paired)
		 .append("]");
		return strBuff.toString();
	}


}
