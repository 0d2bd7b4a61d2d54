package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bixolon.mpos.utility.CommandPrinter;

import hub.StandInHub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The label printer (id 1) over TCP through the stand-in hub: open by slot, printer control,
 * status, model and firmware, close. One controller, opened once, checks the jobs in order.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrinterControlTest {

    static final String T = CommandPrinter.TERMINATER;

    interface Call {
        long run();
    }

    /** Opens the label printer at id 1; byId picks openService(int, Context). */
    static MPosControllerLabelPrinter open(StandInHub hub, boolean byId) {
        MPosControllerLabelPrinter printer = new MPosControllerLabelPrinter();
        assertEquals(0, printer.selectInterface(1, "127.0.0.1:" + hub.getPort()));
        assertEquals(0, byId ? printer.openService(1, RuntimeEnvironment.getApplication())
                : printer.openService(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.isOpen());
        assertEquals(1, printer.getDeviceId());
        return printer;
    }

    /** The texts that id 1 has received since the last clearFrames. */
    static List<String> texts(StandInHub hub) {
        List<String> texts = new ArrayList<>();
        for (StandInHub.Frame f : hub.frames()) {
            if (f.id == 1) {
                texts.add(new String(f.payload, StandardCharsets.ISO_8859_1));
            }
        }
        return texts;
    }

    /**
     * Makes the calls (each must return 0), then sends "@" as a marker, and returns the texts that
     * id 1 received before the marker.
     */
    static List<String> sent(StandInHub hub, MPosControllerLabelPrinter printer, Call... calls)
            throws InterruptedException {
        hub.clearFrames();
        for (Call call : calls) {
            assertEquals(0, call.run());
        }
        assertEquals(0, printer.initializePrinter());
        assertNotNull(hub.await(1, ("@" + T).getBytes(), 3000));
        List<String> texts = texts(hub);
        assertEquals("@" + T, texts.remove(texts.size() - 1));
        return texts;
    }

    @Test
    public void opensByIdControlsQueriesAndCloses() throws Exception {
        try (StandInHub hub = new StandInHub(0, 1)) {
            // Open and close: a bad address is rejected; the by-id overload needs the reader
            // queue for the device search of a new process.
            MPosControllerLabelPrinter unopened = new MPosControllerLabelPrinter();
            assertEquals(1004, unopened.selectInterface(1, "localhost"));
            assertEquals(1006, unopened.initializePrinter());
            MPosControllerLabelPrinter printer = open(hub, true);

            // Printer control: initialize, information, buffer clear.
            assertEquals(Arrays.asList("PI" + T, "CB" + T),
                    sent(hub, printer, () -> printer.printerInformation(null), () -> printer.bufferClear(null)));

            // Status: the first reply's lowest set bit of 7..2 wins and "^cp" is not asked.
            hub.answer(1, "^cu".getBytes(), new byte[] {(byte) 0xC0});
            hub.answer(1, "^cp".getBytes(), new byte[] {0, 0x40});
            hub.clearFrames();
            assertEquals(16384, printer.checkPrinterStatus());
            assertEquals(Arrays.asList("^cu"), texts(hub));
            // A clear first reply asks "^cp", whose second byte tells the state.
            hub.answer(1, "^cu".getBytes(), new byte[] {0});
            hub.clearFrames();
            assertEquals(64, printer.checkPrinterStatus());
            assertEquals(Arrays.asList("^cu", "^cp"), texts(hub));

            // Model name and firmware version come back as hex text.
            hub.answer(1, ("^PI0" + T).getBytes(), "SLP".getBytes());
            hub.answer(1, ("^PI2" + T).getBytes(), "V1".getBytes());
            assertEquals("53 4c 50", printer.getModelName());
            assertEquals("56 31", printer.getFirmwareVersion());
            assertEquals(Arrays.asList("^cu", "^cp", "^PI0" + T, "^PI2" + T), texts(hub));

            // Async mode as set reaches countDown, which then waits for no latch.
            printer.setAsyncMode(true);
            Thread countDown = new Thread(printer::countDown);
            countDown.setDaemon(true);
            countDown.start();
            countDown.join(2000);
            assertTrue(!countDown.isAlive());

            // Close: every job is refused afterwards.
            assertEquals(0, printer.closeService(0));
            assertTrue(!printer.isOpen());
            assertEquals(1006, printer.bufferClear(null));
            assertEquals(null, printer.getModelName());
        }
    }
}
