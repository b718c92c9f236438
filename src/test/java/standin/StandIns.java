/*
 * Test helper: starts together the replacements that one Talnetec payment needs -- the
 * PSP (PspServer), the backend (BackendServer) with one merchant login and the PSP credentials it hands out, and
 * terminal stand-ins bonded to the phone over Robolectric's Bluetooth (register TerminalShadows' shadows) -- and plays
 * the GPS with Robolectric's location service. Used by the README's start, the job tests and the SDK example.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.DbHelper;
import com.adyen.library.real.LibraryReal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.psp.PspServer;
import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

public final class StandIns {

    /** The API key that TalnetecMainActivity signs with. */
    public static final String API_KEY = "YOUR_TALNETEC_API_KEY";
    public static final String MERCHANT = "ShopAccount", WS_USER = "ws@Company.Shop", WS_PASSWORD = "ws-secret";

    public final PspServer psp;
    public final BackendServer backend;
    public final List<TerminalStandIn> terminals = new ArrayList<>();
    private final ShadowLocationManager gps;
    private Location fix;

    /** LibraryReal and its database are process-wide singletons: the next registerLib starts them afresh. */
    public static void forgetLibrary() {
        ReflectionHelpers.setStaticField(LibraryReal.class, "lib", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "instance", null);
        ReflectionHelpers.setStaticField(DbAdapter.class, "dbHelper", null);
        ReflectionHelpers.setStaticField(DbHelper.class, "sInstance", null);
    }

    /**
     * @param user the merchant login that the backend accepts, with its password
     * @param terminals how many terminals are bonded (adyen-standin-1, -2...), each presenting the card
     */
    public StandIns(String user, String password, int terminals, TerminalStandIn.Card card) throws Exception {
        forgetLibrary();
        psp = PspServer.start("127.0.0.2");
        psp.addAccount(MERCHANT, WS_USER, WS_PASSWORD);
        backend = BackendServer.start().setApiKey(API_KEY).addUser(user, password, MERCHANT, WS_USER, WS_PASSWORD);
        for (int i = 1; i <= terminals; i++) {
            TerminalStandIn terminal = new TerminalStandIn("adyen-standin-" + i, "00:11:22:AA:BB:0" + i,
                    "T10" + i, "SN10" + i, card);
            TerminalShadows.pair(terminal);
            this.terminals.add(terminal);
        }
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        setLocation(45.4642, 9.19);
    }

    /** The fix that the GPS finds when asked; null: location off (no provider enabled). */
    public void setLocation(Double latitude, Double longitude) {
        fix = null;
        if (latitude != null) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
        }
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Runs the main looper, as Android would, until done or the time is up (workers post back to it); the GPS
     * reports its fix to whoever listens.
     */
    public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        return idleUntil(() -> {
            if (fix != null && !gps.getLocationUpdateListeners().isEmpty()) {
                gps.simulateLocation(fix);
            }
            return done.getAsBoolean();
        }, millis);
    }

    /** Runs the main looper until done or the time is up; false when the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    /** Runs a blocking SDK call on a worker thread while this (the main) thread runs the main looper. */
    public <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        runUntil(task::isDone, 120000);
        try {
            return task.get(0, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    public void stop() {
        try {
            LibraryReal.getLib().disconnectDevice();
        } catch (Exception ignored) {
            // no library was registered
        }
        backend.stop();
        psp.stop();
    }
}
