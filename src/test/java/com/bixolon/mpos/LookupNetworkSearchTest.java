package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.bixolon.mpos.config.util.MPosControllerLookup;
import com.bixolon.mpos.config.util.MPosNetwork;
import com.bixolon.mpos.connectivity.BroadcastThread;

import hub.SearchResponder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network search for Wi-Fi and Ethernet hubs, answered by the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LookupNetworkSearchTest {

    static {
        System.setProperty("mpos.search.address", "127.0.0.1");
    }

    @Test
    public void findsTheHubThenNothingThenReportsABusyPort() throws Exception {
        assertEquals(0, MPosControllerLookup.initWithTimeout(1, 1));
        try (SearchResponder hub = new SearchResponder(9100)) {
            assertEquals(Collections.singleton("127.0.0.1"), MPosControllerLookup.refreshWifiDevicesList());
            assertEquals(Collections.singleton("127.0.0.1"), MPosControllerLookup.getEthernetDevicesList());
            // the cached hub is checked again with ping (and dropped where ping cannot be started)
            assertNotNull(MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_IF_NO_DEVICE));
        }

        // no hub answers: an empty result, and the cache is emptied too
        assertTrue(MPosControllerLookup.refreshEthernetDevicesList().isEmpty());
        assertTrue(MPosControllerLookup.getWifiDevicesList().isEmpty());

        // a local search port in use: no result instead of "parameter not supported"
        try (DatagramSocket busy = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 48780))) {
            assertNull(MPosControllerLookup.refreshWifiDevicesList());
        }
    }

    @Test
    public void broadcastSearchHandsOnTheHubAndFreesItsPorts() throws Exception {
        BlockingQueue<Object> found = new LinkedBlockingQueue<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> found.add(m.obj));
        BroadcastThread search = new BroadcastThread(RuntimeEnvironment.getApplication(), handler, 1000);
        search.start();

        // a hub answers half-way through the search
        Thread.sleep(500);
        byte[] reply = {'I', 'M', 'I', 'N', 0x74, (byte) 0xF0, 0x7D, 0, 0, 1, 127, 0, 0, 1};
        try (DatagramSocket hub = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            hub.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 48780));
        }
        search.join();

        // the search's ports are free once it has ended, and the handler gets the hub's address
        new DatagramSocket(48780).close();
        new DatagramSocket(9000).close();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"127.0.0.1"}, (String[]) found.poll());
    }
}
