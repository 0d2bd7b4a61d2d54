/*
 * Searches the local network for devices by broadcasting a UDP search request on two port pairs at
 * once, one socket thread per pair, and collecting the IPv4 addresses carried in matching replies.
 * run() starts both socket threads and sleeps for the timeout. It then closes each socket and
 * joins its thread, so the shared address set is complete before it is read. Found addresses go to
 * the handler as one string array, and nothing is sent when no reply was parsed. Each socket
 * thread sends one request, then receives until its socket times out, is closed, or mStop is set.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.bixolon.mpos.utility.MPosProcess;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Searches for devices on the WLAN and LAN by sending UDP broadcast
 * requests and collecting the IP addresses from the responses.
 */
public class BroadcastThread extends Thread {

    private static final int WLAN_REMOTE_PORT = 3337;
    private static final int LAN_REMOTE_PORT = 48781;

    /**
     * Requests are sent as the default-charset bytes of these strings, and a reply is recognized
     * when its text starts with the matching response string.
     */
    private static final String WLAN_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
    private static final String WLAN_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";
    private static final String LAN_SEARCH_REQUEST = "FIND";
    private static final String LAN_SEARCH_RESPONSE = "IMIN";

    private static final int WLAN_LOCAL_PORT = 9000;
    private static final int LAN_LOCAL_PORT = 48780;

    /**
     * Limited broadcast address, used unless the system property mpos.search.address names another
     * host.
     */
    private static final String REMOTE_HOST = "255.255.255.255";

    private static final String TAG = BroadcastThread.class.getSimpleName();

    private final Handler mHandler;
    private final int mTimeout;
    private DatagramSocketThread mWlanDatagramSocketThread;
    private DatagramSocketThread mLanDatagramSocketThread;
    /**
     * Checked before each receive in both socket threads; once true, the receive loops end.
     */
    boolean mStop;
    private Context mContext;
    /**
     * Both socket threads add to this set, at the same time, so it is synchronized; repeated
     * replies from the same device collapse to one entry.
     */
    private Set<String> mIpAdressSet;

    public BroadcastThread(Context context, Handler handler, int timeout) {
        mContext = context;
        mHandler = handler;
        mTimeout = timeout;
        mIpAdressSet = Collections.synchronizedSet(new HashSet<String>());
    }

    @Override
    public void run() {
        WifiManager.MulticastLock wifiLock = null;

        // On API level 10 or lower, a multicast lock is held for the whole search and released
        // only after both socket threads have been joined.
        if (Build.VERSION.SDK_INT <= 10) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createMulticastLock("MulticastLock");
            wifiLock.acquire();
        }

        mWlanDatagramSocketThread = new DatagramSocketThread(true);
        mWlanDatagramSocketThread.setName("WLAN DatagramSocketThread");
        mWlanDatagramSocketThread.start();

        mLanDatagramSocketThread = new DatagramSocketThread(false);
        mLanDatagramSocketThread.setName("LAN DatagramSocketThread");
        mLanDatagramSocketThread.start();

        // The search lasts mTimeout ms. Then the socket threads are stopped, so their ports are free
        // for the next search and nothing is added to the set after this point.
        try {
            // An interrupt only shortens the wait; the sockets are still closed and any results
            // are still reported.
            Thread.sleep(mTimeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mWlanDatagramSocketThread.close();
        mLanDatagramSocketThread.close();
        mWlanDatagramSocketThread = null;
        mLanDatagramSocketThread = null;

        // An empty set is dropped to null, so the check below sends nothing when no device
        // answered.
        if (mIpAdressSet.size() == 0) {
            mIpAdressSet = null;
        }

        if (Build.VERSION.SDK_INT <= 10) {
            wifiLock.release();
        }

        if (mIpAdressSet != null && mIpAdressSet.size() > 0) {
            String[] s = mIpAdressSet.toArray(new String[mIpAdressSet.size()]);
            // the found addresses go to the handler as MESSAGE_NETWORK_DEVICE_SET (8)
            mHandler.obtainMessage(MPosProcess.MESSAGE_NETWORK_DEVICE_SET, s).sendToTarget();
        }
    }

    private class DatagramSocketThread extends Thread {
        final int mLocalPort;
        final int mRemotePort;
        final String mSearchRequest;
        volatile DatagramSocket mSocket;

        DatagramSocketThread(boolean isWlan) {
            if (isWlan) {
                mLocalPort = WLAN_LOCAL_PORT;
                mRemotePort = WLAN_REMOTE_PORT;
                mSearchRequest = WLAN_SEARCH_REQUEST;
            } else {
                mLocalPort = LAN_LOCAL_PORT;
                mRemotePort = LAN_REMOTE_PORT;
                mSearchRequest = LAN_SEARCH_REQUEST;
            }
        }

        void parseResponse(byte[] data) {
            String response = new String(data);
            StringBuffer buf;
            if (response.startsWith(WLAN_SEARCH_RESPONSE)) {
                buf = new StringBuffer();
                for (int i = 24; i < 28; i++) {
                    // Masking turns a signed byte such as -64 back into 192.
                    buf.append(data[i] & 0xff);
                    if (i < 27) {
                        buf.append('.');
                    }
                }
                mIpAdressSet.add(buf.toString());
            } else if (response.startsWith(LAN_SEARCH_RESPONSE)) {
                buf = new StringBuffer();
                for (int i = 10; i < 14; i++) {
                    buf.append(data[i] & 0xff);
                    if (i < 13) {
                        buf.append('.');
                    }
                }
                mIpAdressSet.add(buf.toString());
            }
        }

        /** Closes the socket, which ends a waiting receive, and returns once this thread has ended. */
        void close() {
            // The volatile field is read once, so a socket not yet created is skipped. join then
            // waits until run ends, either through this close or through its own receive timeout.
            DatagramSocket socket = mSocket;
            if (socket != null) {
                socket.close();
            }
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            DatagramSocket socket = null;
            try {
                // Binding the fixed local port fails if another socket still holds it, and the
                // thread then ends without sending a request.
                mSocket = socket = new DatagramSocket(mLocalPort);
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            }

            InetAddress remote = null;
            try {
                remote = InetAddress.getByName(System.getProperty("mpos.search.address", REMOTE_HOST));
            } catch (UnknownHostException e) {
                e.printStackTrace();
                socket.close();
                return;
            }

            DatagramPacket send = new DatagramPacket(
                    mSearchRequest.getBytes(), mSearchRequest.getBytes().length, remote, mRemotePort);
            try {
                socket.send(send);
            } catch (IOException e) {
                e.printStackTrace();
                socket.close();
                return;
            }

            try {
                // The receive timeout equals the whole search time, so a quiet network ends the
                // loop on its own. Each received reply starts a fresh wait.
                socket.setSoTimeout(mTimeout);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            while (!mStop) {
                // A fresh zeroed buffer for each reply keeps bytes of an earlier, longer reply out
                // of parsing. Replies longer than 128 bytes are truncated by receive.
                byte[] data = new byte[128];
                DatagramPacket receive = new DatagramPacket(data, data.length);
                try {
                    socket.receive(receive);
                } catch (IOException e) {
                    // Any receive failure ends the loop. This includes the timeout and the
                    // exception raised when close() shuts the socket from the search thread.
                    break;
                }
                parseResponse(data);
            }

            socket.close();
        }
    }
}
