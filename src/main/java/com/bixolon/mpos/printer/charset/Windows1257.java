package com.bixolon.mpos.printer.charset;

/** Windows code page 1257 (Baltic): the high half comes from the runtime's windows-1257. */
public class Windows1257 extends TableCharset {

    public Windows1257() {
        super("x-printer-Windows1257", runtime("windows-1257"));
    }
}
