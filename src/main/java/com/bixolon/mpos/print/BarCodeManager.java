package com.bixolon.mpos.print;

import com.bixolon.mpos.utility.CommandPrinter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Builds the public ESC/POS barcode commands: GS k for 1D symbols, and for QR Code, PDF417 and
 * DataMatrix the GS ( k functions that set the symbol up, store the data and print it.
 */
public class BarCodeManager {

    private static final int PDF417 = 0x30;
    private static final int QR_CODE = 0x31;
    private static final int DATA_MATRIX = 0x36;

    /**
     * Returns GS k m n d1..dn. The types are the UnifiedPOS symbology numbers: 101 UPC-A,
     * 102 UPC-E, 103 EAN-8, 104 EAN-13, 106 ITF, 107 Codabar, 108 Code 39, 109 Code 93,
     * 110 Code 128 (105, standard 2 of 5, has no GS k form). The caller sends alignment, width,
     * height and HRI.
     * Null for no data, more than 255 bytes of data, or another type.
     */
    public static byte[] get1DBarCode(String data, int type, int alignment, int width, int height,
            int hri) {
        int m = switch (type) {
            case 101 -> 65;
            case 102 -> 66;
            case 103 -> 68;
            case 104 -> 67;
            case 106 -> 70;
            case 107 -> 71;
            case 108 -> 69;
            case 109 -> 72;
            case 110 -> 73;
            default -> 0;
        };
        if (m == 0 || data == null || data.isEmpty()) {
            return null;
        }
        // Code 128 data starts with a code set. Without one, code set B (plain text) is chosen.
        if (m == 73 && data.charAt(0) != '{') {
            data = "{B" + data;
        }
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length > 255) {
            return null;
        }
        return ByteBuffer.allocate(4 + bytes.length)
                .put(new byte[] {0x1D, 0x6B, (byte) m, (byte) bytes.length}).put(bytes).array();
    }

    /**
     * QR Code model 2. nAlignment gives the alignment (0 left, 1 center, 2 right), which follows
     * and so overrides the one the caller takes from its nType. nDot is the module size 1..16
     * (else 3), nErrorCorrection the level 0..3 or 48..51 for L, M, Q, H (else L). zero is not
     * sent: the printer picks the symbol version. Null for no data.
     */
    public static byte[] getQrCode(byte[] data, int nAlignment, int nDot, int nErrorCorrection,
            int zero) {
        if (data == null || data.length == 0) {
            return null;
        }
        int level = nErrorCorrection >= 48 ? nErrorCorrection - 48 : nErrorCorrection;
        ByteArrayOutputStream out = aligned(nAlignment);
        function(out, QR_CODE, 0x41, 50, 0);
        function(out, QR_CODE, 0x43, nDot >= 1 && nDot <= 16 ? nDot : 3);
        function(out, QR_CODE, 0x45, 48 + (level >= 0 && level <= 3 ? level : 0));
        return storeAndPrint(out, QR_CODE, data);
    }

    /**
     * PDF417. nAlignment as for getQrCode; nMode 1 truncated, else standard; col the number of
     * columns 1..30 (0 or out of range: automatic); moduleWidth 2..8 (else 3); errorLevel the
     * error-correction level 0..8 (else 1). Rows and row height are left to the printer.
     * No data gives an empty array.
     */
    public static byte[] getPdf417(byte[] data, int nAlignment, int nMode, int col, int moduleWidth,
            int errorLevel) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream out = aligned(nAlignment);
        function(out, PDF417, 0x41, col >= 0 && col <= 30 ? col : 0);
        function(out, PDF417, 0x43, moduleWidth >= 2 && moduleWidth <= 8 ? moduleWidth : 3);
        function(out, PDF417, 0x45, 48, 48 + (errorLevel >= 0 && errorLevel <= 8 ? errorLevel : 1));
        function(out, PDF417, 0x46, nMode == 1 ? 1 : 0);
        return storeAndPrint(out, PDF417, data);
    }

    /**
     * DataMatrix (ECC 200). nType 1 gives a rectangle, else a square; the printer picks the size.
     * No data gives an empty array.
     */
    public static byte[] getDataMatrix(byte[] data, int nType) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        function(out, DATA_MATRIX, 0x42, nType == 1 ? 1 : 0, 0, 0);
        return storeAndPrint(out, DATA_MATRIX, data);
    }

    private static ByteArrayOutputStream aligned(int alignment) {
        byte[] command = alignment == 1 ? CommandPrinter.ALIGNMENT_CENTER
                : alignment == 2 ? CommandPrinter.ALIGNMENT_RIGHT : CommandPrinter.ALIGNMENT_LEFT;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command, 0, command.length);
        return out;
    }

    /** GS ( k pL pH cn fn, then the parameters; pL pH count cn, fn and the parameters. */
    private static void function(ByteArrayOutputStream out, int cn, int fn, int... parameters) {
        writeHeader(out, cn, fn, parameters.length);
        for (int p : parameters) {
            out.write(p);
        }
    }

    private static void writeHeader(ByteArrayOutputStream out, int cn, int fn, int length) {
        length += 2;
        out.write(0x1D);
        out.write(0x28);
        out.write(0x6B);
        out.write(length % 256);
        out.write(length / 256);
        out.write(cn);
        out.write(fn);
    }

    /** Function 80 stores the data (m = 0x30 first), function 81 prints the stored symbol. */
    private static byte[] storeAndPrint(ByteArrayOutputStream out, int cn, byte[] data) {
        writeHeader(out, cn, 0x50, data.length + 1);
        out.write(0x30);
        out.write(data, 0, data.length);
        function(out, cn, 0x51, 0x30);
        return out.toByteArray();
    }
}
