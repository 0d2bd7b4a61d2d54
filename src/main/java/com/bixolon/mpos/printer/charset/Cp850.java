package com.bixolon.mpos.printer.charset;

/** Code page 850 (Multilingual): the high half comes from the runtime's IBM850. */
public class Cp850 extends TableCharset {

    public Cp850() {
        super("x-printer-Cp850", runtime("IBM850"));
    }
}
