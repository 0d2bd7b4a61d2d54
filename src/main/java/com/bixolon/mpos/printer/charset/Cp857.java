package com.bixolon.mpos.printer.charset;

/** Code page 857 (Turkish): the high half comes from the runtime's IBM857. */
public class Cp857 extends TableCharset {

    public Cp857() {
        super("x-printer-Cp857", runtime("IBM857"));
    }
}
