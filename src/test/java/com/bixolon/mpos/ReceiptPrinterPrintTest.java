package com.bixolon.mpos;

import static com.bixolon.mpos.utility.CommandPrinter.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bixolon.mpos.print.EscapeSequenceBuilder;
import com.bixolon.mpos.print.FarsiBuilder;
import com.bixolon.mpos.print.FontAttribute;

import hub.StandInHub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Receipt printer print jobs over TCP through the stand-in hub: text, ESC| text, barcodes, cut, lines, drawer. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterPrintTest {

    private static final String ESC = "\u001b|";

    @Test
    public void printJobs() throws Exception {
        try (StandInHub hub = new StandInHub(0, 10)) {
            MPosControllerPrinter printer = new MPosControllerPrinter();
            printer.selectInterface(1, "127.0.0.1:" + hub.getPort());
            assertEquals(0, printer.openService(RuntimeEnvironment.getApplication()));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(printer.isOpen());
            hub.clearFrames();

            // Job 1: text with a FontAttribute, in the printer's Thai42 table and in the JDK's 858.
            FontAttribute attribute = new FontAttribute();
            attribute.setAlignment(2);
            attribute.setFontType(2);
            attribute.setUnderline(false);
            attribute.setBold(false);
            attribute.setReverse(false);
            attribute.setFontSize(0x21);
            byte[] attributes = concat(ALIGNMENT_RIGHT, DEVICE_FONT_C, UNDERLINE_OFF, EMPHASIZED_OFF, REVERSE_OFF,
                    CHARACTER_SIZE, bytes(0x21));
            attribute.setTextEncoding(23);
            assertEquals(0, printer.printText("\u0e01\u0e02", attribute));
            attribute.setTextEncoding(858);
            assertEquals(0, printer.printText("5\u20ac", attribute));
            assertSent(hub, 10, concat(attributes, bytes(0xA1, 0xA2)), concat(attributes, bytes('5', 0xD5)));

            // Job 2: ESC| sequences in table 858. Width 3 then height 5 make the size byte '$'; ESC|P cuts;
            // the text after an unmapped sequence (ESC|sL) is kept with it.
            printer.setTextEncoding(858);
            printer.setCharacterset(858);
            assertEquals(0, printer.printText("A" + ESC + "3hC" + ESC + "5vC\u20ac" + ESC + "PB" + ESC + "sLC", null));
            // ESC t 27 selects the Farsi table first; it takes the reversed forms: "!bC" + ESC| is bold off, "P" a cut.
            // Each text stays in its place among the commands.
            printer.setTextEncoding(27);
            printer.setCharacterset(27);
            String farsi = "\u0633\u0644\u0627\u0645";
            String between = "\u0628\u0647";
            assertEquals(0, printer.printText(farsi + "!bC" + ESC + "1C" + ESC + "3hC" + ESC + "5vC" + ESC + between
                    + "2lF" + ESC + "P" + ESC + "12", null));
            assertSent(hub, 10,
                    concat(SELECT_CHARACTER_CODE_TABLE_858_EURO, "A".getBytes(), CHARACTER_SIZE, bytes(0x20),
                            CHARACTER_SIZE, bytes('$', 0xD5), SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT,
                            ("B" + ESC + "sLC").getBytes()),
                    concat(bytes(0x1B, 0x74, 0x1B), FarsiBuilder.UnicodeToIran(farsi), EMPHASIZED_OFF, CHARACTER_SIZE,
                            bytes(0), CHARACTER_SIZE, bytes(0x20), CHARACTER_SIZE, bytes('$'),
                            FarsiBuilder.UnicodeToIran(between), LINE_FEED, LINE_FEED,
                            SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT, FarsiBuilder.UnicodeToIran("12")));
            // Without a charset the text is encoded like the commands, after the table selection.
            assertArrayEquals(concat(SELECT_CHARACTER_CODE_TABLE_858_EURO, "A".getBytes(),
                    SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT, "B".getBytes()),
                    EscapeSequenceBuilder.build("A" + ESC + "PB", null, 858));

            // Job 4: EAN-13 with width, height and HRI below; QR, PDF417 and DataMatrix as GS ( k functions.
            assertEquals(0, printer.print1dBarcode("4901234567894", 104, 2, 80, 1, 2));
            assertNotNull(hub.await(10, concat(ALIGNMENT_CENTER, BAR_CODE_WIDTH, bytes(2), BAR_CODE_HEIGHT, bytes(80),
                    HRI_CHARACTERS_BELOW_BAR_CODE, bytes(0x1D, 0x6B, 67, 13), "4901234567894".getBytes()), 3000));
            hub.clearFrames();
            assertEquals(0, printer.printQrCode("QR1", 1, 0, 4, 1));
            assertEquals(0, printer.printPDF417("PDF", 0, 2, 0, 0, 3, 2, 1));
            assertEquals(0, printer.printDataMatrix("DM", 1, 0));
            assertSent(hub, 10,
                    concat(ALIGNMENT_LEFT, ALIGNMENT_CENTER, k(0x31, 0x41, 50, 0), k(0x31, 0x43, 4), k(0x31, 0x45, 49),
                            k(0x31, 0x50, 0x30, 'Q', 'R', '1'), k(0x31, 0x51, 0x30)),
                    concat(ALIGNMENT_RIGHT, ALIGNMENT_LEFT, k(0x30, 0x41, 3), k(0x30, 0x43, 2), k(0x30, 0x45, 48, 49),
                            k(0x30, 0x46, 0), k(0x30, 0x50, 0x30, 'P', 'D', 'F'), k(0x30, 0x51, 0x30)),
                    concat(ALIGNMENT_CENTER, k(0x36, 0x42, 0, 0, 0), k(0x36, 0x50, 0x30, 'D', 'M'), k(0x36, 0x51, 0x30)));

            // Errors: type 105 has no symbology and sends nothing; more than 255 data bytes is out of range.
            assertEquals(0, printer.print1dBarcode("123", 105, 2, 80, 0, 0));
            assertEquals(1004, printer.print1dBarcode("1".repeat(256), 108, 2, 80, 0, 0));

            // Job 5: cuts, a line, a box and both drawer pins (the first frame after the errors is the cut).
            assertEquals(0, printer.cutPaper(65));
            assertEquals(0, printer.cutPaper(0));
            assertEquals(0, printer.printLine(10, 20, 300, 20, 2));
            assertEquals(0, printer.printBox(0, 0, 383, 500, 1));
            assertEquals(0, printer.openDrawer(0));
            assertEquals(0, printer.openDrawer(1));
            assertSent(hub, 10, PARTIAL_CUT, PARTIAL_CUT_NO_FEED, concat(PRINT_LINE, bytes(10, 0, 20, 0, 44, 1, 20, 0, 2)),
                    concat(PRINT_BOX, bytes(0, 0, 0, 0, 127, 1, 244, 1, 1)), DRAWER_CONNECTOR_PIN2,
                    DRAWER_CONNECTOR_PIN5);

            assertEquals(0, printer.closeService(0));
            assertEquals(1006, printer.cutPaper(65));
        }
    }

    /** Waits for as many frames to id as expected, compares them, then forgets them. */
    static void assertSent(StandInHub hub, int id, byte[]... expected) throws InterruptedException {
        List<String> sent = new ArrayList<>();
        long end = System.currentTimeMillis() + 3000;
        while (sent.size() < expected.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            sent.clear();
            for (StandInHub.Frame f : hub.frames()) {
                if (f.id == id) {
                    sent.add(Arrays.toString(f.payload));
                }
            }
        }
        List<String> wanted = new ArrayList<>();
        for (byte[] e : expected) {
            wanted.add(Arrays.toString(e));
        }
        assertEquals(wanted, sent);
        hub.clearFrames();
    }

    /** GS ( k pL pH cn fn parameters. */
    static byte[] k(int cn, int fn, int... parameters) {
        return concat(bytes(0x1D, 0x28, 0x6B, parameters.length + 2, 0, cn, fn), bytes(parameters));
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
