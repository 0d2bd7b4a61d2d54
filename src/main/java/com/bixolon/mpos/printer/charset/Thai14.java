package com.bixolon.mpos.printer.charset;

/** Printer Thai table 14, laid out as TIS-620: 0xA1-0xFB hold U+0E01-U+0E5B. */
public class Thai14 extends TableCharset {

    public Thai14() {
        super("x-printer-Thai14", block(0xA1, 0xFB, '\u0E01'));
    }
}
