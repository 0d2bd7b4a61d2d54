package com.bixolon.mpos;

import static com.bixolon.mpos.ReceiptPrinterPrintTest.assertSent;
import static com.bixolon.mpos.ReceiptPrinterPrintTest.bytes;
import static com.bixolon.mpos.ReceiptPrinterPrintTest.concat;
import static com.bixolon.mpos.utility.CommandDisplay.*;
import static com.bixolon.mpos.utility.CommandPrinter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.bixolon.mpos.utility.CommandDisplay;

import hub.StandInHub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The customer display over TCP, then the receipt printer on the same link: bitmaps and page mode.
 * The display opens first, so the link reports to the display's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomerDisplayAndBitmapTest.Rgb565Pixels.class, CustomerDisplayAndBitmapTest.ArgbDecode.class})
public class CustomerDisplayAndBitmapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void displayThenPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandInHub hub = new StandInHub(0, 10, 0x6E)) {
            MPosControllerBCD display = new MPosControllerBCD();
            assertEquals(1006, display.clearScreen());
            display.selectInterface(1, "127.0.0.1:" + hub.getPort());
            assertEquals(0, display.openService(app));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(display.isOpen());
            hub.clearFrames();

            // Job 7: clear, a line in the printer's code page (437), text, two stored images (128 dots:
            // 16 bytes a row), show one, remove one and all.
            byte[] black128 = new byte[32];
            Arrays.fill(black128, (byte) 0xFF);
            assertEquals(0, display.clearScreen());
            assertEquals(0, display.displayStringAtLine(display.UPPER_LINE, "Caf\u00e9"));
            assertEquals(0, display.displayString("Hi"));
            assertEquals(0, display.storeImage(bitmap(128, 2, Color.BLACK), 128, 1));
            assertEquals(0, display.storeImage(png(128, 2, 0, 0), 128, 2));
            assertEquals(0, display.displayImage(1, 10, 0));
            assertEquals(0, display.clearImage(false, 1));
            assertEquals(0, display.clearImage(true, 0));
            assertSent(hub, 0x6E, CLEAR_DISPLAY,
                    concat(WRITE_STRING_TO_UPPER_LINE, bytes('C', 'a', 'f', 0x82), MOVE_CURSOR_TO_LEFT_MOST),
                    concat("Hi".getBytes(), CommandDisplay.LINE_FEED), concat(BCD_IMAGE_STORE, bytes(1, 16, 2), black128),
                    concat(BCD_IMAGE_STORE, bytes(2, 16, 2), black128), concat(BCD_IMAGE_DISPLAY, bytes(1, 10, 0)),
                    concat(BCD_IMAGE_REMOVE, bytes(1)), concat(BCD_IMAGE_REMOVE_ALL, bytes(5)));

            MPosControllerPrinter printer = new MPosControllerPrinter();
            assertEquals(0, printer.openService(app));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(printer.isOpen());
            hub.clearFrames();

            // Job 3: a Bitmap 1000 dots wide is cut to the SRP-350III's 512 (64 bytes a row); a file at its own
            // width: black pixels and one mid gray, whose dithered neighbour stays black.
            byte[] black512 = new byte[64];
            Arrays.fill(black512, (byte) 0xFF);
            assertEquals(0, printer.printBitmap(bitmap(1000, 2, Color.BLACK), 1000, 1, 50, false, false));
            assertEquals(0, printer.printBitmap(png(2, 2, 0, 0x686860), -2, 0, 50, false, false));
            assertSent(hub, 10, concat(ALIGNMENT_CENTER, RASTER_BIT_IMAGE_NORMAL, bytes(64, 0, 1, 0), black512),
                    concat(ALIGNMENT_LEFT, RASTER_BIT_IMAGE_NORMAL, bytes(1, 0, 2, 0, 0xC0, 0xC0)));

            // Job 5, page mode: area, direction (to the printer, though the link's handler is the display's),
            // position, then the page is printed.
            assertEquals(0, printer.setPageMode(1));
            assertEquals(0, printer.setPagemodePrintArea(0, 0, 384, 400));
            assertEquals(0, printer.setPagemodeDirection(1));
            assertEquals(0, printer.setPagemodePosition(30, 150));
            assertEquals(0, printer.setPageMode(0));
            assertSent(hub, 10, PAGE_MODE, concat(PRINT_AREA, bytes(0, 0, 0, 0, 0x80, 1, 0x90, 1)),
                    PRINT_DIRECION_BOTTOM_TO_TOP,
                    concat(ABSOLUTE_POSITION, bytes(30, 0), ABSOLUTE_VERTICAL_POSITION, bytes(44, 1)), FORM_FEED);
        }
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A black PNG file with one pixel (x, last row) in the given colour. */
    private String png(int width, int height, int x, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(x, height - 1, rgb);
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Robolectric's legacy bitmaps copy no 2-byte pixels; this copies RGB_565 as a device does. */
    @Implements(Bitmap.class)
    public static class Rgb565Pixels extends ShadowLegacyBitmap {
        @RealObject
        Bitmap real;

        @Implementation
        @Override
        protected void copyPixelsToBuffer(Buffer dst) {
            for (int y = 0; y < real.getHeight(); y++) {
                for (int x = 0; x < real.getWidth(); x++) {
                    int c = real.getPixel(x, y);
                    int v = (Color.red(c) >> 3 << 11) | (Color.green(c) >> 2 << 5) | (Color.blue(c) >> 3);
                    ((ByteBuffer) dst).put((byte) v).put((byte) (v >> 8));
                }
            }
        }
    }

    /** Robolectric's legacy canvas draws no RGB_565 source; decoded files stay ARGB_8888. */
    @Implements(BitmapFactory.class)
    public static class ArgbDecode extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String path, BitmapFactory.Options options) {
            return ShadowBitmapFactory.decodeFile(path);
        }
    }
}
