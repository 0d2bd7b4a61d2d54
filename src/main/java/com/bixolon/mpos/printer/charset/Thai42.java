package com.bixolon.mpos.printer.charset;

/** Printer Thai table 42, laid out as TIS-620: 0xA1-0xFB hold U+0E01-U+0E5B. */
public class Thai42 extends TableCharset {

    public Thai42() {
        super("x-printer-Thai42", block(0xA1, 0xFB, '\u0E01'));
    }
}
