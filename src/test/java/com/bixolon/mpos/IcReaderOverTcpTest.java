package com.bixolon.mpos;

import static com.bixolon.mpos.InputDevicesOverTcpTest.open;
import static hub.StandInHub.kiccFrame;
import static hub.StandInHub.ksnetFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.InputDevicesOverTcpTest.Probe;

import hub.StandInHub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The KICC and KSNET IC card readers over TCP, behind device 10 that the receipt printer registers:
 * each call's request frame and the reply copied to the caller; a request left unanswered; card
 * inserted and removed; and opens that fail.
 */
@RunWith(RobolectricTestRunner.class)
public class IcReaderOverTcpTest {

    private StandInHub hub;

    /** The hub got exactly these request frames on device 10 since the last call. */
    private void requested(byte[]... frames) {
        InputDevicesOverTcpTest.idle();
        List<String> got = new ArrayList<>();
        for (StandInHub.Frame f : hub.frames()) {
            if (f.id == 10) {
                got.add(Arrays.toString(f.payload));
            }
        }
        List<String> want = new ArrayList<>();
        for (byte[] f : frames) {
            want.add(Arrays.toString(f));
        }
        assertEquals(want, got);
        hub.clearFrames();
    }

    /** out starts with reply. */
    private static void copied(byte[] reply, byte[] out) {
        assertArrayEquals(reply, Arrays.copyOf(out, reply.length));
    }

