package com.bixolon.mpos.printer.charset;

/** Code page 865 (Nordic): the high half comes from the runtime's IBM865. */
public class Cp865 extends TableCharset {

    public Cp865() {
        super("x-printer-Cp865", runtime("IBM865"));
    }
}
