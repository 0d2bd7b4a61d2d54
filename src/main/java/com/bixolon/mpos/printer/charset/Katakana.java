package com.bixolon.mpos.printer.charset;

/** Printer Katakana table, laid out as JIS X 0201: 0xA1-0xDF hold the half-width katakana. */
public class Katakana extends TableCharset {

    public Katakana() {
        super("x-printer-Katakana", block(0xA1, 0xDF, '\uFF61'));
    }
}
