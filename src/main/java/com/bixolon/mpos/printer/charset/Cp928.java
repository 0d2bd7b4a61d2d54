package com.bixolon.mpos.printer.charset;

/** Greek table 928: ELOT 928 is ISO 8859-7, so the high half is the runtime's ISO-8859-7. */
public class Cp928 extends TableCharset {

    public Cp928() {
        super("x-printer-Cp928", runtime("ISO-8859-7"));
    }
}
