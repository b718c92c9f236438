/*
 * Joins the terminal stand-in (TerminalStandIn, not a real terminal) to Robolectric's Bluetooth: pair() bonds a device
 * with the terminal's name and address; the Device shadow hands the streams of each RFCOMM socket made to it to the
 * stand-in; the Adapter shadow reports the terminals to a discovery, as the Bluetooth stack broadcasts them (a
 * discovery ends 2 s after it starts). Register both with
 * @Config(shadows = {TerminalShadows.Device.class, TerminalShadows.Adapter.class}).
 */
package standin.terminal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TerminalShadows {

    /** The service the terminals publish (the library's uuidNew). */
    public static final String SERVICE_UUID = "00000000-AD1E-C007-AD1E-C007AD1EC007";

    private static final Map<String, TerminalStandIn> TERMINALS = new ConcurrentHashMap<>();

    private TerminalShadows() {
    }

    /** Bonds the terminal with the phone (adapter on), as pairing it in the settings would. */
    public static void pair(TerminalStandIn terminal) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(terminal.getAddress());
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(terminal.getName());
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setUuids(new ParcelUuid[] { ParcelUuid.fromString(SERVICE_UUID) });
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        TERMINALS.put(terminal.getAddress(), terminal);
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socket(SERVICE_UUID.equalsIgnoreCase(uuid.toString()));
        }

        /** The hidden channel variant the library reaches by reflection; the terminal listens on channel 1. */
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return socket(channel == 1);
        }

        /** A socket whose streams go to the terminal; its connect fails when no terminal listens there. */
        private BluetoothSocket socket(boolean service) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
            TerminalStandIn terminal = TERMINALS.get(real.getAddress());
            if (terminal == null || !service) {
                shadowSocket.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
                socket.close();
            } else {
                terminal.attach(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
            }
            return socket;
        }

        @Resetter
        public static void reset() {
            TERMINALS.clear();
            ShadowBluetoothDevice.reset();
        }
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        /** Reports each terminal as found, then the end of the discovery a few seconds later. */
        @Implementation
        protected boolean startDiscovery() {
            super.startDiscovery();
            Context context = RuntimeEnvironment.getApplication();
            for (TerminalStandIn terminal : TERMINALS.values()) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(terminal.getAddress()));
                context.sendBroadcast(found);
            }
            Thread end = new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                cancelDiscovery();
            });
            end.setDaemon(true);
            end.start();
            return true;
        }

        @Implementation
        protected synchronized boolean cancelDiscovery() {
            if (isDiscovering()) {
                super.cancelDiscovery();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            return true;
        }
    }
}
