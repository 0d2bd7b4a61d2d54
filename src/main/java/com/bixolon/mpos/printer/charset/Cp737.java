package com.bixolon.mpos.printer.charset;

/** Code page 737 (Greek): the high half comes from the runtime's x-IBM737. */
public class Cp737 extends TableCharset {

    public Cp737() {
        super("x-printer-Cp737", runtime("x-IBM737"));
    }
}
