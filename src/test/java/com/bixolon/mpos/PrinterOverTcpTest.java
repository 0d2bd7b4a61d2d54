/*
 * Tests the receipt printer controller and, in two cases, the scanner controller against a
 * StandInHub listening on loopback. Each test follows the same order: selectInterface with
 * "host:port", openService, idle the Robolectric main looper so the open's handler messages run,
 * do the operations, then closeService. The hub keeps the frames it receives for each device id,
 * and tests read them with await or frames. Tests call clearFrames between steps so that a later
 * check sees only the bytes of one job. Return code 0 is success and 1006 is a refused call or one
 * made while closed; helpers shared with the other test classes are reused here.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import hub.StandInHub;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first job: open the receipt printer over TCP through the hub, print text, close. */
@RunWith(RobolectricTestRunner.class)
public class PrinterOverTcpTest {

    @Test
    public void opensPrintsAndCloses() throws Exception {
        // The port is read back with getPort instead of being fixed, and 10 is the device id that
        // getDeviceId must report once the printer is open.
        try (StandInHub hub = new StandInHub(0, 10)) {
            MPosControllerPrinter printer = new MPosControllerPrinter();
            assertEquals(0, printer.selectInterface(1, "127.0.0.1:" + hub.getPort()));
            assertEquals(0, printer.openService(RuntimeEnvironment.getApplication()));
            // openService returns before its handler work runs, so the looper is drained here;
            // without this, isOpen and getDeviceId would be checked too early.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(printer.isOpen());
            assertEquals(10, printer.getDeviceId());
            // Opening sends PNP_DISABLE to id 0 and the model query to the device; clearing the
            // frames afterwards keeps both out of the print-job check below.
            assertEquals(Command.PNP_DISABLE.length, hub.await(0, Command.PNP_DISABLE, 0).payload.length);
            assertTrue(hub.await(10, CommandPrinter.PRINTER_ID_PRINTER_MODEL, 0) != null);
            hub.clearFrames();

            // Each setter maps to one command in the expected frame: alignment 1 is centre, font
            // type 1 is font B, size 0x11 follows CHARACTER_SIZE, and in table 437 'é' is the byte
            // 0x82.
            FontAttribute attribute = new FontAttribute();
            attribute.setTextEncoding(437);
            attribute.setAlignment(1);
            attribute.setFontType(1);
            attribute.setUnderline(true);
            attribute.setBold(true);
            attribute.setReverse(true);
            attribute.setFontSize(0x11);
            assertEquals(0, printer.printText("Caf\u00e9\n", attribute));
            assertArrayEquals(concat(CommandPrinter.ALIGNMENT_CENTER, CommandPrinter.DEVICE_FONT_B,
                    CommandPrinter.UNDERLINE_1DOT_THICK, CommandPrinter.EMPHASIZED_ON, CommandPrinter.REVERSE_ON,
                    CommandPrinter.CHARACTER_SIZE, new byte[] {0x11, 'C', 'a', 'f', (byte) 0x82, '\n'}),
                    hub.await(10, new byte[0], 2000).payload);

            // ending a transaction when none is open sends nothing
            hub.clearFrames();
            // Only one frame may reach the hub after this call, as the size check below proves, so
            // setTransaction(0) must send nothing when no transaction is open.
            printer.setTransaction(0);
            printer.setTextEncoding(437);
            printer.setCharacterset(437);
            // With no attribute, setCharacterset(437) puts the USA table selection first, and
            // "ESC|bC" inside the text becomes EMPHASIZED_ON between the two text runs.
            assertEquals(0, printer.printText("Total \u001b|bC12.50\n", null));
            assertArrayEquals(concat(CommandPrinter.SELECT_CHARACTER_CODE_TABLE_USA, "Total ".getBytes(),
                    CommandPrinter.EMPHASIZED_ON, "12.50\n".getBytes()), hub.await(10, new byte[0], 2000).payload);
            List<StandInHub.Frame> frames = hub.frames();
            assertEquals(frames.toString(), 1, frames.size());

            assertEquals(0, printer.closeService(0));
            assertTrue(!printer.isOpen());
            // After closeService, printing is refused with 1006 instead of writing to the closed
            // link.
            assertEquals(1006, printer.printText("x", null));
        }
    }

