package com.bixolon.mpos.print;

import com.bixolon.mpos.printer.charset.Farsi;

import java.text.Bidi;

/**
 * Converts Persian text to the printer's Farsi table (code page 27). Each letter takes its
 * isolated, final, initial or medial shape, and each line is put in the order the printer prints
 * it, left to right. Here a line reads right to left: its Persian words come out reversed and in
 * reverse order, while numbers and Latin words keep their own left-to-right order.
 * FarsiBuilderforEng is the same for lines that read left to right.
 */
public class FarsiBuilder {

    /** The right-joining letters come first: alef, alef madda, dal, thal, reh, zain, jeh, waw. */
    private static final String LETTERS = "\u0627\u0622\u062F\u0630\u0631\u0632\u0698\u0648"
            + "\u0626\u0628\u067E\u062A\u062B\u062C\u0686\u062D\u062E\u0633\u0634\u0635\u0636"
            + "\u0637\u0638\u0639\u063A\u0641\u0642\u06A9\u06AF\u0644\u0645\u0646\u0647\u06CC";
    private static final int RIGHT_JOINING = 8;
    /** The isolated shape of each letter. Final, initial and medial follow it in Unicode. */
    private static final String SHAPES = "\uFE8D\uFE81\uFEA9\uFEAB\uFEAD\uFEAF\uFB8A\uFEED"
            + "\uFE89\uFE8F\uFB56\uFE95\uFE99\uFE9D\uFB7A\uFEA1\uFEA5\uFEB1\uFEB5\uFEB9\uFEBD"
            + "\uFEC1\uFEC5\uFEC9\uFECD\uFED1\uFED5\uFB8E\uFB92\uFEDD\uFEE1\uFEE5\uFEE9\uFBFC";
    private static final char TATWEEL = '\u0640';
    private static final char ZWNJ = '\u200C';
    private static final char DROPPED = '\uFFFF';
    /** Pairs that swap inside right-to-left text. */
    private static final String MIRRORED = "()[]{}<>\u00AB\u00BB";

    public static byte[] UnicodeToIran(String text) {
        return toIran(text, true);
    }

    static byte[] toIran(String text, boolean rightToLeft) {
        if (text == null) {
            return new byte[0];
        }
        StringBuilder out = new StringBuilder(text.length());
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                out.append(line(text.substring(start, i), rightToLeft));
                if (i < text.length()) {
                    out.append(text.charAt(i));
                }
                start = i + 1;
            }
        }
        return out.toString().getBytes(new Farsi());
    }

    private static String line(String s, boolean rightToLeft) {
        int n = s.length();
        if (n == 0) {
            return s;
        }
        char[] t = new char[n];
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Arabic kaf and yeh are written with the Persian letters.
            t[i] = c == '\u0643' ? '\u06A9' : c == '\u064A' || c == '\u0649' ? '\u06CC' : c;
        }
        char[] shaped = new char[n];
        for (int i = 0; i < n; i++) {
            char c = t[i];
            int type = joining(c);
            if (mark(c) || c == ZWNJ) {
                shaped[i] = DROPPED;
            } else if (type == 0 || c == TATWEEL) {
                shaped[i] = c;
            } else {
                int p = neighbour(t, i, -1);
                int q = neighbour(t, i, 1);
                boolean before = p >= 0 && joining(t[p]) == 2;
                if (c == '\u0644' && q >= 0 && t[q] == '\u0627') {
                    // Lam and alef make one shape, which does not join the next letter.
                    shaped[i] = before ? '\uFEFC' : '\uFEFB';
                    t[q] = ZWNJ;
                    continue;
                }
                boolean after = type == 2 && q >= 0 && joining(t[q]) != 0;
                int form = before ? (after ? 3 : 1) : (after ? 2 : 0);
                shaped[i] = (char) (SHAPES.charAt(LETTERS.indexOf(c)) + form);
            }
        }
        Bidi bidi = new Bidi(s,
                rightToLeft ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
        byte[] levels = new byte[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            levels[i] = (byte) bidi.getLevelAt(i);
            order[i] = i;
        }
        Bidi.reorderVisually(levels, 0, order, 0, n);
        StringBuilder visual = new StringBuilder(n);
        for (int i : order) {
            char c = shaped[i];
            int m = (levels[i] & 1) != 0 ? MIRRORED.indexOf(c) : -1;
            if (c != DROPPED) {
                visual.append(m >= 0 ? MIRRORED.charAt(m ^ 1) : c);
            }
        }
        return visual.toString();
    }

    /** 0 does not join, 1 joins the letter before it only, 2 joins on both sides. */
    private static int joining(char c) {
        int k = LETTERS.indexOf(c);
        return c == TATWEEL ? 2 : k < 0 ? 0 : k < RIGHT_JOINING ? 1 : 2;
    }

    /** Vowel signs are left out of the joining and of the output: the table has none. */
    private static boolean mark(char c) {
        return c >= '\u064B' && c <= '\u065F' || c == '\u0670';
    }

    private static int neighbour(char[] t, int i, int step) {
        for (i += step; i >= 0 && i < t.length; i += step) {
            if (!mark(t[i])) {
                return i;
            }
        }
        return -1;
    }
}
