package com.bixolon.mpos.printer.charset;

/** Code page 855 (Cyrillic): the high half comes from the runtime's IBM855. */
public class Cp855 extends TableCharset {

    public Cp855() {
        super("x-printer-Cp855", runtime("IBM855"));
    }
}
