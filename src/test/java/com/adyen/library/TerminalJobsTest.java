package com.adyen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.adyen.library.real.LibraryReal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.terminal.TerminalShadows;
import standin.terminal.TerminalStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TerminalShadows.Device.class, TerminalShadows.Adapter.class })
public class TerminalJobsTest {

    private AdyenLibraryInterface lib;
    private TerminalStandIn terminal;

    @Before
    public void setUp() throws Exception {
        fresh();
        Application app = RuntimeEnvironment.getApplication();
        LibraryReal.registerLib(app, "test");
        lib = LibraryReal.getLib();
        terminal = new TerminalStandIn("adyen-standin-1", "00:11:22:AA:BB:01", "T100", "SN100",
                new TerminalStandIn.Card("4111111111111111", "03", "2030", "J. Doe", true));
        TerminalShadows.pair(terminal);
    }

    @Test
    public void identity() throws Exception {
        DeviceInfo di = lib.getDeviceList(true).get(0);
        final List<String> events = new ArrayList<>();
        final Object[] done = new Object[1];
        lib.getTerminalIdentity(new AddDeviceListener() {
            public void onProgress(ProcessStatus s, String m) { events.add(s.name()); }
            public void onAddDeviceComplete(CompletedStatus s, String m, DeviceData d) { done[0] = s; events.add(s + " " + m + " " + (d == null ? null : d.getTerminalId())); }
        }, di, false, false);
        await(() -> done[0] != null, 30000);
        System.out.println(events);
        assertEquals(AddDeviceListener.CompletedStatus.OK, done[0]);
    }

    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The library keeps itself and its database helpers in statics; each test starts them anew. */
    static void fresh() throws Exception {
        for (String name : new String[] { "library.real.LibraryReal", "adyenpos.DAO.DbHelper", "adyenpos.DAO.DbAdapter",
                "adyenpos.DAO.InitiatedTransactionDAO", "adyenpos.DAO.KnownDevicesDAO", "adyenpos.DAO.LogDAO",
                "adyenpos.DAO.ReceiptDAO", "adyenpos.DAO.RefundDAO", "adyenpos.DAO.SyncActionDAO" }) {
            Class<?> c = Class.forName("com.adyen." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (f.getType() == c || f.getType().getSimpleName().startsWith("Db")
                        || f.getType() == AdyenLibraryInterface.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
