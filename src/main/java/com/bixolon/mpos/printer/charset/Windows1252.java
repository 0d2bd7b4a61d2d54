package com.bixolon.mpos.printer.charset;

/** Windows code page 1252 (Latin 1): the high half comes from the runtime's windows-1252. */
public class Windows1252 extends TableCharset {

    public Windows1252() {
        super("x-printer-Windows1252", runtime("windows-1252"));
    }
}
