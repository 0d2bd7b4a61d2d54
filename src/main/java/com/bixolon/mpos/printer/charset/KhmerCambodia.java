package com.bixolon.mpos.printer.charset;

/**
 * Printer Khmer table. No public standard fixes it, so the layout is this build's choice: the
 * Khmer block U+1780-U+17FF fills 0x80-0xFF in block order.
 */
public class KhmerCambodia extends TableCharset {

    public KhmerCambodia() {
        super("x-printer-KhmerCambodia", block(0x80, 0xFF, '\u1780'));
    }
}
