/*
 * Maps an integer printer code page to the Charset used to encode text for it. A single switch
 * expression does the mapping. Most keys build a fresh instance of a bundled single-byte table
 * class. Four multibyte East Asian pages are looked up from the platform by name. Any unmatched
 * key falls back to the platform default.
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
import com.bixolon.mpos.printer.charset.TCVN3;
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

import java.nio.charset.Charset;

public final class CharsetBuilder {

    /**
     * Returns the charset for the specified code page.
     * @param codePage the printer code page
     * @return The charset for the provided code page, or the platform default charset if the code page is unknown
     */
    public static Charset getCharset(int codePage) {
        // Each call builds a new object for the table-backed cases rather than reusing one, so
        // callers that cache the result avoid repeated construction. Case order does not matter,
        // since switch keys must be distinct.
        return switch (codePage) {
            // Keys below 437 (1, 23, 27, 31, 34, 35, 39, 42, 49, 50) do not match a numbered class
            // name; the class they select gives the table.
            case 1    -> new Katakana();
            case 23   -> new Thai42();
            case 27   -> new Farsi();
            case 31   -> new Thai14();
            case 39   -> new Thai16();
            case 42   -> new KhmerCambodia();
            case 34   -> new Thai11();
            case 35   -> new Thai18();
            case 437  -> new Cp437();
            case 737  -> new Cp737();
            case 775  -> new Cp775();
            case 850  -> new Cp850();
            case 852  -> new Cp852();
            case 855  -> new Cp855();
            case 860  -> new Cp860();
            case 862  -> new Cp862();
            case 863  -> new Cp863();
            case 864  -> new Cp864();
            case 865  -> new Cp865();
            case 866  -> new Cp866();
            case 928  -> new Cp928();
            // Charset.forName throws UnsupportedCharsetException if the runtime lacks the named
            // charset, so these four cases, unlike the others, can fail at runtime.
            case 932  -> Charset.forName("shift-jis");
            case 936  -> Charset.forName("euc-cn");
            case 950  -> Charset.forName("BIG5");
            case 949  -> Charset.forName("euc-kr");
            case 857  -> new Cp857();
            case 858  -> new Cp858();
            case 1250 -> new Windows1250();
            case 1251 -> new Windows1251();
            case 1252 -> new Windows1252();
            case 1253 -> new Windows1253();
            case 1254 -> new Windows1254();
            case 1255 -> new Windows1255();
            case 1256 -> new Windows1256();
            case 1257 -> new Windows1257();
            case 1258 -> new Windows1258();
            // Two keys share one table, so getCharset(49) and getCharset(50) encode alike.
            case 49, 50 -> new TCVN3();
            // Any other value, such as 0, a negative number or 1200, returns the platform default.
            // Callers therefore cannot tell an unknown page from a match.
            default   -> Charset.defaultCharset();
        };
    }
}
