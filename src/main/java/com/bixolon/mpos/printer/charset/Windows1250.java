package com.bixolon.mpos.printer.charset;

/** Windows code page 1250 (Central European), from the runtime's windows-1250. */
public class Windows1250 extends TableCharset {

    public Windows1250() {
        super("x-printer-Windows1250", runtime("windows-1250"));
    }
}
