package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;

import hub.StandInHub;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first job: open the receipt printer over TCP through the hub, print text, close. */
@RunWith(RobolectricTestRunner.class)
public class PrinterOverTcpTest {

    @Test
    public void opensPrintsAndCloses() throws Exception {
        try (StandInHub hub = new StandInHub(0, 10)) {
            MPosControllerPrinter printer = new MPosControllerPrinter();
            assertEquals(0, printer.selectInterface(1, "127.0.0.1:" + hub.getPort()));
            assertEquals(0, printer.openService(RuntimeEnvironment.getApplication()));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(printer.isOpen());
            assertEquals(10, printer.getDeviceId());
            assertEquals(Command.PNP_DISABLE.length, hub.await(0, Command.PNP_DISABLE, 0).payload.length);
            assertTrue(hub.await(10, CommandPrinter.PRINTER_ID_PRINTER_MODEL, 0) != null);
            hub.clearFrames();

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

            hub.clearFrames();
            printer.setTextEncoding(437);
            printer.setCharacterset(437);
            assertEquals(0, printer.printText("Total \u001b|bC12.50\n", null));
            assertArrayEquals(concat(CommandPrinter.SELECT_CHARACTER_CODE_TABLE_USA, "Total ".getBytes(),
                    CommandPrinter.EMPHASIZED_ON, "12.50\n".getBytes()), hub.await(10, new byte[0], 2000).payload);
            List<StandInHub.Frame> frames = hub.frames();
            assertEquals(frames.toString(), 1, frames.size());

            assertEquals(0, printer.closeService(0));
            assertTrue(!printer.isOpen());
            assertEquals(1006, printer.printText("x", null));
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
