package com.bixolon.mpos.printer.charset;

/** Code page 862 (Hebrew): the high half comes from the runtime's IBM862. */
public class Cp862 extends TableCharset {

    public Cp862() {
        super("x-printer-Cp862", runtime("IBM862"));
    }
}
