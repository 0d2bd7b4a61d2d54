/*
 * Opens a scanner controller over Bluetooth, with the hub on the device's end of the socket, and
 * checks the Bluetooth look-ups and pairing calls. The test runs in one order. It first turns the
 * shadow adapter off, then resolves a paired name to an address. It makes the socket refuse one
 * open, then lets a helper thread find the connected socket by reflection and give its streams to
 * the hub. PnP and pairing come last. The static refuse flag and MPosControllerDevices' static
 * address and service manager carry state from one step to the next.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.bixolon.mpos.config.util.MPosControllerLookup;
import com.bixolon.mpos.connectivity.ConnectivityService;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;

import hub.StandInHub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** A controller opened over Bluetooth (the hub plays the device's side of the socket), and the Bluetooth look-ups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkBluetoothTest.RefusingSocket.class)
public class LinkBluetoothTest {

    /** A socket whose connect is refused while {@code refuse} is set. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        /**
         * The flag is static because Robolectric makes a new shadow for each socket, and volatile
         * because the test writes it while the library's connect thread reads it.
         */
        static volatile boolean refuse;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // While the flag is set, this IOException is what makes the attempt fail, so the open
            // later ends with 1005.
            if (refuse) {
                throw new IOException("refused");
            }
            super.connect();
        }
    }

    /**
     * Both the remote device's address and the value MPosControllerDevices.mAddress must hold once
     * the name has been selected.
     */
    private static final String HUB = "74:F0:7D:00:00:01";

    @Test
    public void opensByNameAndLooksUpPairsAndUnpairs() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter bt = shadowOf(adapter);
        BluetoothDevice hubDevice = adapter.getRemoteDevice(HUB);
        // The device is named and put in the bonded set so that selecting "mPOS hub" can resolve
        // to its address.
        shadowOf(hubDevice).setName("mPOS hub");
        bt.setBondedDevices(Collections.singleton(hubDevice));
        MPosControllerScanner scanner = new MPosControllerScanner();

        // Bluetooth off: no paired devices, and the open fails with 1022
        bt.setEnabled(false);
        assertTrue(MPosControllerLookup.getBluetoothDevicesList().isEmpty());
        assertThrows(IllegalStateException.class, MPosControllerLookup::refreshBluetoothDevicesList);
        // Selecting by address succeeds with the adapter off; the 1022 only comes from
        // openService.
        assertEquals(0, scanner.selectInterface(4, HUB));
        assertEquals(1022, scanner.openService(ctx));

        // Bluetooth on: the paired list, an unknown name (1004), the hub's name
        bt.setEnabled(true);
        assertEquals(Collections.singleton(hubDevice), MPosControllerLookup.refreshBluetoothDevicesList());
        assertEquals(1004, scanner.selectInterface(4, "no such hub"));
        assertEquals(0, scanner.selectInterface(4, "mPOS hub"));
        assertEquals(HUB, MPosControllerDevices.mAddress);

        // the hub refuses the connection: the attempt is over (no connect thread left) while the open
        // still waits for the device list, which never comes (1005)
        RefusingSocket.refuse = true;
        // The task runs beside the blocking openService below. After one second it reads the
        // service's connect thread, and null there shows the refused attempt has already ended.
        FutureTask<Object> attempt = new FutureTask<>(() -> {
            Thread.sleep(1000);
            return field("mConnectThread").get(MPosControllerDevices.getServiceManager().getBluetoothService());
        });
        new Thread(attempt).start();
        // Blocks until it gives up waiting for the device list; attempt.get then returns what the
        // task saw during that wait.
        assertEquals(1005, scanner.openService(ctx));
        assertNull(attempt.get());
        // This must be reset before the next open, or that connect would be refused too.
        RefusingSocket.refuse = false;

        try (StandInHub hub = new StandInHub(0, 40)) {
            // Started before openService because the connected thread, and so its socket, exist
            // only after the open connects.
            new Thread(() -> serveOnSocket(hub)).start();
            assertEquals(0, scanner.openService(ctx));
            // Runs the messages posted to the main looper so that the open's results are in place
            // before isOpen is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(scanner.isOpen());
            assertEquals(40, scanner.getDeviceId());
            // A timeout of 0 only passes if the frame already came in during the open.
            assertNotNull(hub.await(0, Command.PNP_DISABLE, 0));
            // The device-info read for id 40 with last byte 1; in the USB test, closing sends the
            // same command with 2.
            assertNotNull(hub.await(0, new byte[] {Command.READ_DEVICE_INFO[0], Command.READ_DEVICE_INFO[1],
                    Command.READ_DEVICE_INFO[2], 40, 1}, 2000));

            // PnP on and off go to the hub itself (id 255)
            MPosControllerLookup lookup = new MPosControllerLookup();
            assertEquals(0, lookup.pnpEnable());
            assertEquals(0, lookup.pnpDisable());
            assertNotNull(hub.await(255, Command.PNP_ENABLE, 2000));
            assertNotNull(hub.await(255, Command.PNP_DISABLE, 2000));
        }

        // pairing: 1020 for a paired address; a new device bonds, then unpairs once
        assertEquals(1020, MPosControllerLookup.requestPairing(ctx, HUB, "0000", 0));
        BluetoothDevice other = adapter.getRemoteDevice("00:19:01:00:00:02");
        // Lets the shadow's createBond succeed, so requestPairing can return 0 and the state
        // becomes bonded.
        shadowOf(other).setCreatedBond(true);
        assertEquals(0, MPosControllerLookup.requestPairing(ctx, other.getAddress(), "1234", 0));
        assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
        assertEquals(0, MPosControllerLookup.unpairDevice(ctx, other.getAddress()));
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
        // The second unpair finds no bond and returns 1000.
        assertEquals(1000, MPosControllerLookup.unpairDevice(ctx, other.getAddress()));
    }

    /**
     * Gets private fields of ConnectivityService, so the test can see the connect and connected
     * threads.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = ConnectivityService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits for the socket the library connected and lets the hub serve on its streams. */
    private static void serveOnSocket(StandInHub hub) {
        try {
            Field connected = field("mConnectedThread");
            // Polls up to 250 times, 20 ms apart, about five seconds in all; it returns quietly if
            // no socket turns up.
            for (int i = 0; i < 250; i++) {
                ServiceManager sm = MPosControllerDevices.getServiceManager();
                // Both the service manager and its Bluetooth service may still be null early in
                // the open, so each is checked first.
                Object thread = sm == null || sm.getBluetoothService() == null ? null : connected.get(sm.getBluetoothService());
                if (thread != null) {
                    // Looked up on the thread's runtime class, since the field is on the connected
                    // thread's own class.
                    Field socket = thread.getClass().getDeclaredField("mmSocket");
                    socket.setAccessible(true);
                    BluetoothSocket s = (BluetoothSocket) socket.get(thread);
                    // The library's output goes to the sink the hub reads, and the feeder is what
                    // the library's input stream returns.
                    hub.serve(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
                    return;
                }
                Thread.sleep(20);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // The Runnable cannot throw checked exceptions, so reflection and interrupt failures
            // are wrapped.
            throw new AssertionError(e);
        }
    }
}
