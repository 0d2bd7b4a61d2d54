package com.bixolon.mpos.print;

/**
 * Converts Persian text to the printer's Farsi table (code page 28, Farsi for English): the same
 * shapes as FarsiBuilder, but each line reads left to right, so the words stay in their written
 * order and only each run of Persian words is reversed.
 */
public class FarsiBuilderforEng {

    public static byte[] UnicodeToIranforEng(String text) {
        return FarsiBuilder.toIran(text, false);
    }
}
