package com.bixolon.mpos.printer.charset;

/** Windows code page 1258 (Vietnamese): the high half comes from the runtime's windows-1258. */
public class Windows1258 extends TableCharset {

    public Windows1258() {
        super("x-printer-Windows1258", runtime("windows-1258"));
    }
}
