package com.bixolon.mpos.printer.charset;

/** Printer Thai table 18, laid out as TIS-620: 0xA1-0xFB hold U+0E01-U+0E5B. */
public class Thai18 extends TableCharset {

    public Thai18() {
        super("x-printer-Thai18", block(0xA1, 0xFB, '\u0E01'));
    }
}
