/*
 * Holds the current text-printing attributes and turns them into printer command bytes and encoded
 * text. Every field is static, so all FontAttribute instances read and write one shared state.
 * Each setter records the plain value and picks the matching command array from CommandPrinter,
 * and the paired getter returns whatever array was last chosen. getTextEncodingValue converts a
 * string to bytes using the code page last passed to setTextEncoding, which starts at 437. Until a
 * setter runs, its getter returns the zero-filled array allocated here.
 */
package com.bixolon.mpos.print;

import com.bixolon.mpos.printer.charset.Cp437;
import com.bixolon.mpos.printer.charset.Cp737;
import com.bixolon.mpos.printer.charset.Cp775;
import com.bixolon.mpos.printer.charset.Cp850;
import com.bixolon.mpos.printer.charset.Cp852;
import com.bixolon.mpos.printer.charset.Cp855;
import com.bixolon.mpos.printer.charset.Cp857;
import com.bixolon.mpos.printer.charset.Cp858;
import com.bixolon.mpos.printer.charset.Cp860;
import com.bixolon.mpos.printer.charset.Cp862;
import com.bixolon.mpos.printer.charset.Cp863;
import com.bixolon.mpos.printer.charset.Cp864;
import com.bixolon.mpos.printer.charset.Cp865;
import com.bixolon.mpos.printer.charset.Cp866;
import com.bixolon.mpos.printer.charset.Cp928;
import com.bixolon.mpos.printer.charset.Farsi;
import com.bixolon.mpos.printer.charset.Katakana;
import com.bixolon.mpos.printer.charset.KhmerCambodia;
import com.bixolon.mpos.printer.charset.Thai11;
import com.bixolon.mpos.printer.charset.Thai14;
import com.bixolon.mpos.printer.charset.Thai16;
import com.bixolon.mpos.printer.charset.Thai18;
import com.bixolon.mpos.printer.charset.Thai42;
import com.bixolon.mpos.printer.charset.Windows1250;
import com.bixolon.mpos.printer.charset.Windows1251;
import com.bixolon.mpos.printer.charset.Windows1252;
import com.bixolon.mpos.printer.charset.Windows1253;
import com.bixolon.mpos.printer.charset.Windows1254;
import com.bixolon.mpos.printer.charset.Windows1255;
import com.bixolon.mpos.printer.charset.Windows1256;
import com.bixolon.mpos.printer.charset.Windows1257;
import com.bixolon.mpos.printer.charset.Windows1258;
import com.bixolon.mpos.utility.CommandPrinter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class FontAttribute {

    public static final String TAG = FontAttribute.class.getName();

    /**
     * Numeric code-page selector read by getTextEncodingValue; the switch there decides which
     * values are supported, and any other value makes that method return null.
     */
    public static int textEncoding = 437;
    public static int fontType;
    public static int fontSize;
    public static boolean fontBold;
    public static boolean fontUnderline;
    public static boolean fontReverse;
    public static int fontAlignment;

    /**
     * Each by* array holds the command bytes for one attribute. The setters replace the reference
     * rather than writing into the array, so these initial arrays are seen only before the first
     * matching setter call.
     */
    public static byte[] byFontType = new byte[4];
    public static byte[] byFontSize = new byte[3];
    public static byte[] byBold = new byte[3];
    public static byte[] byUnderline = new byte[3];
    public static byte[] byReverse = new byte[3];
    public static byte[] byAlignment = new byte[3];

    public FontAttribute() {
    }

    /**
     * Like every getter here, this returns the stored array itself, not a copy, so a caller that
     * modifies it changes what every later caller receives.
     */
    public byte[] getFontType() {
        return byFontType;
    }

    /**
     * Only 0, 1 and 2 select a command; any other type still updates fontType but leaves
     * byFontType as it was, so the two can disagree.
     */
    public void setFontType(int type) {
        fontType = type;
        switch (type) {
            case 0:
                byFontType = CommandPrinter.DEVICE_FONT_A;
                break;
            case 1:
                byFontType = CommandPrinter.DEVICE_FONT_B;
                break;
            case 2:
                byFontType = CommandPrinter.DEVICE_FONT_C;
                break;
        }
    }

    public byte[] getFontSize() {
        return byFontSize;
    }

    public void setFontSize(int size) {
        fontSize = size;
        // Builds the command from the CHARACTER_SIZE prefix followed by one size byte; array()
        // returns the whole 3-byte backing array regardless of how much was written.
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.put(CommandPrinter.CHARACTER_SIZE);
        // The cast keeps only the low 8 bits of size, so 0x111 is sent as 0x11.
        buffer.put((byte)size);
        byFontSize = buffer.array();
    }

    public byte[] getBold() {
        return byBold;
    }

    public void setBold(boolean bold) {
        fontBold = bold;
        if (bold) {
            byBold = CommandPrinter.EMPHASIZED_ON;
        } else {
            byBold = CommandPrinter.EMPHASIZED_OFF;
        }
    }

    public byte[] getUnderline() {
        return byUnderline;
    }

    /**
     * Turning underline on always selects the one-dot-thick command; no other thickness can be
     * chosen through this setter.
     */
    public void setUnderline(boolean underline) {
        fontUnderline = underline;
        if (underline) {
            byUnderline = CommandPrinter.UNDERLINE_1DOT_THICK;
        } else {
            byUnderline = CommandPrinter.UNDERLINE_OFF;
        }
    }

    public byte[] getReverse() {
        return byReverse;
    }

    public void setReverse(boolean reverse) {
        fontReverse = reverse;
        if (reverse) {
            byReverse = CommandPrinter.REVERSE_ON;
        } else {
            byReverse = CommandPrinter.REVERSE_OFF;
        }
    }

    public byte[] getAlignment() {
        return byAlignment;
    }

    /**
     * As with setFontType, values outside 0 to 2 update fontAlignment but keep the previous
     * byAlignment.
     */
    public void setAlignment(int alignment) {
        fontAlignment = alignment;
        switch (alignment) {
            case 0:
                byAlignment = CommandPrinter.ALIGNMENT_LEFT;
                break;
            case 1:
                byAlignment = CommandPrinter.ALIGNMENT_CENTER;
                break;
            case 2:
                byAlignment = CommandPrinter.ALIGNMENT_RIGHT;
                break;
        }
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    /**
     * Only stores the code; nothing is checked until getTextEncodingValue runs.
     */
    public void setTextEncoding(int encoding) {
        textEncoding = encoding;
    }

    /**
     * Maps textEncoding to an encoder and returns the encoded bytes, or null when the code matches
     * no case. The code-page cases construct a new charset object from the charset package on
     * every call; the five multi-byte cases use Java's named charsets instead.
     */
    public byte[] getTextEncodingValue(String text) {
        byte[] data = null;
        switch (textEncoding) {
            case 1:
                data = text.getBytes(new Katakana());
                break;
            case 34:
                data = text.getBytes(new Thai11());
                break;
            case 31:
                data = text.getBytes(new Thai14());
                break;
            case 39:
                data = text.getBytes(new Thai16());
                break;
            case 35:
                data = text.getBytes(new Thai18());
                break;
            case 23:
                data = text.getBytes(new Thai42());
                break;
            case 27:
            // Codes 27 and 28 both fall through to the same Farsi encoding.
            case 28:
                data = text.getBytes(new Farsi());
                break;
            case 42:
                data = text.getBytes(new KhmerCambodia());
                break;
            case 437:
                data = text.getBytes(new Cp437());
                break;
            case 850:
                data = text.getBytes(new Cp850());
                break;
            case 852:
                data = text.getBytes(new Cp852());
                break;
            case 857:
                data = text.getBytes(new Cp857());
                break;
            case 858:
                data = text.getBytes(new Cp858());
                break;
            case 860:
                data = text.getBytes(new Cp860());
                break;
            case 862:
                data = text.getBytes(new Cp862());
                break;
            case 863:
                data = text.getBytes(new Cp863());
                break;
            case 864:
                data = text.getBytes(new Cp864());
                break;
            case 865:
                data = text.getBytes(new Cp865());
                break;
            case 866:
                data = text.getBytes(new Cp866());
                break;
            case 737:
                data = text.getBytes(new Cp737());
                break;
            case 775:
                data = text.getBytes(new Cp775());
                break;
            case 855:
                data = text.getBytes(new Cp855());
                break;
            case 1250:
                data = text.getBytes(new Windows1250());
                break;
            case 1251:
                data = text.getBytes(new Windows1251());
                break;
            case 1252:
                data = text.getBytes(new Windows1252());
                break;
            case 1253:
                data = text.getBytes(new Windows1253());
                break;
            case 1254:
                data = text.getBytes(new Windows1254());
                break;
            case 1255:
                data = text.getBytes(new Windows1255());
                break;
            case 1256:
                data = text.getBytes(new Windows1256());
                break;
            case 1257:
                data = text.getBytes(new Windows1257());
                break;
            case 1258:
                data = text.getBytes(new Windows1258());
                break;
            case 928:
                data = text.getBytes(new Cp928());
                break;
            case 932:
                // A failed lookup of the named charset, or a null text, is caught and printed,
                // leaving data null. In the non-named-charset cases, a null text instead throws
                // NullPointerException out of this method.
                try {
                    data = text.getBytes("SHIFT_JIS");
                } catch (UnsupportedEncodingException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case 936:
                try {
                    data = text.getBytes("GB2312");
                } catch (UnsupportedEncodingException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case 54936:
                try {
                    data = text.getBytes("GB18030");
                } catch (UnsupportedEncodingException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case 950:
                try {
                    data = text.getBytes("BIG5");
                } catch (UnsupportedEncodingException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case 949:
                try {
                    data = text.getBytes("EUC_KR");
                } catch (UnsupportedEncodingException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
        }
        return data;
    }

}
