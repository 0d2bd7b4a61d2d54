package com.bixolon.mpos.printer.charset;

/** Code page 852 (Latin 2): the high half comes from the runtime's IBM852. */
public class Cp852 extends TableCharset {

    public Cp852() {
        super("x-printer-Cp852", runtime("IBM852"));
    }
}
