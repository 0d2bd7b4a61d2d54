/*
 * Stand-in for the mPOS hub's answer to the network search: not the real device. It listens on
 * 127.0.0.1 only, on UDP 48781 (request "FIND") and 3337 (request "__[I_F]__[PRT_REG]"), and
 * answers each request to its sender with the reply marker ("IMIN" or "__[I_F]__[REG_RSP]") and
 * the hub's settings: MAC[6] | IP[4] | mask[4] | gateway[4] | port[2] | baud | version[2] | dhcp |
 * inactivity[2] | https, where IP is its own address (127.0.0.1) and port the hub's TCP port.
 * The library's search reaches it when the system property mpos.search.address is 127.0.0.1.
 */
package hub;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SearchResponder implements Closeable {

    private final DatagramSocket wired;
    private final DatagramSocket wireless;
    private final int port;

    public SearchResponder(int hubPort) throws IOException {
        port = hubPort;
        InetAddress local = InetAddress.getLoopbackAddress();
        wired = new DatagramSocket(new InetSocketAddress(local, 48781));
        try {
            wireless = new DatagramSocket(new InetSocketAddress(local, 3337));
        } catch (IOException e) {
            wired.close();
            throw e;
        }
        start(wired, "FIND", "IMIN");
        start(wireless, "__[I_F]__[PRT_REG]", "__[I_F]__[REG_RSP]");
    }

    private void start(DatagramSocket socket, String request, String marker) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    if (Arrays.equals(Arrays.copyOf(buf, in.getLength()), request.getBytes())) {
                        byte[] reply = reply(marker, socket.getLocalAddress());
                        socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "SearchResponder." + request);
        t.setDaemon(true);
        t.start();
    }

    private byte[] reply(String marker, InetAddress own) {
        ByteBuffer b = ByteBuffer.allocate(marker.length() + 27);
        b.put(marker.getBytes());
        b.put(new byte[] {0x74, (byte) 0xF0, 0x7D, 0, 0, 1});
        b.put(own.getAddress());
        b.put(new byte[] {(byte) 255, 0, 0, 0});
        b.put(own.getAddress());
        b.putShort((short) port);
        b.put((byte) 0).putShort((short) 0x0101).put((byte) 0).putShort((short) 0).put((byte) 0);
        return b.array();
    }

    @Override
    public void close() {
        wired.close();
        wireless.close();
    }
}
