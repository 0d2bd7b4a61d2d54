package com.bixolon.mpos.printer.charset;

/** Code page 775 (Baltic): the high half comes from the runtime's IBM775. */
public class Cp775 extends TableCharset {

    public Cp775() {
        super("x-printer-Cp775", runtime("IBM775"));
    }
}
