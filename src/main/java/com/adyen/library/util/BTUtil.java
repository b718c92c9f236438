/*
 * Gathers Bluetooth-related facts for the library: the addresses of bonded Bluetooth devices, the
 * local-network IPs in the kernel ARP table whose hardware address matches one of those devices,
 * and the service UUIDs of a remote device. getClientIPs builds on getBtMacAddresses, and errors
 * in either are logged through LogDiagnose and turned into a null result. The UUID methods call
 * the public BluetoothDevice API from API level 15 and fall back to reflection on older releases;
 * fetchUuidsWithSdp starts an SDP lookup, and getUuids reads the UUIDs the device currently holds.
 */
package com.adyen.library.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.ParcelUuid;

import com.adyen.library.real.BtConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BTUtil {
    private static final String tag = "adyen-lib-" + BTUtil.class.getSimpleName();

    /**
     * Returns the ARP-table IPs that start with "192" and whose hardware address equals, ignoring
     * case, a bonded Bluetooth device address; returns null if the table cannot be read or another
     * outer step fails.
     */
    @SuppressWarnings({"resource", "TryFinallyCanBeTryWithResources"})
    public static List<InetAddress> getClientIPs() {

        /*
        // example output
        sdk_google_phone_x86: /proc/net/arp
        IP address       HW type     Flags       HW address            Mask     Device
        10.0.2.2         0x1         0x2         52:54:00:12:35:02     *        eth0
        */

        BufferedReader br = null;
        List<InetAddress> clientList = null;
        try {
            // Any failure in this outer block resets the list to null, so callers get either a
            // complete list or null, never a partial one.
            clientList = new ArrayList<>(10);
            final List<String> btMacAddresses = getBtMacAddresses();
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Skips the header row, which begins with "IP address".
                if (line.startsWith("IP")) {
                    continue;
                }
                final String[] splitted = line.split(" +");

                // if in local network
                if (splitted[0].startsWith("192")) {
                    // A row with fewer than four fields or an address that cannot be resolved
                    // throws here, and only that row is skipped.
                    try {
                        InetAddress inetAddress = InetAddress.getByName(splitted[0]);
                        // Both sides are lowercased because letter case may differ between the two
                        // sources; an address listed twice adds the same IP twice.
                        for (String mAddr : btMacAddresses) {
                            if (mAddr.toLowerCase(Locale.getDefault()).equals(splitted[3].trim().toLowerCase(Locale.getDefault()))) {
                                clientList.add(inetAddress);
                            }
                        }
                    } catch (Exception e) {
                        // nothing to do here, skip it
                    }
                }
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, true);
            clientList = null;
        } finally {
            // Closing happens in finally so the reader is released on every path; a close error is
            // ignored and does not change the returned list.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                //nothing
            }
        }

        return clientList;
    }


    /**
     * Keeps only devices from BtConnection.getBondedDevices whose state is still BOND_BONDED; any
     * exception is logged and yields null rather than an empty list.
     */
    public static List<String> getBtMacAddresses() {
        try {
            final List<String> res = new ArrayList<>(5);
            for (BluetoothDevice btDev : BtConnection.getBondedDevices()) {
                if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                    res.add(btDev.getAddress());
                }
            }
            return res;
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, true);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static void fetchUuidsWithSdp(final BluetoothDevice device) {
        // A null device is a no-op.
        if(device != null) {
            //  The fetchUuidsWithSdp() method is public only from API level 15 onward.
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    device.fetchUuidsWithSdp();
                } else {
                    // An empty parameter array makes getMethod look up the no-argument
                    // fetchUuidsWithSdp; errors such as NoSuchMethodException are logged, not
                    // thrown.
                    Class[] par = new Class[0];
                    //noinspection unchecked
                    Method method = device.getClass().getMethod("fetchUuidsWithSdp", par);
                    Object[] args = new Object[0];
                    method.invoke(device, args);
                }
            } catch (Exception e) {
                LogDiagnose.e(tag, "", e, true);
            }
        }
    }

    /**
     * Unlike fetchUuidsWithSdp, reflection errors here propagate to the caller.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static List<String> getUuids(final BluetoothDevice remoteDevice) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        List<String> terminalUuids = new ArrayList<>();
        ParcelUuid[] uuids = null;

        //  The getUuids() method is public only from API level 15 onward; older versions use reflection.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            uuids = remoteDevice.getUuids();
        } else {
            Class[] par = new Class[0];
            Object[] args = new Object[0];
            @SuppressWarnings("unchecked") Method getUuidsMethod = remoteDevice.getClass().getMethod("getUuids", par);
            uuids = (ParcelUuid[]) getUuidsMethod.invoke(remoteDevice, args);
        }

        // A device that reports no UUIDs gives an empty list, never null.
        if (uuids != null && uuids.length > 0) {
            for (int i = 0; i < uuids.length; ++i) {
                ParcelUuid parcelUuid = uuids[i];
                if (parcelUuid != null) {
                    if (parcelUuid.getUuid() != null) {
                        // Null entries are skipped, and each UUID is uppercased with the default
                        // locale, so values compare in one case.
                        terminalUuids.add(parcelUuid.getUuid().toString().toUpperCase(Locale.getDefault()));
                    }
                }
            }
        }
        return terminalUuids;
    }

}
