package com.bixolon.mpos.printer.charset;

/** Code page 437 (USA): the high half comes from the runtime's IBM437. */
public class Cp437 extends TableCharset {

    public Cp437() {
        super("x-printer-Cp437", runtime("IBM437"));
    }
}
