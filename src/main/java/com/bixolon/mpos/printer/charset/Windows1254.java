package com.bixolon.mpos.printer.charset;

/** Windows code page 1254 (Turkish): the high half comes from the runtime's windows-1254. */
public class Windows1254 extends TableCharset {

    public Windows1254() {
        super("x-printer-Windows1254", runtime("windows-1254"));
    }
}
