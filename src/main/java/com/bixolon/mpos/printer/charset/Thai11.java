package com.bixolon.mpos.printer.charset;

/** Printer Thai table 11, laid out as TIS-620: 0xA1-0xFB hold U+0E01-U+0E5B. */
public class Thai11 extends TableCharset {

    public Thai11() {
        super("x-printer-Thai11", block(0xA1, 0xFB, '\u0E01'));
    }
}