    private static byte[] bytes(String... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String p : parts) {
            b.writeBytes(p.getBytes(StandardCharsets.ISO_8859_1));
        }
        return b.toByteArray();
    }

    @Test
    public void icReadersTransactThroughThePrinterSlot() throws Exception {
        // No interface selected yet: NFC passes on the base open's 1001.
        assertEquals(1001L, new MPosControllerNFC().openService(RuntimeEnvironment.getApplication()));

        try (StandInHub h = new StandInHub(0, 10)) {
            hub = h;
            MPosControllerPrinter printer = new MPosControllerPrinter();
            assertEquals(0, printer.selectInterface(1, "127.0.0.1:" + hub.getPort()));
            assertEquals(0L, open(printer, new Probe()));
            hub.clearFrames();

            // KICC, asked before the looper has run the open's message. The reader's ACK and its reply
            // come as two chunks, both waiting in the reader queue.
            MPosIcKICC early = new MPosIcKICC();
            assertEquals(0L, early.openService(RuntimeEnvironment.getApplication()));
            assertTrue(early.isOpen());
            BlockingQueue<byte[]> link = MPosControllerDevices.getServiceManager().getReaderQueue();
            byte[] version = "KICC IC READER 2.0".getBytes();
            Thread acks = new Thread(() -> {
                try {
                    if (hub.await(10, new byte[] {0x1F, 0x54, 0}, 5000) != null) {
                        link.put(new byte[] {0x1F, 0x54, 0, 1, 0, 0x06});
                        link.put(kiccFrame(1, 0x40, version));
                    }
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            acks.start();
            byte[] out = new byte[2048];
            assertEquals(0, early.getDeviceInformation(out));
            acks.join();
            copied(version, out);
            requested(kiccFrame(1, 0x40, new byte[0]));
            assertEquals(0, early.closeService(0));

            // KSNET, also asked before the looper has run. A request that gets no reply in time returns
            // 1017 and leaves the caller's buffer as it was.
            MPosIcKSNET ksnet = new MPosIcKSNET();
            Probe ksnetProbe = new Probe();
            ksnet.addStatusUpdateListener(ksnetProbe);
            assertEquals(0L, ksnet.openService(RuntimeEnvironment.getApplication()));
            assertTrue(ksnet.isOpen());
            Arrays.fill(out, (byte) '?');
            long start = System.currentTimeMillis();
            assertEquals(1017, ksnet.getDeviceInformation("01".getBytes(), out));
            assertTrue(System.currentTimeMillis() - start >= 3000);
            assertTrue(new String(out).matches("\\?+"));
            requested(ksnetFrame(0xC0, "011".getBytes()));
            ksnetProbe.expect(2001);

            byte[] merchant = "123456789012".getBytes();
            byte[] terminal = "T00000001".getBytes();
            byte[] info = "KSNET IC 1.0".getBytes();
            hub.answerIc(0xC0, info);
            assertEquals(0, ksnet.getDeviceInformation("01".getBytes(), out));
            copied(info, out);
            requested(ksnetFrame(0xC0, "011".getBytes()));

            byte[] approval = "APPROVED1".getBytes();
            hub.answerIc(0xC2, approval);
            int[] size = new int[1];
            assertEquals(0, ksnet.creditTransaction(merchant, terminal, 30, out, size));
            assertEquals(approval.length, size[0]);
            copied(approval, out);
            requested(ksnetFrame(0xC2, bytes("123456789012", "T00000001", "30")));

            byte[] script = "ISSUER-SCRIPT".getBytes();
            hub.answerIc(0xC3, script);
            assertEquals(0, ksnet.secondGenerate(merchant, terminal, "KR".getBytes(), "100".getBytes(),
                    "ARPC".getBytes(), out));
            copied(script, out);
            requested(ksnetFrame(0xC3, bytes("123456789012", "T00000001", "KR", "100", "ARPC")));

            byte[] integrity = "00 INTEGRITY OK".getBytes();
            hub.answerIc(0xC4, integrity);
            assertEquals(0, ksnet.checkIntegrity("AIP0123456789ABC".getBytes(), out));
            copied(integrity, out);
            requested(ksnetFrame(0xC4, bytes("AIP0123456789ABC", "K")),
                    ksnetFrame(0xC4, bytes("AIP0123456789ABC", "S")));
            // A mismatched reply to 'K': its 1017 is returned, and 'S' is not sent.
            hub.answer(10, new byte[] {0x1F, 0x54, 0}, 10,
                    r -> ksnetFrame(r[25] == 'K' ? 0xD0 : 0xD4, integrity));
            assertEquals(1017, ksnet.checkIntegrity("AIP0123456789ABC".getBytes(), out));
            requested(ksnetFrame(0xC4, bytes("AIP0123456789ABC", "K")));

            byte[] fallback = "FALLBACK-OK".getBytes();
            hub.answerIc(0xC5, fallback);
            assertEquals(0, ksnet.fallbackTransaction(merchant, 1000, 30, out, size));
            assertEquals(fallback.length, size[0]);
            copied(fallback, out);
            requested(ksnetFrame(0xC5, bytes("123456789012", "       ", "\u0003\u00e8", "30")));
            // An amount that the two amount bytes cannot carry is refused, and nothing is sent.
            assertEquals(1004, ksnet.fallbackTransaction(merchant, 70000, 30, out, size));
            requested();

            byte[] cancelled = "CANCELLED".getBytes();
            hub.answerIc(0xC0, cancelled);
            assertEquals(0, ksnet.cancelTransaction(out));
            copied(cancelled, out);
            requested(ksnetFrame(0xC0, new byte[0]));

            // A notification that is neither inserted nor removed does not stop the later ones.
            hub.push(10, ksnetFrame(0xD6, "ERR".getBytes()));
            hub.push(10, ksnetFrame(0xD6, "INS".getBytes()));
            ksnetProbe.expect(1003);
            hub.push(10, ksnetFrame(0xD6, "DEL".getBytes()));
            ksnetProbe.expect(1002);
            assertEquals(0, ksnet.closeService(0));
            hub.clearFrames();

            // KICC. The counter goes up with each complete reply.
            MPosIcKICC kicc = new MPosIcKICC();
            Probe kiccProbe = new Probe();
            assertEquals(0L, open(kicc, kiccProbe));
            kiccProbe.expect(2001);

            info = "KICC IC READER 2.0".getBytes();
            hub.answerIc(0x40, info);
            assertEquals(0, kicc.getDeviceInformation(out));
            copied(info, out);
            requested(new byte[] {0x1F, 0x54, 0, 0x0A, 0, 2, 0, 6, 1, (byte) 0xFB, 0x11, 0x40, 3,
                    (byte) 0xD7, (byte) 0xA4});

            hub.answerIc(0x30, "OK!".getBytes());
            assertEquals(0, kicc.checkIntegrity(out));
            copied("OK!".getBytes(), out);
            requested(kiccFrame(2, 0x30, new byte[0]));

            byte[] card = bytes("1", "2", "ENCKEY01234567", "CARD12345", "PASSWORD", "9", "1", "0",
                    "0000000000001000");
            // A reply never completed (the code is not taught yet) within the 1 s wait: 1017; a NAK, within a 6 s wait: 1004.
            java.util.function.IntToLongFunction credit = wait -> kicc.creditTransaction("1", "2", "ENCKEY01234567",
                    "CARD12345", "PASSWORD", "9", "1", "0", "0000000000001000", wait, out);
            assertEquals(1017, credit.applyAsLong(0));
            hub.answer(10, new byte[] {0x1F, 0x54, 0}, 10, r -> new byte[] {0x1F, 0x54, 0, 1, 0, 0x15});
            assertEquals(1004, credit.applyAsLong(5));
            hub.answerIc(0x20, approval);
            assertEquals(0, credit.applyAsLong(10));
            copied(approval, out);
            requested(kiccFrame(3, 0x20, card), kiccFrame(3, 0x20, card), kiccFrame(3, 0x20, card));

            hub.answerIc(0x18, script);
            assertEquals(0, kicc.secondGenerate("ARPC1234".getBytes(), out));
            copied(script, out);
            requested(kiccFrame(4, 0x18, "ARPC1234".getBytes()));

            // Fallback sends nothing and waits for the reader's own report.
            Thread reader = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    hub.push(10, kiccFrame(5, 0x20, fallback));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            reader.start();
            assertEquals(0, kicc.fallbackTransaction(out));
            reader.join();
            copied(fallback, out);
            requested();

            hub.answerIc(0x50, cancelled);
            assertEquals(0, kicc.cancelTransaction(out));
            copied(cancelled, out);
            requested(kiccFrame(6, 0x50, new byte[0]));
            assertEquals(0, kicc.closeService(0));
            assertEquals(0, printer.closeService(0));

            // With nothing open and no scale attached: 1006, and closing again does not throw.
            MPosControllerScale scale = new MPosControllerScale();
            assertEquals(1006L, open(scale, new Probe()));
            assertEquals(0, scale.closeService(0));
        }
    }
}
