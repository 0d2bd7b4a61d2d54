package com.bixolon.mpos.printer.charset;

/** Code page 858 (Multilingual with euro): the high half comes from the runtime's IBM00858. */
public class Cp858 extends TableCharset {

    public Cp858() {
        super("x-printer-Cp858", runtime("IBM00858"));
    }
}
