/*
 * Stand-in for the mPOS hub and the devices behind it: not the real device. It listens on
 * 127.0.0.1, takes the frames the library sends (HEADER, id, length high, length low, payload,
 * with the library's own Command constants), keeps them for inspection, and answers the requests
 * it was taught: the device search with its list of attached ids, the receipt printer's model
 * query with a model name, and whatever else a caller adds with answer(...). push(...) sends a
 * device's input unasked. Every frame goes out in one write with a pause before the next, since
 * the library handles one frame per read.
 * serve(...) plays the same hub over other streams (a Bluetooth socket, USB pipes).
 * answerIc(...) answers the IC card readers behind device 10; reset() drops the link (RST).
 * pushRaw(...) sends a device's bytes with no frame, as in command mode 1.
 *
 * Run: java hub.StandInHub PORT [ID ...]   (prints each frame it receives)
 */
package hub;

import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class StandInHub implements Closeable {

    /** A frame the hub received: the device id and the payload; id -1 for unframed bytes. */
    public static final class Frame {
        public final int id;
        public final byte[] payload;

        Frame(int id, byte[] payload) {
            this.id = id;
            this.payload = payload;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder("id " + id + ":");
            for (byte b : payload) {
                s.append(String.format(" %02X", b));
            }
            return s.toString();
        }
    }

    private static final class Rule {
        final int id;
        final byte[] request;
        final int replyId;
        final UnaryOperator<byte[]> reply;

        Rule(int id, byte[] request, int replyId, UnaryOperator<byte[]> reply) {
            this.id = id;
            this.request = request;
            this.replyId = replyId;
            this.reply = reply;
        }
    }

    private static final long PAUSE_MS = 100;

    private final ServerSocket server;
    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private final List<Frame> frames = new ArrayList<>();
    private volatile Socket client;
    private volatile OutputStream out;
    private volatile boolean verbose;

    public StandInHub(int port, int... deviceIds) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        byte[] ids = new byte[deviceIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (byte) deviceIds[i];
        }
        answer(0, Command.PNP_DISABLE, ids);
        setModelName("SRP-350III");
        Thread accept = new Thread(this::acceptLoop, "StandInHub.accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The receipt printer (id 10) answers its model query with "_" + name + NUL. */
    public void setModelName(String name) {
        answer(10, CommandPrinter.PRINTER_ID_PRINTER_MODEL, ("_" + name + "\0").getBytes());
    }

    /** Serves a host over the given streams (e.g. a Bluetooth socket or USB pipes) on a new thread. */
    public void serve(InputStream in, OutputStream to) {
        Thread t = new Thread(() -> {
            try {
                read(in, to);
            } catch (IOException e) {
                // the host went away
            }
        }, "StandInHub.serve");
        t.setDaemon(true);
        t.start();
    }

    /** A frame to id whose payload starts with request is answered with reply, from the same id. */
    public void answer(int id, byte[] request, byte[] reply) {
        answer(id, request, id, r -> reply);
    }

    /** As above, the reply made from the request's payload and sent from replyId. */
    public synchronized void answer(int id, byte[] request, int replyId, UnaryOperator<byte[]> reply) {
        rules.put(id + ":" + Arrays.toString(request), new Rule(id, request, replyId, reply));
    }

    /** Sends a device's input unasked, framed with the device's id. */
    public void push(int id, byte[] payload) throws IOException {
        send(id, payload);
    }

    /** The frames received so far, in order. */
    public synchronized List<Frame> frames() {
        return new ArrayList<>(frames);
    }

    public synchronized void clearFrames() {
        frames.clear();
    }

    /** Waits until a frame to id whose payload starts with prefix has arrived; null on time-out. */
    public synchronized Frame await(int id, byte[] prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Frame f : frames) {
                if (f.id == id && startsWith(f.payload, prefix)) {
                    return f;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                client = s;
                read(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // closed, or the host went away: wait for the next connection
            }
        }
    }

    private void read(InputStream in, OutputStream to) throws IOException {
        out = to;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            pending.write(buf, 0, n);
            byte[] data = pending.toByteArray();
            int used = parse(data);
            pending.reset();
            pending.write(data, used, data.length - used);
        }
    }

    /** Takes the complete frames at the start of data; returns how many bytes were used. */
    private int parse(byte[] data) throws IOException {
        int pos = 0;
        byte[] h = Command.HEADER;
        while (pos < data.length) {
            int next = indexOf(data, h, pos);
            if (next != pos) {
                // unframed bytes (raw writes) up to the next header
                int end = next < 0 ? data.length : next;
                received(-1, Arrays.copyOfRange(data, pos, end));
                pos = end;
                continue;
            }
            if (data.length - pos < h.length + 3) {
                break;
            }
            int len = ((data[pos + h.length + 1] & 0xFF) << 8) | (data[pos + h.length + 2] & 0xFF);
            int start = pos + h.length + 3;
            if (data.length - start < len) {
                break;
            }
            received(data[pos + h.length] & 0xFF, Arrays.copyOfRange(data, start, start + len));
            pos = start + len;
        }
        return pos;
    }

    private void received(int id, byte[] payload) throws IOException {
        Rule match = null;
        synchronized (this) {
            frames.add(new Frame(id, payload));
            notifyAll();
            for (Rule r : rules.values()) {
                if (r.id == id && startsWith(payload, r.request)
                        && (match == null || r.request.length > match.request.length)) {
                    match = r;
                }
            }
        }
        if (verbose) {
            System.out.println("hub received " + new Frame(id, payload));
        }
        if (match != null) {
            send(match.replyId, match.reply.apply(payload));
        }
    }

    private synchronized void send(int id, byte[] payload) throws IOException {
        OutputStream o = out;
        if (o == null) {
            throw new IOException("no host connected");
        }
        byte[] h = Command.HEADER;
        byte[] frame = Arrays.copyOf(h, h.length + 3 + payload.length);
        frame[h.length] = (byte) id;
        frame[h.length + 1] = (byte) (payload.length >> 8);
        frame[h.length + 2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, h.length + 3, payload.length);
        try {
            Thread.sleep(PAUSE_MS);
            o.write(frame);
            o.flush();
            Thread.sleep(PAUSE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = from; i <= data.length - what.length; i++) {
            if (startsWith(Arrays.copyOfRange(data, i, i + what.length), what)) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int[] ids = args.length > 1 ? new int[args.length - 1] : new int[] {10};
        for (int i = 1; i < args.length; i++) {
            ids[i - 1] = Integer.parseInt(args[i]);
        }
        StandInHub hub = new StandInHub(port, ids);
        hub.verbose = true;
        System.out.println("stand-in hub on 127.0.0.1:" + hub.getPort() + " with devices " + Arrays.toString(ids));
        Thread.currentThread().join();
    }

    // Input devices and IC card readers: the KICC and KSNET readers behind device 10, and a lost link.
    private final Map<Integer, byte[]> icReplies = new java.util.HashMap<>();

    /**
     * From now on an IC card reader request to device 10 with this code (a KICC function code or a
     * KSNET command) gets the reply frame built from the request, carrying data: KICC keeps the
     * request's counter and function code, KSNET answers with command | 0x10. An untaught code gets
     * a reply with no data, which the reader never completes.
     */
    public synchronized void answerIc(int code, byte[] data) {
        icReplies.put(code, data);
        answer(10, new byte[] {0x1F, 0x54, 0x00}, 10, this::icReply);
    }

    private synchronized byte[] icReply(byte[] request) {
        boolean kicc = request.length > 11 && (request[9] & 0xFF) == 0xFB;
        int code = (kicc ? request[11] : request[8]) & 0xFF;
        byte[] data = icReplies.getOrDefault(code, new byte[0]);
        return kicc ? kiccFrame(request[8], code, data) : ksnetFrame(code | 0x10, data);
    }

    /** KICC frame: 1F 54 00, n+10 (low, high), 02, n+6 (high, low), counter, FB 11, code, data, 03, CRC. */
    public static byte[] kiccFrame(int count, int code, byte[] data) {
        int n = data.length;
        byte[] f = icFrame(new byte[] {0x1F, 0x54, 0, (byte) (n + 10), (byte) ((n + 10) >> 8), 2,
                (byte) ((n + 6) >> 8), (byte) (n + 6), (byte) count, (byte) 0xFB, 0x11, (byte) code},
                data, 2);
        int crc = 0xFFFF;
        for (int i = 6; i < f.length - 2; i++) {
            for (int bit = 0, v = f[i]; bit < 8; bit++, v >>= 1) {
                crc = ((crc ^ v) & 1) != 0 ? (crc >> 1) ^ 0x8005 : crc >> 1;
            }
        }
        f[f.length - 2] = (byte) ~crc;
        f[f.length - 1] = (byte) (~crc >> 8);
        return f;
    }

    /** KSNET frame: 1F 54 00, n+6 (low, high), 02, n+2 (high, low), command, data, 03, XOR of n+2..03. */
    public static byte[] ksnetFrame(int cmd, byte[] data) {
        int n = data.length;
        byte[] f = icFrame(new byte[] {0x1F, 0x54, 0, (byte) (n + 6), (byte) ((n + 6) >> 8), 2,
                (byte) ((n + 2) >> 8), (byte) (n + 2), (byte) cmd}, data, 1);
        for (int i = 6; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    private static byte[] icFrame(byte[] head, byte[] data, int check) {
        byte[] f = Arrays.copyOf(head, head.length + data.length + 1 + check);
        System.arraycopy(data, 0, f, head.length, data.length);
        f[head.length + data.length] = 3;
        return f;
    }

    /** Resets the connection (RST), so the host's read fails as when the link is lost. */
    public void reset() throws IOException {
        Socket s = client;
        s.setSoLinger(true, 0);
        s.close();
    }

    // Receipt printer in command mode 1: the device's bytes go out with no frame around them.
    public synchronized void pushRaw(byte[] payload) throws IOException {
        out.write(payload);
    }
}
