package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.utility.Command;

import hub.StandInHub;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The input devices over TCP through the hub: each opens, reports 2001, hands on its device's bytes
 * and closes; ids above 127, a payload longer than one read, failed opens, and a lost link.
 */
@RunWith(RobolectricTestRunner.class)
public class InputDevicesOverTcpTest {

    /** What a controller's listeners get: statuses as Integer, data as byte[]. */
    static final class Probe implements DataListener, StatusUpdateListener {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

        @Override
        public void dataOccurred(DataEvent e) {
            got.add(e.getData());
        }

        @Override
        public void statusUpdateOccurred(StatusUpdateEvent e) {
            got.add(e.getStatus());
        }

        /** The next event within ms, running the main looper meanwhile; null if none. */
        Object next(long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            Object o = null;
            while (o == null && System.currentTimeMillis() < end) {
                idle();
                o = got.poll(50, TimeUnit.MILLISECONDS);
            }
            return o;
        }

        /** Whether want comes within ms, skipping other events. */
        boolean got(Object want, long ms) throws InterruptedException {
            for (Object o; (o = next(ms)) != null; ) {
                if (Objects.deepEquals(o, want)) {
                    return true;
                }
            }
            return false;
        }

        void expect(Object want) throws InterruptedException {
            Object what = want instanceof byte[] ? ((byte[]) want).length + " bytes" : want;
            assertTrue("no " + what, got(want, 3000));
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds p as data and status listener of controller c, opens c and runs the posted messages. */
    static long open(Object c, Probe p) throws Exception {
        c.getClass().getMethod("addDataListener", DataListener.class).invoke(c, p);
        c.getClass().getMethod("addStatusUpdateListener", StatusUpdateListener.class).invoke(c, p);
        long r = (Long) c.getClass().getMethod("openService", Context.class)
                .invoke(c, RuntimeEnvironment.getApplication());
        idle();
        return r;
    }

    /** Waits until the hub has received exactly payload on id. */
    static void seen(StandInHub hub, int id, byte[] payload) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle();
            StandInHub.Frame f = hub.await(id, payload, 100);
            if (f != null) {
                assertArrayEquals(payload, f.payload);
                return;
            }
        }
        fail("hub got no " + Arrays.toString(payload) + " on " + id + ": " + hub.frames());
    }

    static byte[] readMode(int id, int mode) {
        byte[] b = Arrays.copyOf(Command.READ_DEVICE_INFO, Command.READ_DEVICE_INFO.length + 2);
        b[b.length - 2] = (byte) id;
        b[b.length - 1] = (byte) mode;
        return b;
    }

    /** Jobs 1 and 2: c opens as device id, reports 2001 and hands on the bytes the device sends. */
    static Probe opensAndReads(StandInHub hub, MPosControllerDevices c, int id, boolean readMode)
            throws Exception {
        Probe p = new Probe();
        assertEquals(0L, open(c, p));
        assertTrue(c.isOpen());
        assertEquals(id, c.getCurrentDeviceID());
        p.expect(2001);
        if (readMode) {
            seen(hub, 0, readMode(id, 1));
        }
        byte[] input = ("input of device " + id).getBytes();
        hub.push(id, input);
        p.expect(input);
        return p;
    }

    static void closes(StandInHub hub, MPosControllerDevices c, int id) throws InterruptedException {
        assertEquals(0, c.closeService(0));
        assertFalse(c.isOpen());
        seen(hub, 0, readMode(id, 2));
    }

    @Test
    public void inputDevicesOpenReadCloseAndLoseTheLink() throws Exception {
        try (StandInHub hub = new StandInHub(0, 20, 30, 40, 60, 70, 80, 129, 130)) {
            // No IC reader attached: 1006, no "connected" from the link's connect notice, and a
            // second close (the open already closed) does not throw; nor does closing one never opened.
            MPosIcKICC kicc = new MPosIcKICC();
            assertEquals(0, kicc.selectInterface(1, "127.0.0.1:" + hub.getPort()));
            Probe icStatus = new Probe();
            assertEquals(1006L, open(kicc, icStatus));
            assertNull(icStatus.next(500));
            assertFalse(kicc.isOpen());
            assertEquals(0, kicc.closeService(0));
            assertEquals(0, new MPosIcKSNET().closeService(0));

            // TTYUSB (129) opens first on a new link and keeps it: the link's notices go to it. It
            // sends raw bytes with directIO until the device's answer shows the link is up.
            MPosControllerTTYUSB tty = new MPosControllerTTYUSB();
            Probe ttyProbe = new Probe();
            assertEquals(0L, open(tty, ttyProbe));
            assertEquals(129, tty.getCurrentDeviceID());
            ttyProbe.expect(2001);
            hub.answer(129, "AT\r".getBytes(), "OK\r".getBytes());
            boolean answered = false;
            for (int i = 0; i < 20 && !answered; i++) {
                assertEquals(0, tty.directIO("AT\r".getBytes()));
                answered = ttyProbe.got("OK\r".getBytes(), 300);
            }
            assertTrue(answered);
            assertArrayEquals("AT\r".getBytes(), hub.await(129, new byte[0], 0).payload);

            // Scale (130): an id above 127 too; the later opens still work with both claimed.
            MPosControllerScale scale = new MPosControllerScale();
            opensAndReads(hub, scale, 130, false);
            assertEquals(0, scale.closeService(0));

            MPosControllerDevices[] others = {new MPosControllerNFC(), new MPosControllerHID(),
                    new MPosControllerScanner(), new MPosControllerRFID(), new MPosControllerDallasKey()};
            int[] ids = {80, 20, 40, 60, 70};
            for (int i = 0; i < others.length; i++) {
                opensAndReads(hub, others[i], ids[i], true);
                closes(hub, others[i], ids[i]);
            }
            // Closed, the scanner keeps no id: reopening on an id with no device (41) is 1006.
            assertEquals(1006L, ((MPosControllerScanner) others[2]).openService(41, RuntimeEnvironment.getApplication()));

            // MSR: a track longer than one socket read still reaches the MSR; a second MSR finds
            // no free id (1006), and its close leaves the hub's slot 0 so the first MSR's read
            // mode 2 still goes out.
            MPosControllerMSR msr = new MPosControllerMSR();
            Probe msrProbe = opensAndReads(hub, msr, 30, true);
            byte[] track = new byte[1500];
            Arrays.fill(track, (byte) '5');
            hub.push(30, track);
            msrProbe.expect(track);
            assertEquals(1006L, open(new MPosControllerMSR(), new Probe()));
            closes(hub, msr, 30);

            // Job 5: the hub resets the connection; the link's holder reports 2000.
            hub.reset();
            ttyProbe.expect(2000);
            assertFalse(tty.isOpen());
        }
    }

    /** A paired Bluetooth device with no name is passed over when selecting by name: 1004. */
    @Test
    public void selectsByNamePastANamelessPairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:19:01:00:00:03")));
        assertEquals(1004, new MPosControllerScanner().selectInterface(4, "mPOS hub"));
    }
}
