package com.bixolon.mpos.printer.charset;

/** Code page 860 (Portuguese): the high half comes from the runtime's IBM860. */
public class Cp860 extends TableCharset {

    public Cp860() {
        super("x-printer-Cp860", runtime("IBM860"));
    }
}
