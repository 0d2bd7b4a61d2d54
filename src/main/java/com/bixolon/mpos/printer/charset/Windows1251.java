package com.bixolon.mpos.printer.charset;

/** Windows code page 1251 (Cyrillic): the high half comes from the runtime's windows-1251. */
public class Windows1251 extends TableCharset {

    public Windows1251() {
        super("x-printer-Windows1251", runtime("windows-1251"));
    }
}
