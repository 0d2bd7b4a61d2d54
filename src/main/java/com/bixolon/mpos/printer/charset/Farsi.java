package com.bixolon.mpos.printer.charset;

/**
 * Printer Farsi table, laid out as the Iran System code page. The table holds letter shapes:
 * Arabic presentation forms. Shapes without a byte of their own share one (e.g. the final form
 * of beh prints as its isolated form), and a plain letter encodes as its isolated form.
 * FarsiBuilder picks the contextual shapes before it encodes through this table.
 */
public class Farsi extends TableCharset {

    private static final String HIGH =
            // 0x80-0x8F: digits, comma, tatweel, question mark, alef madda, yeh hamza, hamza
            "\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9\u060C\u0640\u061F\uFE81\uFE8B\uFE80"
            // 0x90-0xAF: alef (isolated, final), then one isolated and one initial form per letter
            + "\uFE8D\uFE8E\uFE8F\uFE91\uFB56\uFB58\uFE95\uFE97\uFE99\uFE9B\uFE9D\uFE9F\uFB7A\uFB7C\uFEA1\uFEA3"
            + "\uFEA5\uFEA7\uFEA9\uFEAB\uFEAD\uFEAF\uFB8A\uFEB1\uFEB3\uFEB5\uFEB7\uFEB9\uFEBB\uFEBD\uFEBF\uFEC1"
            // 0xB0-0xDF: shades and box drawing, as in code page 437
            + "\u2591\u2592\u2593\u2502\u2524\u2561\u2562\u2556\u2555\u2563\u2551\u2557\u255D\u255C\u255B\u2510"
            + "\u2514\u2534\u252C\u251C\u2500\u253C\u255E\u255F\u255A\u2554\u2569\u2566\u2560\u2550\u256C\u2567"
            + "\u2568\u2564\u2565\u2559\u2558\u2552\u2553\u256B\u256A\u2518\u250C\u2588\u2584\u258C\u2590\u2580"
            // 0xE0-0xFF: zah, ain and ghain (isolated, final, medial, initial), feh ... yeh, nbsp
            + "\uFEC5\uFEC9\uFECA\uFECC\uFECB\uFECD\uFECE\uFED0\uFECF\uFED1\uFED3\uFED5\uFED7\uFB8E\uFB90\uFB92"
            + "\uFB94\uFEDD\uFEFB\uFEDF\uFEE1\uFEE3\uFEE5\uFEE7\uFEED\uFEE9\uFEEC\uFEEB\uFBFD\uFBFC\uFBFE\u00A0";

    public Farsi() {
        super("x-printer-Farsi", HIGH,
                // Arabic-Indic digits print as the Persian ones.
                "\u0080\u0660", "\u0081\u0661", "\u0082\u0662", "\u0083\u0663", "\u0084\u0664",
                "\u0085\u0665", "\u0086\u0666", "\u0087\u0667", "\u0088\u0668", "\u0089\u0669",
                // Each row: the byte, then the plain letter and the shapes that share the byte.
                "\u008D\u0622\uFE82", "\u008E\uFE8C", "\u008F\u0621", "\u0090\u0627",
                "\u0092\u0628\uFE90", "\u0093\uFE92", "\u0094\u067E\uFB57", "\u0095\uFB59",
                "\u0096\u062A\uFE96", "\u0097\uFE98", "\u0098\u062B\uFE9A", "\u0099\uFE9C",
                "\u009A\u062C\uFE9E", "\u009B\uFEA0", "\u009C\u0686\uFB7B", "\u009D\uFB7D",
                "\u009E\u062D\uFEA2", "\u009F\uFEA4", "\u00A0\u062E\uFEA6", "\u00A1\uFEA8",
                "\u00A2\u062F\uFEAA", "\u00A3\u0630\uFEAC", "\u00A4\u0631\uFEAE", "\u00A5\u0632\uFEB0",
                "\u00A6\u0698\uFB8B", "\u00A7\u0633\uFEB2", "\u00A8\uFEB4", "\u00A9\u0634\uFEB6",
                "\u00AA\uFEB8", "\u00AB\u0635\uFEBA", "\u00AC\uFEBC", "\u00AD\u0636\uFEBE",
                "\u00AE\uFEC0", "\u00AF\u0637\uFEC2\uFEC3\uFEC4", "\u00E0\u0638\uFEC6\uFEC7\uFEC8",
                "\u00E1\u0639", "\u00E5\u063A", "\u00E9\u0641\uFED2", "\u00EA\uFED4",
                "\u00EB\u0642\uFED6", "\u00EC\uFED8", "\u00ED\u06A9\uFB8F\u0643\uFED9\uFEDA",
                "\u00EE\uFB91\uFEDB\uFEDC", "\u00EF\u06AF\uFB93", "\u00F0\uFB95", "\u00F1\u0644\uFEDE",
                "\u00F2\uFEFC", "\u00F3\uFEE0", "\u00F4\u0645\uFEE2", "\u00F5\uFEE4",
                "\u00F6\u0646\uFEE6", "\u00F7\uFEE8", "\u00F8\u0648\uFEEE", "\u00F9\u0647\uFEEA",
                // Yeh with hamza has only an initial form; at the end it prints as yeh.
                "\u00FC\uFEF0\uFEF2\uFE8A", "\u00FD\u06CC\u064A\u0649\uFEEF\uFEF1\u0626\uFE89",
                "\u00FE\uFBFF\uFEF3\uFEF4");
    }
}