    /** Open, print, close twice on one controller, then a second device opens on a new link. */
    @Test
    public void reopensAndOpensAnotherDevice() throws Exception {
        // This hub serves two device ids: 10 for the printer and 40 for the scanner that opens
        // last.
        try (StandInHub hub = new StandInHub(0, 10, 40)) {
            MPosControllerPrinter printer = new MPosControllerPrinter();
            printer.selectInterface(1, "127.0.0.1:" + hub.getPort());
            // Two rounds check that one controller can be opened again after it was closed. Each
            // round leaves an unasked status frame behind before closing, and the next open must
            // still succeed.
            for (int i = 0; i < 2; i++) {
                assertEquals(0, printer.openService(RuntimeEnvironment.getApplication()));
                InputDevicesOverTcpTest.idle();
                assertEquals(0, printer.cutPaper(65));
                ReceiptPrinterPrintTest.assertSent(hub, 10, CommandPrinter.PRINTER_ID_PRINTER_MODEL,
                        CommandPrinter.PARTIAL_CUT);
                // the printer's unasked status, left in the reader queue
                hub.push(10, CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE);
                ReceiptPrinterStatusTest.handled();
                assertEquals(0, printer.closeService(0));
            }
            // The scanner opens on its own new link after the printer has closed, and reads
            // through it.
            MPosControllerScanner scanner = new MPosControllerScanner();
            InputDevicesOverTcpTest.opensAndReads(hub, scanner, 40, true);
            InputDevicesOverTcpTest.closes(hub, scanner, 40);
        }
    }

    /** Built on the main thread, opened from a worker while the main looper runs: 2001 once. */
    @Test
    public void opensFromAWorkerThread() throws Exception {
        try (StandInHub hub = new StandInHub(0, 10)) {
            MPosControllerPrinter printer = new MPosControllerPrinter();
            printer.selectInterface(1, "127.0.0.1:" + hub.getPort());
            BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
            printer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
            FutureTask<Long> open = new FutureTask<>(() -> printer.openService(RuntimeEnvironment.getApplication()));
            new Thread(open).start();
            // The worker's open depends on the main looper, so the test keeps running it until the
            // open finishes; otherwise the open could wait forever.
            while (!open.isDone()) {
                InputDevicesOverTcpTest.idle();
                Thread.sleep(10);
            }
            assertEquals(0L, (long) open.get());
            InputDevicesOverTcpTest.idle();
            assertEquals(0, printer.cutPaper(65));
            assertTrue(hub.await(10, CommandPrinter.PARTIAL_CUT, 2000) != null);
            // Status 2001 must arrive exactly once: the second poll, with a 500 ms wait, must come
            // back empty.
            assertEquals(2001, (int) statuses.poll(2, TimeUnit.SECONDS));
            assertNull(statuses.poll(500, TimeUnit.MILLISECONDS));
            assertEquals(0, printer.closeService(0));
        }
    }

    /** A model the code refuses: 1006, its late reply handled without a throw, not open. */
    @Test
    public void refusedModelLeavesItClosed() throws Exception {
        try (StandInHub hub = new StandInHub(0, 10)) {
            // "XYZ" is a model name that the controller refuses, so the open fails with 1006 and
            // getDeviceId stays 0.
            hub.setModelName("XYZ");
            MPosControllerPrinter printer = new MPosControllerPrinter();
            printer.selectInterface(1, "127.0.0.1:" + hub.getPort());
            assertEquals(1006, printer.openService(RuntimeEnvironment.getApplication()));
            // The hub's late answer to the model query is handled on the looper, and handling it
            // must not throw.
            InputDevicesOverTcpTest.idle();
            assertTrue(!printer.isOpen());
            assertEquals(0, printer.getDeviceId());
        }
    }

    /**
     * Joins the byte arrays in the given order; the expected frames are built from it.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** A host that never answers the connect: the attempt ends after the timeout given with setTimeout. */
    @Test
    public void connectEndsAfterTheTimeout() throws Exception {
        // The listener has a backlog of 1 and two connections are already made, so the scanner's
        // connect gets no answer.
        InetAddress local = InetAddress.getLoopbackAddress();
        // a listener whose backlog is full leaves the next connect unanswered
        try (ServerSocket silent = new ServerSocket(0, 1, local);
             Socket first = new Socket(local, silent.getLocalPort());
             Socket second = new Socket(local, silent.getLocalPort())) {
            MPosControllerScanner scanner = new MPosControllerScanner();
            scanner.setTimeout(500);
            scanner.selectInterface(1, "127.0.0.1:" + silent.getLocalPort());
            FutureTask<Long> open = new FutureTask<>(() -> scanner.openService(RuntimeEnvironment.getApplication()));
            new Thread(open).start();
            // The stack check runs at 1500 ms, three times the 500 ms timeout, so the connect
            // thread must already be gone by then, and the open must then report a nonzero code.
            Thread.sleep(1500);
            boolean connecting = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("ConnectThread127.0.0.1"));
            assertTrue(open.get(10, TimeUnit.SECONDS) != 0);
            assertTrue(!connecting);
        }
    }
}
