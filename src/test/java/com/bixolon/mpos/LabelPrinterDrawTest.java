package com.bixolon.mpos;

import static com.bixolon.mpos.LabelPrinterControlTest.T;
import static com.bixolon.mpos.LabelPrinterControlTest.sent;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import hub.StandInHub;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The label printer (id 1) over TCP through the stand-in hub: text, barcodes, shapes, images,
 * printing and the label settings, each checked by the command text the hub received. Text is
 * encoded with the default code page 437 (no setTextEncoding call).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LabelPrinterDrawTest.Rgb565Bitmap.class)
public class LabelPrinterDrawTest {

    /**
     * Robolectric's legacy bitmap copies out only 4-byte pixels, and draws only from them; the
     * image jobs copy out an RGB_565 bitmap (2 bytes a pixel, low byte first, as a device does) and
     * draw from a file decoded as RGB_565.
     */
    @Implements(Bitmap.class)
    public static class Rgb565Bitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
            Bitmap argb = src.getConfig() == Bitmap.Config.RGB_565 ? src.copy(Bitmap.Config.ARGB_8888, false) : src;
            return ShadowLegacyBitmap.createScaledBitmap(argb, width, height, filter);
        }

        @Override
        @Implementation
        protected void copyPixelsToBuffer(Buffer dst) {
            if (getConfig() != Bitmap.Config.RGB_565) {
                super.copyPixelsToBuffer(dst);
                return;
            }
            ByteBuffer out = (ByteBuffer) dst;
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    int c = getPixel(x, y);
                    int v = (c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x001F);
                    out.put((byte) v).put((byte) (v >> 8));
                }
            }
        }
    }

    @Test
    public void drawsPrintsAndSets() throws Exception {
        try (StandInHub hub = new StandInHub(0, 1)) {
            MPosControllerLabelPrinter p = LabelPrinterControlTest.open(hub, false);

            // Text: device font (left) and vector font (centre); the device font without
            // alignment, and the vector font without alignment and with a negative spacing.
            assertEquals(Arrays.asList("T10,20,3,2,2,E-2,1,R,B,L,'Caf\u0082'" + T,
                    "T10,20,3,1,1,C2,0,N,N,'AB'" + T,
                    "V5,6,U,2,3,0,N,R,I,1,C,1,'Hi'" + T,
                    "V5,6,U,2,3,E-1,B,N,N,0,,0,'Hi'" + T), sent(hub, p,
                    () -> p.drawTextDeviceFont("Caf\u00e9", 10, 20, '3', 2, 2, -2, 1, true, true, 1),
                    () -> p.drawTextDeviceFont("AB", 10, 20, '3', 1, 1, 2, 0, false, false, 3),
                    () -> p.drawTextVectorFont("Hi", 5, 6, 'U', 2, 3, 0, 1, true, false, true, true, 2),
                    () -> p.drawTextVectorFont("Hi", 5, 6, 'U', 2, 3, -1, 0, false, true, false, false, 3)));

            // Barcodes, each with its own symbology letter.
            assertEquals(Arrays.asList("B110,20,0,2,4,50,0,1,'123'" + T,
                    "B21,2,M,2,'MC'" + T,
                    "B21,2,P,3,1,0,2,1,0,2,4,0,'PDF'" + T,
                    "B21,2,Q,2,M,4,1,'QR'" + T,
                    "B21,2,D,3,R,0,'DM'" + T,
                    "B21,2,A,5,1,300,0,3,ST,2,'AZ'" + T,
                    "B21,2,F,3,4,5,2,7,0,'49'" + T,
                    "B21,2,C,3,4,5,1,6,65,7,0,'CB'" + T,
                    "B21,2,B,2,9,33,3,'MP'" + T,
                    "B31,2,I,0,1,'01234'" + T,
                    "B31,2,M,50,3,1,2,1,1,0,'77'" + T,
                    "B31,2,P,50,2,3,1,0,2,'88'" + T,
                    "B31,2,T,1,2,3,40,2,0,'99'" + T,
                    "B31,2,R,11,30,2,1,3,0,'12'" + T), sent(hub, p,
                    () -> p.drawBarcode1D("123", 10, 20, 0, 2, 4, 50, 1, -1, 0),
                    () -> p.drawBarcodeMaxiCode("MC", 1, 2, 2),
                    () -> p.drawBarcodePDF417("PDF", 1, 2, 3, 1, 0, 2, 1, 0, 2, 4, 0),
                    () -> p.drawBarcodeQRCode("QR", 1, 2, 4, 2, 'M', 1),
                    () -> p.drawBarcodeDataMatrix("DM", 1, 2, 3, true, 0),
                    () -> p.drawBarcodeAztec("AZ", 1, 2, 5, 1, 300, 0, 3, "ST", 2),
                    () -> p.drawBarcodeCode49("49", 1, 2, 3, 4, 5, 2, 7, 0),
                    () -> p.drawBarcodeCodaBlock("CB", 1, 2, 3, 4, 5, 1, 6, 65, 7, 0),
                    () -> p.drawBarcodeMicroPDF("MP", 1, 2, 2, 9, 33, 3),
                    () -> p.drawBarcodeIMB("01234", 1, 2, 1, 0),
                    () -> p.drawBarcodeMSI("77", 1, 2, 50, 3, 1, 2, 1, 0, 1),
                    () -> p.drawBarcodePlessey("88", 1, 2, 50, 2, 3, 1, 2, 0),
                    () -> p.drawBarcodeTLC39("99", 1, 2, 1, 2, 3, 40, 2, 0),
                    () -> p.drawBarcodeRSS("12", 1, 2, 11, 30, 2, 1, 3, 0)));
            // Out-of-range arguments send nothing: an Aztec rotation or cell size with a 101 type.
            assertEquals(Collections.emptyList(), sent(hub, p,
                    () -> p.drawBarcodeAztec("AZ", 1, 2, 5, 1, 101, 0, 1, "", 9),
                    () -> p.drawBarcodeAztec("AZ", 1, 2, 0, 1, 101, 0, 1, "", 0)));

            // Shapes and images: a shaded 'S' block, a 'B' block, a circle, then a 16x4 black
            // image from a Bitmap and from a file, at x 3, y 300, width 16 (2 bytes, 4 rows).
            Bitmap black = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
            black.eraseColor(Color.BLACK);
            File file = File.createTempFile("label", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                black.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String image = "LCR\0\3\0\54\1\2\0\4\0\u00ff\10" + T;
            assertEquals(Arrays.asList("BD10,10,200,100,S,5" + T, "BD10,10,200,100,B,3" + T,
                    "CD100,100,3,2" + T, image, image), sent(hub, p,
                    () -> p.drawBlock(10, 10, 200, 100, 'S', 5),
                    () -> p.drawBlock(10, 10, 200, 100, 'B', 3),
                    () -> p.drawCircle(100, 100, 3, 2),
                    () -> p.drawImage(black, 3, 300, 16),
                    () -> p.drawImageFile(file.getPath(), 3, 300, 16)));
            file.delete();

            // Printing and the label settings; an auto cut with no feed length is terminated too.
            assertEquals(Stream.of("P3,3", "CS2,5", "STd", "SM10,0", "SF1,7", "SL800,24,G,5", "SW832", "SB1", "SS4",
                    "SD15", "SOT", "SA-5", "TA7", "CUTy", "CUTy,12", "CUTn").map(s -> s + T).collect(Collectors.toList()),
                    sent(hub, p, () -> p.printBuffer(3), () -> p.setCharacterSet(2, 5),
                    () -> p.setPrintingType('d'), () -> p.setMarginValue(10, 0), () -> p.setBackFeedOption(true, 7),
                    () -> p.setLength(800, 24, 'G', 5), () -> p.setWidth(832), () -> p.setBufferMode(true),
                    () -> p.setSpeed(4), () -> p.setDensity(15), () -> p.setOrientation('T'),
                    () -> p.offsetValue(-5), () -> p.setCutterPosition(7), () -> p.setAutoCutter(true, 0),
                    () -> p.setAutoCutter(true, 12), () -> p.setAutoCutter(false, 0)));

            assertEquals(0, p.closeService(0));
            assertEquals(1006, p.drawCircle(100, 100, 3, 2));
        }
    }
}
