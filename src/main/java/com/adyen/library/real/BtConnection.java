/*
 * Keeps one process-wide MessageHandler bound to a Bluetooth socket to the device, and wraps the
 * default BluetoothAdapter with calls that return false or null when there is no adapter.
 * connectDevice enables the adapter, stops discovery and closes any running handler, then makes up
 * to five socket attempts. For each attempt it chooses between a service-record UUID and a raw
 * RFCOMM channel, based on cached or SDP-fetched UUIDs and on earlier failures. Each attempt's
 * progress and result go out as local broadcasts, and a connected socket is handed to the shared
 * handler. cancelConnect, called from another thread, stops further attempts.
 */
package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.MessageHandler;
import com.adyen.util.Text;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth connection to the device.
 * This class maintains the connection to the device and offers it to other parts of the library.
 * 
 */
public class BtConnection {

    private static final String tag = "adyen-lib-" + BtConnection.class.getSimpleName();
    /**
     * The two service UUIDs connectDevice looks for in the device's UUID list to choose how to
     * open the socket.
     */
    private static final String uuidNew = "00000000-AD1E-C007-AD1E-C007AD1EC007";
    private static final String uuidOld = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Volatile so the retry loop sees a cancelConnect made on another thread; it is checked only
     * between attempts, never during a blocking connect.
     */
    private static volatile boolean cancelConnect = false;
    public static final int MAX_CONNECTION_RETRY_COUNT = 5;

	/**
	 * Single handler shared by the whole process: connectDevice starts it on each connected
	 * socket, and disconnectDevice closes it.
	 */
	private final static MessageHandler handler = new MessageHandler("Android");

	/**
	 * Set after the first Looper.prepare attempt so that later adapter lookups skip it.
	 */
	private static boolean looperAlreadyCalled = false;

	private BtConnection() {
	}

	public static boolean isActive() {
		return handler.isRunning();
	}

	public static boolean isBusy() {
		// True only while the handler runs and getIdleDataRead is below 30000; for example, 29999
		// counts as busy and 30000 does not.
		return handler.isRunning() && handler.getIdleDataRead() < 30 * 1000;
	}

	//singleton
	public static MessageHandler getHandler() {
		return handler;
	}

    public static void cancelConnect() {
        cancelConnect = true;
    }

