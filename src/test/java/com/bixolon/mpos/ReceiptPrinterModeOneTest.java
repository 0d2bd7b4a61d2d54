/*
 * Tests command mode 1, in which bytes go to the device without frames. A label printer selects
 * the TCP link and mode 1 first; then a receipt printer opens with no selectInterface of its own
 * and so uses that link. A helper thread plays the device, answering the model query with the bare
 * model bytes. The open must succeed and a cut must reach the hub.
 */
package com.bixolon.mpos;

import static com.bixolon.mpos.utility.CommandPrinter.PARTIAL_CUT;
import static com.bixolon.mpos.utility.CommandPrinter.PRINTER_ID_PRINTER_MODEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import hub.StandInHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Command mode 1 (no frames): the receipt printer opens after the label printer has taken the link. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterModeOneTest {

    @Test
    public void opensAndPrintsUnframed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The hub is given no device ids, since mode 1 traffic carries none.
        try (StandInHub hub = new StandInHub(0)) {
            MPosControllerLabelPrinter label = new MPosControllerLabelPrinter();
            label.selectInterface(1, "127.0.0.1:" + hub.getPort());
            label.selectCommandMode(1);
            assertEquals(0, label.openService(app));

            // The printer answers the model query with its bare bytes.
            Thread device = new Thread(() -> {
                try {
                    if (hub.await(-1, PRINTER_ID_PRINTER_MODEL, 10000) != null) {
                        hub.pushRaw("_SRP-350III\0".getBytes());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            device.start();
            MPosControllerPrinter printer = new MPosControllerPrinter();
            assertEquals(0, printer.openService(app));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(printer.isOpen());
            assertEquals(0, printer.cutPaper(65));
            // cutPaper(65) has to reach the hub as PARTIAL_CUT within 3 s, even without framing.
            assertNotNull(hub.await(-1, PARTIAL_CUT, 3000));
        }
    }
}
