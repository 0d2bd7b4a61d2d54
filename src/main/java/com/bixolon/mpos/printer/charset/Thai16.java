package com.bixolon.mpos.printer.charset;

/** Printer Thai table 16, laid out as TIS-620: 0xA1-0xFB hold U+0E01-U+0E5B. */
public class Thai16 extends TableCharset {

    public Thai16() {
        super("x-printer-Thai16", block(0xA1, 0xFB, '\u0E01'));
    }
}
