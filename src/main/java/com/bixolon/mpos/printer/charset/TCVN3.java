package com.bixolon.mpos.printer.charset;

/**
 * Vietnamese TCVN 5712 VN3 table: the base letters with breve, circumflex, horn and stroke, and
 * the lower-case letters with tone marks (text must be in precomposed form).
 */
public class TCVN3 extends TableCharset {

    private static final String U = "\uFFFD";

    public TCVN3() {
        super("x-printer-TCVN3", U.repeat(33)
                // 0xA1-0xAF
                + "\u0102\u00C2\u00CA\u00D4\u01A0\u01AF\u0110\u0103\u00E2\u00EA\u00F4\u01A1\u01B0\u0111" + U
                // 0xB0-0xBF
                + U.repeat(5) + "\u00E0\u1EA3\u00E3\u00E1\u1EA1" + U + "\u1EB1\u1EB3\u1EB5\u1EAF" + U
                // 0xC0-0xCF
                + U.repeat(6) + "\u1EB7\u1EA7\u1EA9\u1EAB\u1EA5\u1EAD\u00E8" + U + "\u1EBB\u1EBD"
                // 0xD0-0xDF
                + "\u00E9\u1EB9\u1EC1\u1EC3\u1EC5\u1EBF\u1EC7\u00EC\u1EC9" + U.repeat(3)
                + "\u0129\u00ED\u1ECB\u00F2"
                // 0xE0-0xEF
                + U + "\u1ECF\u00F5\u00F3\u1ECD\u1ED3\u1ED5\u1ED7\u1ED1\u1ED9\u1EDD\u1EDF\u1EE1\u1EDB"
                + "\u1EE3\u00F9"
                // 0xF0-0xFF
                + U + "\u1EE7\u0169\u00FA\u1EE5\u1EEB\u1EED\u1EEF\u1EE9\u1EF1\u1EF3\u1EF7\u1EF9\u00FD"
                + "\u1EF5" + U);
    }
}
