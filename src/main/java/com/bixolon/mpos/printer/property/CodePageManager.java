package com.bixolon.mpos.printer.property;

import com.bixolon.mpos.print.CharsetBuilder;
import com.bixolon.mpos.service.ServiceManager;

import java.util.Locale;

/** Encodes text for the printer code table that ServiceManager reports. */
public class CodePageManager {

    /**
     * codePage is a ServiceManager CP_* table number. It selects the CharsetBuilder code page;
     * table numbers that CharsetBuilder uses as they are (Katakana, Thai, Farsi, Khmer) pass
     * through, and so do unknown ones, which CharsetBuilder answers with the platform charset.
     * The locale does not change the bytes.
     */
    public static byte[] getBytes(String text, Locale locale, int codePage) {
        int key = switch (codePage) {
            case ServiceManager.CP_437_USA -> 437;
            case ServiceManager.CP_850_MULTILINGUAL -> 850;
            case ServiceManager.CP_860_PORTUGUESE -> 860;
            case ServiceManager.CP_863_CANADIAN_FRENCH -> 863;
            case ServiceManager.CP_865_NORDIC -> 865;
            case ServiceManager.CP_1252_LATIN1 -> 1252;
            case ServiceManager.CP_866_CYRILLIC2 -> 866;
            case ServiceManager.CP_852_LATIN2 -> 852;
            case ServiceManager.CP_858_EURO -> 858;
            case ServiceManager.CP_862_HEBREW_DOS_CODE -> 862;
            case ServiceManager.CP_864_ARABIC -> 864;
            case ServiceManager.CP_1253_GREEK -> 1253;
            case ServiceManager.CP_1254_TURKISH -> 1254;
            case ServiceManager.CP_1257_BALTIC -> 1257;
            // Table 28 is WPC1251. As a text encoding, 28 means Farsi for English instead.
            case ServiceManager.CP_1251_CYRILLIC -> 1251;
            case ServiceManager.CP_737_GREEK -> 737;
            case ServiceManager.CP_775_BALTIC -> 775;
            case ServiceManager.CP_1255_HEBREW_NEW_CODE -> 1255;
            case ServiceManager.CP_855_CYRILLIC -> 855;
            case ServiceManager.CP_857_TURKISH -> 857;
            case ServiceManager.CP_928_GREEK -> 928;
            case ServiceManager.CP_1256_ARABIC -> 1256;
            case ServiceManager.CP_1258_VIETNAM -> 1258;
            case ServiceManager.CP_1250_CZECH -> 1250;
            default -> codePage;
        };
        return text.getBytes(CharsetBuilder.getCharset(key));
    }
}
