package com.bixolon.mpos.printer.charset;

/** Windows code page 1256 (Arabic): the high half comes from the runtime's windows-1256. */
public class Windows1256 extends TableCharset {

    public Windows1256() {
        super("x-printer-Windows1256", runtime("windows-1256"));
    }
}