    /**
     * Synchronized, so only one connect sequence runs at a time; with no adapter it only logs and
     * returns. An IOException from the last attempt reaches the caller. Other exceptions end the
     * whole sequence and are only logged, including reflection errors, an IOException wrapped by
     * reflection, and an interrupted sleep.
     */
    public static synchronized void connectDevice(DeviceInfo deviceInfo, Context context, boolean isRegistering) throws IOException {

        // Cleared here so a cancel left over from an earlier sequence does not stop this one.
        cancelConnect = false;

        if (getDefaultAdapter() == null) {

            LogDiagnose.i(tag, "BluetoothAdapter no found!",true);

        } else {
            checkAndEnableBt(context);

            // An ongoing discovery scan competes with connection setup, so it is stopped before
            // any socket is opened.
            if (getDefaultAdapter().isDiscovering()) {

                if (getDefaultAdapter().cancelDiscovery()) {
                    LogDiagnose.i(tag, "Cancel bluetooth discovery successful",true);
                } else {
                    LogDiagnose.i(tag, "Cancel bluetooth discovery failed!",true);
                }
            }

            // Closes any handler still running from an earlier connection and waits 500 ms before
            // the new socket is made.
            BtConnection.disconnectDevice();

            try {
                // Kept across attempts: once a service-discovery failure is seen, the next attempt
                // uses the raw channel path.
                boolean sdpFailed = false;

                BluetoothDevice dev = getDefaultAdapter().getRemoteDevice(deviceInfo.getDeviceId());
                DevicePreferences devicePreferences = new DevicePreferences(context);

                // Each attempt re-enables Bluetooth if needed and broadcasts its zero-based index
                // before trying.
                for (int i = 0; i < MAX_CONNECTION_RETRY_COUNT && !cancelConnect; i++) {
                    checkAndEnableBt(context);

                    broadcastRetryCounter(context, i);

                    BluetoothSocket socket = null;

                    boolean supportSdp = false;
                    boolean supportUuidNew = false;
                    boolean supportUuidOld = false;

                    try {
                        List<String> uuids = new ArrayList<String>();

                        // UUIDs cached as a comma-separated preference under the device address
                        // plus "_UUIDS" take priority; an SDP fetch is made only when that
                        // preference is empty or missing.
                        String uuidsStr = devicePreferences.getPreference(dev.getAddress() + "_UUIDS");
                        if(!Text.isEmptyOrNull(uuidsStr)) {
                            uuids.addAll(Util.stringToList(uuidsStr, ","));
                        } else {
                            BTUtil.fetchUuidsWithSdp(dev);
                            uuids = BTUtil.getUuids(dev);
                        }

                        // A null or empty list, or any exception above, leaves supportSdp false.
                        // That steers the attempt to the channel path unless isRegistering is set.
                        if (uuids != null && uuids.size() > 0) {
                            supportUuidNew = uuids.contains(uuidNew);
                            supportUuidOld = uuids.contains(uuidOld);

                            supportSdp = supportUuidNew || supportUuidOld;
                        } else {
                            supportSdp = false;
                        }

                    } catch (Exception e) {
                        supportSdp = false;

                        LogDiagnose.e(tag,"",e,true);
                    }

                    try {
                        // Stays 0 on the UUID path; a nonzero value after connecting shows the
                        // channel path was used and gets saved.
                        int channelToConnect = 0;

                        LogDiagnose.i(tag, String.format(
                                "Socket connect attempt: %s, address:%s, name:%s, state:%s, discovering:%s, " +
                                        "supportSdp:%s, supportUuidNew:%s, supportUuidOld:%s, sdpFailed:%s, isRegistering:%s",
                                i + 1, dev.getAddress(),
                                dev.getName(), getDefaultAdapter().getState(),getDefaultAdapter().isDiscovering(),
                                supportSdp, supportUuidNew, supportUuidOld, sdpFailed, isRegistering),true);

                        // A terminal that only advertises the old UUID is reached through an RFCOMM channel
                        if ((supportSdp || isRegistering) && !sdpFailed && (supportUuidNew || !supportUuidOld)) {

                            // This branch runs when supportSdp or isRegistering is true, no SDP
                            // failure has been seen, and either the new UUID is listed or the old
                            // one is not. For example, a list holding only the old UUID goes to
                            // the channel path instead.
                            if (supportUuidNew) {
                                UUID uuid = UUID.fromString(uuidNew);

                                LogDiagnose.i(tag, String.format("Creating socket binding using UUID: %s", uuid),true);

                                socket = dev.createRfcommSocketToServiceRecord(uuid);
                            } else {
                                // Reached only while registering with neither UUID listed. Even
                                // attempts (i = 0, 2, 4) try the new UUID and odd ones try the old
                                // UUID.
                                UUID uuid = null;

                                if (i % 2 == 0) {
                                    uuid = UUID.fromString(uuidNew);
                                } else {
                                    uuid = UUID.fromString(uuidOld);
                                }

                                LogDiagnose.i(tag, String.format("Creating socket binding using UUID: %s", uuid),true);

                                socket = dev.createRfcommSocketToServiceRecord(uuid);
                            }

                        } else {
                            // Channel path: picks channel 1 or 2 from the stored preferences.
                            channelToConnect = getChannelToConnect(dev, devicePreferences, channelToConnect);

                            Method m = null;

                            // createRfcommSocket(int) is not part of the public BluetoothDevice
                            // API, so it is looked up by reflection; if it is missing, the outer
                            // catch ends the sequence.
                            m = dev.getClass().getMethod("createRfcommSocket", new Class[] { int.class });

                            LogDiagnose.i(tag, String.format("Creating socket binding using reflecting using channel %s, sdpFailed: %s", channelToConnect,
                                    sdpFailed),true);

                            socket = (BluetoothSocket) m.invoke(dev, channelToConnect);
                        }

                        // Blocks until connected or throws an IOException, which the catch below
                        // handles.
                        socket.connect();

                        // Only a successful channel connect marks the channel valid and stores it
                        // as current, so the next sequence starts with it.
                        if (channelToConnect != 0) {
                            devicePreferences.setPreferenceBoolean(dev.getAddress() + "_INVALID_CHANNEL", false);
                            devicePreferences.setPreferenceInt(dev.getAddress()+"_CURRENT_CHANNEL", channelToConnect);
                        }

                        // The socket and its streams go to the shared handler. The loop ends only
                        // if the handler reports running; otherwise it sleeps and tries again.
                        handler.start(socket, new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(), context);

                        if (handler.isRunning()) {
                            broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTED, null);
                            break;
                        }

                    } catch (IOException e) {

                        // A service-discovery error message marks SDP as failed and clears
                        // isRegistering, so the next attempt takes the channel path; any other
                        // IOException resets sdpFailed.
                        if (supportSdp && !Text.isEmptyOrNull(e.getMessage()) &&
                                (e.getMessage().contains("Service discovery failed") ||
                                        e.getMessage().contains("Unable to start Service Discovery"))) {
                            sdpFailed = true;
                            isRegistering = false;
                        } else {
                            sdpFailed = false;
                        }

                        broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTING_FAILED, e.getMessage());

                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (IOException ee) {
                            LogDiagnose.e(tag, "Got exception when closing broken socket (expected)", ee,true);
                        }

                        LogDiagnose.e(tag, "problem connecting BT: ", e,true);

                        checkAndEnableBt(context);

                        // On the fifth attempt (i == 4) the failure is rethrown, and the outer
                        // catch logs it and passes it on to the caller. A loop that ends by
                        // cancel, or after a last attempt whose handler did not start, returns
                        // without error.
                        if (i == 4) {
                            throw e;
                        }
                    }

                    // Half-second pause between attempts; an interrupt here ends the sequence
                    // through the outer catch without rethrowing.
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                LogDiagnose.e(tag, "problem connecting BT: ", e,true);

                if (e instanceof IOException) {
                    throw (IOException) e;
                }
            }
        }
    }

    /**
     * If the stored channel is marked invalid, switches between channels 1 and 2; otherwise reuses
     * the stored channel, and 0 becomes 1. For example: invalid with current 2 gives 1; valid with
     * current 2 gives 2; valid with a stored 0 gives 1; invalid with current 0 keeps the passed-in
     * 0, which then becomes 1.
     */
    private static int getChannelToConnect(BluetoothDevice dev,
                                           DevicePreferences devicePreferences, int channelToConnect) {
        boolean isInvalidChannel = devicePreferences.getPreferenceBoolean(dev.getAddress()+"_INVALID_CHANNEL");

        int currentChannel = devicePreferences.getPreferenceInt(dev.getAddress()+"_CURRENT_CHANNEL");

        if(isInvalidChannel) {
            if (currentChannel == 1) {
                channelToConnect = 2;
            } else if (currentChannel == 2) {
                channelToConnect = 1;
            }
        } else {
            channelToConnect = currentChannel;
        }

        if (channelToConnect == 0) {
            channelToConnect = 1;
        }

        return channelToConnect;
    }

    /**
     * Sends a local broadcast whose action and status extra are both named
     * terminalConnectionStatus; the message extra is added only when it is non-empty.
     */
    private static void broadcastConnectionStatus(Context context, TerminalConnectionStatus terminalConnectionStatus, String terminalConnectionStatusMessage) {

        Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");

        terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", terminalConnectionStatus);
        if (!Text.isEmptyOrNull(terminalConnectionStatusMessage)) {
            terminalConnectionStatusIntent.putExtra("terminalConnectionMessage", terminalConnectionStatusMessage);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
    }

    /**
     * Sent before each attempt with the CONNECTING status and the zero-based attempt index, so
     * listeners see 0 up to 4.
     */
    private static void broadcastRetryCounter(Context context, int i) {

        Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");

        terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
        terminalConnectionStatusIntent.putExtra("terminalConnectionRetryCounter", i);

        LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatusIntent);
    }

    /**
     * When the adapter is off, enabling it blocks the caller for about two seconds.
     */
    public static void checkAndEnableBt(Context context) {
        if (!BtConnection.isOn()) {
            LogDiagnose.i(tag, "Got BT adapter disabled", true);

            BtConnection.enable(context);
        }
    }


	/**
	 * Closes the shared handler and waits 500 ms; an interrupt cuts the wait short and is only
	 * logged.
	 */
	public static void disconnectDevice() {
		handler.close();
		try {
			Thread.sleep(500); // some time for close of connection
		} catch (InterruptedException e) {
			LogDiagnose.e(tag, "Disconnect sleep interrupted", e,true); // should be ok
		}
	}

	/**
	 * Returns false rather than throwing when the device has no adapter, as the other wrappers
	 * below do with false or null.
	 */
	public static boolean isOn() {
		return getDefaultAdapter() != null ? getDefaultAdapter().isEnabled() : false;
	}

	/**
	 * Looper.prepare throws a RuntimeException if the calling thread already has a Looper, and
	 * that exception is ignored. Because the flag is static, only the first calling thread gets a
	 * Looper prepared this way; later threads skip it.
	 */
	public static BluetoothAdapter getDefaultAdapter() {
		if (!looperAlreadyCalled) {
			try {
				Looper.prepare();
			} catch (RuntimeException e) {
				// Just ignore
			}

			looperAlreadyCalled = true;
		}

		return BluetoothAdapter.getDefaultAdapter();
	}

	public static boolean isDiscovering() {
		return getDefaultAdapter() != null ? getDefaultAdapter().isDiscovering() : false;
	}

	public static BluetoothDevice getRemoteDevice(String address) {
		return getDefaultAdapter() != null ? getDefaultAdapter().getRemoteDevice(address) : null;
	}

	public static Set<BluetoothDevice> getBondedDevices() {
		return getDefaultAdapter() != null ? getDefaultAdapter().getBondedDevices() : null;
	}

	public static String getAddress() {
		return getDefaultAdapter() != null ? getDefaultAdapter().getAddress() : null;
	}

	public static void cancelDiscovery() {
		if (getDefaultAdapter() != null) {
			try {
				getDefaultAdapter().cancelDiscovery();
			} catch (Exception e) {
				LogDiagnose.e(tag, "", e,true);
			}
		}
	}

	/**
	 * After requesting enable, blocks the calling thread for two seconds; failures are logged, not
	 * thrown.
	 */
	public static void enable(Context context) {
		if (getDefaultAdapter() != null) {
			try {
				getDefaultAdapter().enable();
				
				// some extra sleep to be sure that bluetooth services are started
				Thread.sleep(2000);
			} catch (Exception e) {
				LogDiagnose.e(tag, "", e,true);
			}
		}
	}
	/**
	 * Mirrors enable: requests disable, then blocks for two seconds, logging any failure.
	 */
	public static void disable(Context context) {
		if (getDefaultAdapter() != null) {
			try {
				getDefaultAdapter().disable();
				
				// some extra sleep to be sure that bluetooth services are stopped
				Thread.sleep(2000);
			} catch (Exception e) {
				LogDiagnose.e(tag, "", e,true);
			}
		}
	}

}
