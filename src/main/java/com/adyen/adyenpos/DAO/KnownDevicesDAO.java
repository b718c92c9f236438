/*
 * Keeps a list of known payment devices in the "knowndevices" table through a lazily created
 * singleton. storeDevice maps a DeviceInfo to a row and replaces any clashing entry. removeDevice
 * deletes rows by device id. retrieveDevices reads all rows, sorted by name, back into DeviceInfo
 * objects and turns the stored type and status strings into the connection type and registered
 * flag.
 */
package com.adyen.adyenpos.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores known devices
 */
public class KnownDevicesDAO {

    private static KnownDevicesDAO instance;

    /**
     * Text values for the devicetype column; storeDevice writes them and retrieveDevices maps them
     * back to DeviceInfo connection types.
     */
    public static String TYPE_BLUETOOTH = "bluetooth";
    public static String TYPE_WIFI = "wifi";

    public static String STATUS_REGISTERED = "registered";

    private static final String tag = "adyen-lib-" + KnownDevicesDAO.class.getSimpleName();

    protected KnownDevicesDAO() {
    }

    /**
     * Gets the instance of {@link KnownDevicesDAO}, creates one if null
     */
    public static synchronized KnownDevicesDAO getInstance() {
        if (instance == null) {
            instance = new KnownDevicesDAO();
        }
        return instance;
    }

    /**
     * Stores the specified device info with its api version, os version and type
     */
    public void storeDevice(DeviceInfo deviceInfo, String apiVersion, String deviceTerminalVersion, String type) {

        ContentValues values = new ContentValues();
        values.put("deviceid", deviceInfo.getDeviceId());
        values.put("devicename", deviceInfo.getFriendlyName());
        // connection type 2 is bluetooth
        values.put("devicetype", (deviceInfo.getConnectionType() == DeviceInfo.TYPE_BT ? TYPE_BLUETOOTH
                : TYPE_WIFI));
        values.put("deviceapiversion", apiVersion);
        values.put("deviceosversion", deviceTerminalVersion);
        values.put("devicetypeextra", type);
        // Devices written here are marked with STATUS_REGISTERED, which retrieveDevices turns back
        // into the registered flag.
        values.put("devicestatus", STATUS_REGISTERED);

        try{
            DbAdapter.database().replaceOrThrow("knowndevices", null, values);
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "store known device failed: ", e, false);
        }

    }

    /**
     * Removes the specified device id from the database
     */
    public void removeDevice(String deviceId) {

        try {
            // Deletes every row with this device id; a database error is logged and otherwise
            // ignored.
            DbAdapter.database().delete("knowndevices", "deviceid=?", new String[] { deviceId });
            DbAdapter.database().close();
        } catch (SQLException e) {
            LogDiagnose.e(tag, "remove known device failed: ", e, false);
        }

    }

    /**
     * Retrieves all known devices stored in the database
     */
    private Cursor retrieveDevices(int maxResults) {
        // Ordered by devicename; the public retrieveDevices reads fields by their position in this
        // projection.
        return DbAdapter.database().query(false, "knowndevices",
                new String[] { "_id", "deviceid", "devicename", "devicetype", "deviceapiversion", "devicetypeextra",
                        "devicestatus", "deviceosversion" }, null, null, null, null, "devicename", null);
    }

    /**
     * Retrieves all known devices stored in the database
     */
    public List<DeviceInfo> retrieveDevices() {

        List<DeviceInfo> out = new ArrayList<DeviceInfo>();

        Cursor c = retrieveDevices(999);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            DeviceInfo di = new DeviceInfo();
            // Columns are read by index (1 deviceid, 2 devicename, 3 devicetype and so on),
            // matching the projection above, so reordering that array shifts every field.
            di.setDeviceId(c.getString(1));
            di.setFriendlyName(c.getString(2));
            // connection type 2 is bluetooth, 1 is wifi
            di.setConnectionType(TYPE_BLUETOOTH.equals(c.getString(3)) ? DeviceInfo.TYPE_BT
                    : DeviceInfo.TYPE_WIFI);

            di.setApiVersion(c.getString(4));
            di.setType(c.getString(5));
            // Only a status equal to STATUS_REGISTERED counts; a null or any other status reads as
            // not registered.
            di.setRegistered(STATUS_REGISTERED.equals(c.getString(6)));
            di.setOsVersion(c.getString(7));

            out.add(di);

            c.moveToNext();
        }

        DbAdapter.database().close(c);

        return out;
    }
}
