package com.bixolon.mpos.printer.charset;

/** Code page 863 (Canadian French): the high half comes from the runtime's IBM863. */
public class Cp863 extends TableCharset {

    public Cp863() {
        super("x-printer-Cp863", runtime("IBM863"));
    }
}
