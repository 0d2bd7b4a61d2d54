package com.bixolon.mpos.printer.charset;

/** Windows code page 1255 (Hebrew): the high half comes from the runtime's windows-1255. */
public class Windows1255 extends TableCharset {

    public Windows1255() {
        super("x-printer-Windows1255", runtime("windows-1255"));
    }
}
