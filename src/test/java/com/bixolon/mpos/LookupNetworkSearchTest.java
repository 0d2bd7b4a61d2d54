package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.config.util.MPosControllerLookup;

import hub.SearchResponder;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;

/** The network search for Wi-Fi and Ethernet hubs, answered by the stand-in on loopback. */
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
        }

        // no hub answers: an empty result, and the cache is emptied too
        assertTrue(MPosControllerLookup.refreshEthernetDevicesList().isEmpty());
        assertTrue(MPosControllerLookup.getWifiDevicesList().isEmpty());

        // a local search port in use: no result instead of "parameter not supported"
        try (DatagramSocket busy = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 48780))) {
            assertNull(MPosControllerLookup.refreshWifiDevicesList());
        }
    }
}
