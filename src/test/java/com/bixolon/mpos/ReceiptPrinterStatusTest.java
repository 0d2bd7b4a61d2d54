package com.bixolon.mpos;

import static com.bixolon.mpos.ReceiptPrinterPrintTest.bytes;
import static com.bixolon.mpos.utility.CommandPrinter.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bixolon.mpos.services.runnable.EventRunnable;

import hub.StandInHub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receipt printer queries and events over TCP: status, battery, firmware, automatic status back, directIO. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterStatusTest {

    @Test
    public void statusAndEvents() throws Exception {
        try (StandInHub hub = new StandInHub(0, 10)) {
            MPosControllerPrinter printer = new MPosControllerPrinter();
            printer.selectInterface(1, "127.0.0.1:" + hub.getPort());
            assertEquals(0, printer.openService(RuntimeEnvironment.getApplication()));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(printer.isOpen());
            BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
            BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
            BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
            printer.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
            printer.addErrorListener(e -> errors.add(e.getErrorCode()));
            printer.addDataListener(e -> data.add(e.getData()));

            // Job 6: status normal, off-line (bit 2), paper end (bits 5 and 6); 0x12 has no fault bit.
            hub.answer(10, REAL_TIME_OFF_LINE_STATUS, bytes(0x12));
            hub.answer(10, REAL_TIME_PAPER_ROLL_SENSOR_STATUS, bytes(0x12));
            assertEquals(0, printer.checkPrinterStatus());
            hub.answer(10, REAL_TIME_OFF_LINE_STATUS, bytes(0x16));
            assertEquals(1, printer.checkPrinterStatus());
            hub.answer(10, REAL_TIME_OFF_LINE_STATUS, bytes(0x12));
            hub.answer(10, REAL_TIME_PAPER_ROLL_SENSOR_STATUS, bytes(0x72));
            assertEquals(2, printer.checkPrinterStatus());

            // Battery: the third reply byte '2' is level 32. Firmware: "_V1.00" and NUL.
            hub.answer(10, BATTERY_STATUS, bytes(0, 0, '2'));
            assertEquals(32, printer.checkBattStatus());
            hub.answer(10, PRINTER_ID_FIRMWARE_VERSION, "_V1.00\0".getBytes());
            byte[] version = new byte[7];
            assertEquals(0, printer.getFirmwareVersion(version));
            assertArrayEquals("_V1.00\0".getBytes(), version);

            // Async mode as set reaches countDown, which then waits for no latch.
            printer.setAsyncMode(true);
            Thread countDown = new Thread(printer::countDown);
            countDown.setDaemon(true);
            countDown.start();
            countDown.join(2000);
            assertFalse(countDown.isAlive());

            // Automatic status back: a 3-byte and a 1-byte piece that fail the check together, a lone
            // 1-byte piece, the cover opened (1) and closed (0), then a whole frame with battery low:
            // status 64 and error 64. The closed cover no longer holds printing.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, printer.asbEnable(true));
            assertNotNull(hub.await(10, ENABLE_ASB, 2000));
            for (byte[] piece : new byte[][] {bytes(0x10, 0x00, 0x0F), bytes(0x10), bytes(0x10), bytes(0x3C, 0x00, 0x00, 0x0F),
                    bytes(0x10, 0x00, 0x00, 0x0F), bytes(0x10, 0x01, 0x00, 0x0F)}) {
                hub.push(10, piece);
                handled();
            }
            while (next(statuses) != 1) {
                // skip the open's 2001
            }
            assertEquals(0, (int) next(statuses));
            assertEquals(64, (int) next(statuses));
            assertFalse(EventRunnable.isBusy());
            assertEquals(64, (int) next(errors));

            // directIO: the device's reply comes back as a DataEvent.
            hub.answer(10, PRINTER_ID_MANUFACTURER, "_MAKER\0".getBytes());
            assertEquals(0, printer.directIO(PRINTER_ID_MANUFACTURER));
            assertArrayEquals("_MAKER\0".getBytes(), next(data));

            assertEquals(0, printer.closeService(0));
            assertEquals(1006, printer.checkPrinterStatus());
        }
    }

    /** Waits for the printer's handler to get the pushed frame, so each frame comes in a read of its own. */
    static void handled() throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (the controller's handler) until a listener has delivered a value. */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = queue.poll(50, TimeUnit.MILLISECONDS);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("no event");
    }
}
