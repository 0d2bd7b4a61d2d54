package com.bixolon.mpos.printer.charset;

/**
 * Code page 864 (Arabic): the high half comes from the runtime's IBM864. The low half stays ASCII,
 * so '%' is 0x25 here.
 */
public class Cp864 extends TableCharset {

    public Cp864() {
        super("x-printer-Cp864", runtime("IBM864"));
    }
}
