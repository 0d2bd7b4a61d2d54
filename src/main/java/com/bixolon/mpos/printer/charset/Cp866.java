package com.bixolon.mpos.printer.charset;

/** Code page 866 (Cyrillic 2): the high half comes from the runtime's IBM866. */
public class Cp866 extends TableCharset {

    public Cp866() {
        super("x-printer-Cp866", runtime("IBM866"));
    }
}
