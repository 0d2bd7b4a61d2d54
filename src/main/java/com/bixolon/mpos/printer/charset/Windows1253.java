package com.bixolon.mpos.printer.charset;

/** Windows code page 1253 (Greek): the high half comes from the runtime's windows-1253. */
public class Windows1253 extends TableCharset {

    public Windows1253() {
        super("x-printer-Windows1253", runtime("windows-1253"));
    }
}
