/*
 * Converts text with embedded printer markup sequences such as ESC|cA or ESC|!bC into the byte
 * stream sent to the printer. One combined regular expression finds the sequences, getCommand or
 * getCommandFarsi maps each to a printer command, and build splices that command in place of the
 * sequence while encoding the text between sequences. build picks the mode from the code page: 27
 * and 28 also accept sequences written with the marker after the code and pass text through
 * FarsiBuilder or FarsiBuilderforEng, while every other code page encodes text with the given
 * charset or the platform default. When getCharacterSetData has a table-selection command for the
 * code page, it goes ahead of all text. Character size lives in static fields that persist between
 * sequences and between calls, so a size sequence changes one dimension and keeps the other from
 * earlier input.
 */
package com.bixolon.mpos.print;

import com.bixolon.mpos.utility.CommandPrinter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EscapeSequenceBuilder {
	private static final String TAG = EscapeSequenceBuilder.class.getSimpleName();

	/**
	 * Escaped so that it matches a literal '|' inside a sequence rather than acting as regex
	 * alternation; every sequence pattern below depends on this.
	 */
	private static final String VERTICAL_BAR = "\\|";
	private static final String DISABLED = "!";
	/**
	 * The regex fragments below combine into the sequence patterns, for example digits,
	 * ZERO_OR_MORE and "P" give "[0-9]*P".
	 */
	private static final String ANY_DIGIT_CHARACTER = "[0-9]";
	private static final String ZERO_OR_MORE = "*";
	private static final String ZERO_OR_ONE = "?";
	private static final String ONE_OR_MORE = "+";

    /**
     * Marker that opens each sequence in the usual form: the single character built from byte
     * 0x1B, followed by a literal vertical bar.
     */
    private static final String ESC = new String(new byte[]{0x1b}) + VERTICAL_BAR;
    /**
     * The same two characters in reverse order, the bar first and 0x1B second.
     */
    private static final String ESC_ARABIC = VERTICAL_BAR + new String(new byte[]{0x1b});

	/**
	 * Accepts ESC|P as well as a digit count such as ESC|100P; getCommand does not read the digits
	 * for this code.
	 */
	private static final String PAPER_CUT = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "P";
	private static final String FEED_PAPER_CUT = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fP";
	private static final String FEED_PAPER_CUT_STAMP = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sP";
	private static final String FIRE_STAMP = ESC + "sL";
	private static final String PRINT_BITMAP = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "B";
	private static final String PRINT_TOP_LOGO = ESC + "tL";
	private static final String PRINT_BOTTOM_LOGO = ESC + "bL";
	private static final String FEED_LINES = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "lF";
	private static final String FEED_UNITS = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "uF";
	private static final String FEED_REVERSE = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rF";
	/**
	 * This pattern and the barcode, ruled-line and typeface patterns need at least one digit, so
	 * ESC|E alone is not recognised.
	 */
	private static final String PASS_THROUGH_EMBEDDED_DATA = ESC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "E";
	private static final String PRINT_IN_LINE_BARCODE = ESC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "R";
	/**
	 * The escaped asterisk is a literal '*' that must come before the digits, as in ESC|*2dL.
	 */
	private static final String PRINT_IN_LINE_RULED_LINE = ESC + "\\*" + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL";
	private static final String FONT_TYPEFACE_SELECTION = ESC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "fT";
	/**
	 * An optional '!' right after the marker selects the off form, as in ESC|!bC; the converters
	 * test for it at index 2.
	 */
	private static final String BOLD = ESC + DISABLED + ZERO_OR_ONE + "bC";
	/**
	 * An optional '!' followed by at most one digit, so ESC|2uC and ESC|!uC match but ESC|12uC
	 * does not.
	 */
	private static final String UNDERLINE = ESC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_ONE + "uC";
	private static final String ITALIC = ESC + DISABLED + ZERO_OR_ONE + "iC";
	private static final String ALTERNATE_COLOR = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rC";
	private static final String REVERSE_VIDEO = ESC + DISABLED + ZERO_OR_ONE + "rvC";
	private static final String SHADING = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sC";
	private static final String SINGLE_HIGH_WIDE = ESC + "1C";
	private static final String DOUBLE_WIDE = ESC + "2C";
	private static final String DOUBLE_HIGH = ESC + "3C";
	private static final String DOUBLE_HIGH_WIDE = ESC + "4C";
	/**
	 * Exactly one digit, ESC|3hC for example; the scale converters read that digit at index 2.
	 */
	private static final String SCALE_HORIZONTALLY = ESC + ANY_DIGIT_CHARACTER + "hC";
	private static final String SCALE_VERTICALLY = ESC + ANY_DIGIT_CHARACTER + "vC";
	private static final String RGB_COLOR = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fC";
	private static final String SUB_SCRIPT = ESC + DISABLED + ZERO_OR_ONE + "tbC";
	private static final String SUPER_SCRIPT = ESC + DISABLED + ZERO_OR_ONE + "tpC";
	private static final String CENTER = ESC + "cA";
	private static final String RIGHT_JUSTIFY = ESC + "rA";
	private static final String LEFT_JUSTIFY = ESC + "lA";
	/**
	 * The '!' is optional and any number of digits may follow it, for example ESC|!stC or
	 * ESC|2stC.
	 */
	private static final String STRIKE_THROUGH = ESC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC";
	private static final String FONT_A = ESC + "aM";
	private static final String FONT_B = ESC + "bM";
	private static final String FONT_C = ESC + "cM";
	private static final String NORMAL = ESC + "N";
    /**
     * Forms that open with the reversed marker, bar first and 0x1B second, followed by the same
     * code bodies as the usual sequences.
     */
    private static final String PAPER_CUT_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "P";
    private static final String FEED_PAPER_CUT_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fP";
    private static final String FEED_PAPER_CUT_STAMP_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sP";
    private static final String FIRE_STAMP_ARABIC = ESC_ARABIC + "sL";
    private static final String PRINT_BITMAP_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "B";
    private static final String PRINT_TOP_LOGO_ARABIC = ESC_ARABIC + "tL";
    private static final String PRINT_BOTTOM_LOGO_ARABIC = ESC_ARABIC + "bL";
    private static final String FEED_LINES_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "lF";
    private static final String FEED_UNITS_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "uF";
    private static final String FEED_REVERSE_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rF";
    private static final String PASS_THROUGH_EMBEDDED_DATA_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "E";
    private static final String PRINT_IN_LINE_BARCODE_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "R";
    private static final String PRINT_IN_LINE_RULED_LINE_ARABIC = ESC_ARABIC + "\\*" + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL";
    private static final String FONT_TYPEFACE_SELECTION_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "fT";
    private static final String BOLD_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "bC";
    private static final String UNDERLINE_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_ONE + "uC";
    private static final String ITALIC_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "iC";
    private static final String ALTERNATE_COLOR_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rC";
    private static final String REVERSE_VIDEO_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "rvC";
    private static final String SHADING_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sC";
    private static final String SINGLE_HIGH_WIDE_ARABIC = ESC_ARABIC + "1C";
    private static final String DOUBLE_WIDE_ARABIC = ESC_ARABIC + "2C";
    private static final String DOUBLE_HIGH_ARABIC = ESC_ARABIC + "3C";
    private static final String DOUBLE_HIGH_WIDE_ARABIC = ESC_ARABIC + "4C";
    private static final String SCALE_HORIZONTALLY_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + "hC";
    private static final String SCALE_VERTICALLY_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + "vC";
    private static final String RGB_COLOR_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fC";
    private static final String SUB_SCRIPT_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "tbC";
    private static final String SUPER_SCRIPT_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "tpC";
    private static final String CENTER_ARABIC = ESC_ARABIC + "cA";
    private static final String RIGHT_JUSTIFY_ARABIC = ESC_ARABIC + "rA";
    private static final String LEFT_JUSTIFY_ARABIC = ESC_ARABIC + "lA";
    private static final String STRIKE_THROUGH_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC";
    private static final String FONT_A_ARABIC = ESC_ARABIC + "aM";
    private static final String FONT_B_ARABIC = ESC_ARABIC + "bM";
    private static final String FONT_C_ARABIC = ESC_ARABIC + "cM";
    private static final String NORMAL_ARABIC = ESC_ARABIC + "N";
    /**
     * Matches the same text as FEED_PAPER_CUT_STAMP_ARABIC; it is the only group in
     * PATTERN_FOR_ARABIC_EXCEPTION that carries a marker.
     */
    private static final String FEED_PAPER_CUT_STAMP_ARABIC_EXCEPTION = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sP";
    /**
     * Forms with the code first and the ESC| marker last, for example "3lF" followed by ESC|;
     * getCommandFarsi reads a leading '!' or digit at index 0 for these.
     */
    private static final String PAPER_CUT_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "P" + ESC;
    private static final String FEED_PAPER_CUT_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fP" + ESC;
    private static final String FEED_PAPER_CUT_STAMP_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sP" + ESC;
    private static final String FIRE_STAMP_FARSI = "sL" + ESC;
    private static final String PRINT_BITMAP_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "B" + ESC;
    private static final String PRINT_TOP_LOGO_FARSI = "tL" + ESC;
    private static final String PRINT_BOTTOM_LOGO_FARSI = "bL" + ESC;
    private static final String FEED_LINES_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "lF" + ESC;
    private static final String FEED_UNITS_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "uF" + ESC;
    private static final String FEED_REVERSE_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rF" + ESC;
    private static final String PASS_THROUGH_EMBEDDED_DATA_FARSI = ANY_DIGIT_CHARACTER + ONE_OR_MORE + "E" + ESC;
    private static final String PRINT_IN_LINE_BARCODE_FARSI = ANY_DIGIT_CHARACTER + ONE_OR_MORE + "R" + ESC;
    private static final String PRINT_IN_LINE_RULED_LINE_FARSI = "\\*" + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL" + ESC;
    private static final String FONT_TYPEFACE_SELECTION_FARSI = ANY_DIGIT_CHARACTER + ONE_OR_MORE + "fT" + ESC;
    private static final String BOLD_FARSI = DISABLED + ZERO_OR_ONE + "bC" + ESC;
    private static final String UNDERLINE_FARSI = DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_ONE + "uC" + ESC;
    private static final String ITALIC_FARSI = DISABLED + ZERO_OR_ONE + "iC" + ESC;
    private static final String ALTERNATE_COLOR_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rC" + ESC;
    private static final String REVERSE_VIDEO_FARSI = DISABLED + ZERO_OR_ONE + "rvC" + ESC;
    private static final String SHADING_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sC" + ESC;
    private static final String SINGLE_HIGH_WIDE_FARSI = "1C" + ESC;
    private static final String DOUBLE_WIDE_FARSI = "2C" + ESC;
    private static final String DOUBLE_HIGH_FARSI = "3C" + ESC;
    private static final String DOUBLE_HIGH_WIDE_FARSI = "4C" + ESC;
    private static final String SCALE_HORIZONTALLY_FARSI = ANY_DIGIT_CHARACTER + "hC" + ESC;
    private static final String SCALE_VERTICALLY_FARSI = ANY_DIGIT_CHARACTER + "vC" + ESC;
    private static final String RGB_COLOR_FARSI = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fC" + ESC;
    private static final String SUB_SCRIPT_FARSI = DISABLED + ZERO_OR_ONE + "tbC" + ESC;
    private static final String SUPER_SCRIPT_FARSI = DISABLED + ZERO_OR_ONE + "tpC" + ESC;
    private static final String CENTER_FARSI = "cA" + ESC;
    private static final String RIGHT_JUSTIFY_FARSI = "rA" + ESC;
    private static final String LEFT_JUSTIFY_FARSI = "lA" + ESC;
    private static final String STRIKE_THROUGH_FARSI = DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC" + ESC;
    private static final String FONT_A_FARSI = "aM" + ESC;
    private static final String FONT_B_FARSI = "bM" + ESC;
    private static final String FONT_C_FARSI = "cM" + ESC;
    private static final String NORMAL_FARSI = "N" + ESC;

	/**
	 * One capturing group per sequence, joined by alternation. At each position the first
	 * alternative that matches wins, and getCommand then tests the matched text against the same
	 * patterns in the same order, this time as a whole-string match.
	 */
	private static final String PATTERN = 
		"(" + PAPER_CUT + ")|(" + 
		FEED_PAPER_CUT + ")|(" +
		FEED_PAPER_CUT_STAMP + ")|(" +
		FIRE_STAMP + ")|(" +
		PRINT_BITMAP + ")|(" +
		PRINT_TOP_LOGO + ")|(" +
		PRINT_BOTTOM_LOGO + ")|(" +
		FEED_LINES + ")|(" +
		FEED_UNITS + ")|(" +
		FEED_REVERSE + ")|(" +
		PASS_THROUGH_EMBEDDED_DATA + ")|(" +
		PRINT_IN_LINE_BARCODE + ")|(" +
		PRINT_IN_LINE_RULED_LINE + ")|(" +
		FONT_TYPEFACE_SELECTION + ")|(" +
		BOLD + ")|(" +
		UNDERLINE + ")|(" +
		ITALIC + ")|(" +
		ALTERNATE_COLOR + ")|(" +
		REVERSE_VIDEO + ")|(" +
		SHADING + ")|(" +
		SINGLE_HIGH_WIDE + ")|(" +
		DOUBLE_WIDE + ")|(" +
		DOUBLE_HIGH + ")|(" +
		DOUBLE_HIGH_WIDE + ")|(" +
		SCALE_HORIZONTALLY + ")|(" +
		SCALE_VERTICALLY + ")|(" +
		RGB_COLOR + ")|(" +
		SUB_SCRIPT + ")|(" +
		SUPER_SCRIPT + ")|(" +
		CENTER + ")|(" +
		RIGHT_JUSTIFY + ")|(" +
		LEFT_JUSTIFY + ")|(" +
		STRIKE_THROUGH + ")|(" +
		FONT_A + ")|(" +
		FONT_B + ")|(" +
		FONT_C + ")|(" +
		NORMAL + ")";

	/**
	 * Alternatives for the bare code bodies with no marker, such as "cA" or "!?bC". The feed, cut
	 * and stamp group is the exception and keeps the reversed marker.
	 */
	private static final String PATTERN_FOR_ARABIC_EXCEPTION = 
		"([0-9]*P)|([0-9]*fP)|" +	// paper cut
		"(" + FEED_PAPER_CUT_STAMP_ARABIC_EXCEPTION + ")|" + // FEED_PAPER_CUT_STAMP
		"(sL)|" + // FIRE_STAMP
		"([0-9]*B)|" + // PRINT_BITMAP
		"(tL)|" + // PRINT_TOP_LOGO
		"(bL)|" + // PRINT_BOTTOM_LOGO
		"([0-9]*lF)|" + // FEED_LINES
		"([0-9]*uF)|" + // FEED_UNITS
		"([0-9]*rF)|" + // FEED_REVERSE
		"([0-9]+E)|" + // PASS_THROUGH_EMBEDDED_DATA
		"([0-9]+R)|" + // PRINT_IN_LINE_BARCODE
		"(\\*[0-9]+dL)|" + // PRINT_IN_LINE_RULED_LINE
		"([0-9]+fT)|" + // FONT_TYPEFACE_SELECTION
		"(!?bC)|" + // BOLD
		"(!?[0-9]?uC)|" + // UNDERLINE
		"(!?iC)|" + // ITALIC
		"([0-9]*rC)|" + // ALTERNATE_COLOR
		"(!?rvC)|" + // REVERSE_VIDEO
		"([0-9]*sC)|" + // SHADING
		"(1C)|" + // SINGLE_HIGH_WIDE
		"(2C)|" + // DOUBLE_WIDE
		"(3C)|" + // DOUBLE_HIGH
		"(4C)|" + // DOUBLE_HIGH_WIDE
		"([0-9]hC)|" + // SCALE_HORIZONTALLY
		"([0-9]vC)|" + // SCALE_VERTICALLY
		"([0-9]*fC)|" + // RGB_COLOR
		"(!?tbC)|" + // SUB_SCRIPT
		"(!?tpC)|" + // SUPER_SCRIPT
		"(cA)|" + // CENTER
		"(rA)|" + // RIGHT_JUSTIFY
		"(lA)|" + // LEFT_JUSTIFY
		"(!?[0-9]*stC)|" + // STRIKE_THROUGH
		"(aM)|" + // FONT_A
		"(bM)|" + // FONT_B
		"(cM)|" + // FONT_C
		"(N)"; // NORMAL
	
	/**
	 * Begins with a bar so that appending it to PATTERN yields further alternatives rather than a
	 * concatenation.
	 */
	private static final String PATTERN_ARABIC = 
		"|" + "(" + PAPER_CUT_ARABIC + ")|" + 
		"(" + FEED_PAPER_CUT_ARABIC + ")|" +
		"(" + FEED_PAPER_CUT_STAMP_ARABIC + ")|" +
		"(" + FIRE_STAMP_ARABIC + ")|" +
		"(" + PRINT_BITMAP_ARABIC + ")|" +
		"(" + PRINT_TOP_LOGO_ARABIC + ")|" +
		"(" + PRINT_BOTTOM_LOGO_ARABIC + ")|" +
		"(" + FEED_LINES_ARABIC + ")|" +
		"(" + FEED_UNITS_ARABIC + ")|" +
		"(" + FEED_REVERSE_ARABIC + ")|" +
		"(" + PASS_THROUGH_EMBEDDED_DATA_ARABIC + ")|" +
		"(" + PRINT_IN_LINE_BARCODE_ARABIC + ")|" +
		"(" + PRINT_IN_LINE_RULED_LINE_ARABIC + ")|" +
		"(" + FONT_TYPEFACE_SELECTION_ARABIC + ")|" +
		"(" + BOLD_ARABIC + ")|" +
		"(" + UNDERLINE_ARABIC + ")|" +
		"(" + ITALIC_ARABIC + ")|" +
		"(" + ALTERNATE_COLOR_ARABIC + ")|" +
		"(" + REVERSE_VIDEO_ARABIC + ")|" +
		"(" + SHADING_ARABIC + ")|" +
		"(" + SINGLE_HIGH_WIDE_ARABIC + ")|" +
		"(" + DOUBLE_WIDE_ARABIC + ")|" +
		"(" + DOUBLE_HIGH_ARABIC + ")|" +
		"(" + DOUBLE_HIGH_WIDE_ARABIC + ")|" +
		"(" + SCALE_HORIZONTALLY_ARABIC + ")|" +
		"(" + SCALE_VERTICALLY_ARABIC + ")|" +
		"(" + RGB_COLOR_ARABIC + ")|" +
		"(" + SUB_SCRIPT_ARABIC + ")|" +
		"(" + SUPER_SCRIPT_ARABIC + ")|" +
		"(" + CENTER_ARABIC + ")|" +
		"(" + RIGHT_JUSTIFY_ARABIC + ")|" +
		"(" + LEFT_JUSTIFY_ARABIC + ")|" +
		"(" + STRIKE_THROUGH_ARABIC + ")|" +
		"(" + FONT_A_ARABIC + ")|" +
		"(" + FONT_B_ARABIC + ")|" +
		"(" + FONT_C_ARABIC + ")|" +
		"(" + NORMAL_ARABIC + ")";
	
	/**
	 * Begins with a bar so that build can append it to PATTERN, letting one matcher find both the
	 * prefix and suffix forms.
	 */
	private static final String PATTERN_FARSI =
			"|" + "(" + PAPER_CUT_FARSI + ")|" +
			"(" + FEED_PAPER_CUT_FARSI + ")|" +
			"(" + FEED_PAPER_CUT_STAMP_FARSI + ")|" +
			"(" + FIRE_STAMP_FARSI + ")|" +
			"(" + PRINT_BITMAP_FARSI + ")|" +
			"(" + PRINT_TOP_LOGO_FARSI + ")|" +
			"(" + PRINT_BOTTOM_LOGO_FARSI + ")|" +
			"(" + FEED_LINES_FARSI + ")|" +
			"(" + FEED_UNITS_FARSI + ")|" +
			"(" + FEED_REVERSE_FARSI + ")|" +
			"(" + PASS_THROUGH_EMBEDDED_DATA_FARSI + ")|" +
			"(" + PRINT_IN_LINE_BARCODE_FARSI + ")|" +
			"(" + PRINT_IN_LINE_RULED_LINE_FARSI + ")|" +
			"(" + FONT_TYPEFACE_SELECTION_FARSI + ")|" +
			"(" + BOLD_FARSI + ")|" +
			"(" + UNDERLINE_FARSI + ")|" +
			"(" + ITALIC_FARSI + ")|" +
			"(" + ALTERNATE_COLOR_FARSI + ")|" +
			"(" + REVERSE_VIDEO_FARSI + ")|" +
			"(" + SHADING_FARSI + ")|" +
			"(" + SINGLE_HIGH_WIDE_FARSI + ")|" +
			"(" + DOUBLE_WIDE_FARSI + ")|" +
			"(" + DOUBLE_HIGH_FARSI + ")|" +
			"(" + DOUBLE_HIGH_WIDE_FARSI + ")|" +
			"(" + SCALE_HORIZONTALLY_FARSI + ")|" +
			"(" + SCALE_VERTICALLY_FARSI + ")|" +
			"(" + RGB_COLOR_FARSI + ")|" +
			"(" + SUB_SCRIPT_FARSI + ")|" +
			"(" + SUPER_SCRIPT_FARSI + ")|" +
			"(" + CENTER_FARSI + ")|" +
			"(" + RIGHT_JUSTIFY_FARSI + ")|" +
			"(" + LEFT_JUSTIFY_FARSI + ")|" +
			"(" + STRIKE_THROUGH_FARSI + ")|" +
			"(" + FONT_A_FARSI + ")|" +
			"(" + FONT_B_FARSI + ")|" +
			"(" + FONT_C_FARSI + ")|" +
			"(" + NORMAL_FARSI + ")";

	/**
	 * Width factor in steps of 16, from 0 to 112, with characterHeight from 0 to 7. Their sum is
	 * the CHARACTER_SIZE parameter, so width fills the upper four bits and height the lower four;
	 * 112 + 7 gives 0x77.
	 */
	private static int characterWidth;
	private static int characterHeight;
	/**
	 * build sets exactly one of these three from the code page and branches on inputFarsi.
	 */
	private static boolean inputNormal = false;
	private static boolean inputArabic = false;
	private static boolean inputFarsi = false;
	private static byte[] strPtrData = null;
	private static int optReorderForFarsi = 0;

	public static byte[] getPtrData() {
		return strPtrData;
	}
	
	public static void setPtrData(byte[] data) {
		strPtrData = data;
	}
	
	public static int getOptReorderForFarsi() {
		return optReorderForFarsi;
	}
	
	public static void setOptReorderForFarsi(int option) {
		optReorderForFarsi = option;
	}

	/**
	 * Returns the printer bytes for input. Code pages 27 and 28 use the Farsi path and return the
	 * concatenated command list. On any other code page the result is the rewritten text encoded
	 * with charset when one is given, and otherwise the command list encoded with the platform
	 * default. Each call resets nothing in characterWidth or characterHeight.
	 */
	public static byte[] build(final String input, final Charset charset, int codePage) {
		int position = 0;
		final StringBuffer buffer = new StringBuffer();
		// Ordered byte chunks: text, command, text, command and so on, with commandSize keeping
		// their total so that the final ByteBuffer is sized exactly.
		final List<byte[]> commands = new LinkedList<byte[]>();
		int commandSize = 0;
		byte[] commandData = null;
		Matcher matcher = null;
		// Code pages 864 and 1256 only set inputArabic and then take the same path as any other
		// non-Farsi code page.
		if(codePage == 864 || codePage == 1256) {
			inputArabic = true;
			inputFarsi = false;
			inputNormal = false;
		}
		else if(codePage == 27 ||
				codePage ==	28)
		{
			inputFarsi = true;
			inputArabic = false;
			inputNormal = false;
		} else {
			inputNormal = true;
			inputArabic = false;
			inputFarsi = false;
		}
		// End of the current match. The plain text is sliced from position, the end of the last
		// converted sequence, which stays 0 when nothing is converted, so the trailing-text step
		// below then takes the whole input.
		int end = 0;

		if(inputFarsi) {
			// PATTERN_FARSI opens with a bar, so the combined regex finds both ESC|-prefixed
			// sequences and the forms that end with ESC|.
			matcher = Pattern.compile(new StringBuilder(PATTERN).append(PATTERN_FARSI).toString()).matcher(input);

			// On the Farsi path the table-selection bytes go only into the command list, since the
			// buffer does not feed the result here.
			final byte[] characterSetData = EscapeSequenceBuilder.getCharacterSetData(codePage);
			if (characterSetData != null) {
				commands.add(characterSetData);
				commandSize += characterSetData.length;
			}

			while (matcher.find()) {
				final int start = matcher.start();
				end = matcher.end();

				final String control = input.substring(start, end);
				// A null result leaves the sequence unreplaced and position not advanced, so the
				// sequence's text is kept with the plain text that follows it.
				final String command = getCommandFarsi(control);

				if (command != null) {
					// Keeps the StringBuffer in step with the matcher, but the result on this path
					// comes from the command list alone.
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(command));

					// Text between the previous converted command and this match goes before
					// the command. 0x1B is 27, so code page 27 goes through FarsiBuilder and
					// code page 28 through FarsiBuilderforEng.
					final String extractedInput = input.substring(position, start);
					// For example, with input "abc" followed by ESC|cA, "abc" is converted here
					// and then the centring command bytes are added after it.
					final byte[] farsiText = (codePage == 0x1B) ?
							FarsiBuilder.UnicodeToIran(extractedInput) :
							FarsiBuilderforEng.UnicodeToIranforEng(extractedInput);
					commands.add(farsiText);
					commandSize += farsiText.length;

					// The command string came from raw command bytes and is turned back into bytes
					// with the platform default charset.
					commandData = command.getBytes();
					commands.add(commandData);
					commandSize += commandData.length;

					// Advanced only after a successful conversion, so the next text slice starts
					// right after this sequence.
					position = end;
				}
			}
			// With no converted sequence at all, position is 0 and the entire input is converted
			// here. An empty input adds nothing, and the result is a zero-length array.
			if (position < input.length()) {
				buffer.append(input.substring(position, input.length()));
				
				final String extractedInput = input.substring(position, input.length());
				final byte[] farsiText = (codePage == 0x1B) ?
						FarsiBuilder.UnicodeToIran(extractedInput) :
						FarsiBuilderforEng.UnicodeToIranforEng(extractedInput);
				commands.add(farsiText);
				commandSize += farsiText.length;
			}

			// The capacity equals the sum of all chunk lengths, so every put fits and array()
			// returns exactly the assembled bytes.
			final ByteBuffer byteBuffer = ByteBuffer.allocate(commandSize);

			for (final byte[] command : commands) {
				byteBuffer.put(command);
			}

			return byteBuffer.array();
		} else {
			// Only the ESC|-prefixed forms are recognised here; suffix-form text stays as ordinary
			// text.
			matcher = Pattern.compile(PATTERN).matcher(input);
			position = 0;

			// When the code page has a table-selection command, it is placed ahead of all text in
			// the rewritten buffer and in the command list.
			final byte[] characterSetData = EscapeSequenceBuilder.getCharacterSetData(codePage);
			if (characterSetData != null) {
				// The selection command is added both to the buffer, through a platform-default
				// String, and to the command list, because only one of the two is returned
				// depending on charset.
				buffer.append(new String(characterSetData));
				commands.add(characterSetData);
				commandSize += characterSetData.length;
			}

			while (matcher.find()) {
				final int start = matcher.start();
				end = matcher.end();

				final String control = input.substring(start, end);

				// A null command skips both the replacement and the advance of position, so the
				// matcher's append point and position stay aligned and the raw sequence reaches
				// the output with the following text.
				final String command = getCommand(control);
				if (command != null) {
					// quoteReplacement is needed because appendReplacement treats '$' and '\'
					// specially, and command strings built from raw bytes may contain those
					// characters.
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(command));

					// Plain text between the previous converted command and this match, encoded
					// with the caller's charset, or like the commands without one.
					final String extractedInput = input.substring(position, start);

					// Without a charset the text is encoded with the platform default.
					commandData = (charset != null) ? extractedInput.getBytes(charset) : extractedInput.getBytes();
					commands.add(commandData);
					commandSize += commandData.length;

					commandData = command.getBytes();
					commands.add(commandData);
					commandSize += commandData.length;

					// For example, in "ab" ESC|bC "cd", the first match gives chunks "ab" and the
					// bold command, position moves to the end of ESC|bC, and "cd" is handled after
					// the loop.
					position = end;
				}
			}

			// The trailing text starts after the last converted sequence, so an unmapped one is kept.
			if (position < input.length()) {
				// Keeps the buffer complete for the charset return below; the same slice is also
				// added to the command list.
				buffer.append(input.substring(position, input.length()));
				final String extractedInput = input.substring(position, input.length());
				commandData = (charset != null) ? extractedInput.getBytes(charset) : extractedInput.getBytes();
				commands.add(commandData);
				commandSize += commandData.length;
			}

			// With a charset, the whole rewritten string is encoded in one step, so the command
			// characters also pass through that charset and the command list is not used.
			if (charset != null) {
				return buffer.toString().getBytes(charset);
			}

			// Reached only when no charset is given; joins the chunks in order.
			final ByteBuffer byteBuffer = ByteBuffer.allocate(commandSize);
			for (final byte[] command : commands) {
				byteBuffer.put(command);
			}

			return byteBuffer.array();
		}
	}

	/**
	 * Maps one matched sequence in ESC| form to the printer command string, or returns null for a
	 * sequence with no mapping. Branches with an empty body fall through to the final null. The
	 * size branches read and update the static width and height, so their output depends on
	 * earlier calls.
	 */
	private static String getCommand(final String input) {
		if (Pattern.matches(PAPER_CUT, input)) {	// Paper cut.
			return new String(CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		} else if (Pattern.matches(FEED_PAPER_CUT, input)) {	// Feed and paper cut.
			// The line feed comes first, then the partial cut, within one string.
			return new StringBuilder(new String(CommandPrinter.LINE_FEED)).append(new String(CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT)).toString();
		} else if (Pattern.matches(FEED_PAPER_CUT_STAMP, input)) {	// Feed, cut and stamp paper.
		} else if (Pattern.matches(FIRE_STAMP, input)) {	// Stamp paper.
		} else if (Pattern.matches(PRINT_BITMAP, input)) {	// Print bitmap.
		} else if (Pattern.matches(PRINT_TOP_LOGO, input)) {	// Print top logo.
		} else if (Pattern.matches(PRINT_BOTTOM_LOGO, input)) {	// Print bottom logo.
		} else if (Pattern.matches(FEED_LINES, input)) {	// Feed lines. 1 line when no count is given.
			int value = 1;

			try {
				// The digits sit between the two-character marker and the two-letter code.
				// ESC|12lF gives substring(2, 4) = "12", so 12 feeds. ESC|lF gives "", parseInt
				// throws and value stays 1. ESC|0lF gives an empty string, which still replaces
				// the sequence.
				value = Integer.parseInt(input.substring(2, input.length() - 2));
			} catch (final NumberFormatException e) {
			}

			// Appends one LINE_FEED per counted line, so the length grows linearly with value.
			String commands = "";
			for (int i = 0; i < value; i++) {
				commands = new StringBuilder(commands).append(new String(CommandPrinter.LINE_FEED)).toString();
			}

			return commands;
		} else if (Pattern.matches(FEED_UNITS, input)) {	// Feed units.
		} else if (Pattern.matches(FEED_REVERSE, input)) {	// Reverse feed lines.
		} else if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA, input)) {	// Passthrough embedded data.
		} else if (Pattern.matches(PRINT_IN_LINE_BARCODE, input)) {	// In-line barcode.
		} else if (Pattern.matches(PRINT_IN_LINE_RULED_LINE, input)) {	// In-line ruled line.
		} else if (Pattern.matches(FONT_TYPEFACE_SELECTION, input)) {	// Font typeface selection.
		} else if (Pattern.matches(BOLD, input)) {	// Bold. enable or disable
			// Index 2 is the first character after ESC|, which is '!' only in the off form.
			if (input.charAt(2) == '!') {
				return new String(CommandPrinter.EMPHASIZED_OFF);
			} else {
				return new String(CommandPrinter.EMPHASIZED_ON);
			}
		} else if (Pattern.matches(UNDERLINE, input)) {	// Underline. enable or disable
			if (input.charAt(2) == '!') {
				return new String(CommandPrinter.UNDERLINE_OFF);
			} else {
				// Any digit in the sequence is ignored; every on form sends the same underline
				// command.
				return new String(CommandPrinter.UNDERLINE_2DOT_THICK);
			}
		} else if (Pattern.matches(ITALIC, input)) {	// Italic. enable or disable
		} else if (Pattern.matches(ALTERNATE_COLOR, input)) {	// Alternate color.
		} else if (Pattern.matches(REVERSE_VIDEO, input)) {	// Reverse Video. enable or disable

			if (input.charAt(2) == '!') {
				return new String(CommandPrinter.REVERSE_OFF);
			} else {
				return new String(CommandPrinter.REVERSE_ON);
			}
		} else if (Pattern.matches(SHADING, input)) {	// Shading.
		} else if (Pattern.matches(SINGLE_HIGH_WIDE, input)) {	// Single high and wide height command. 
			// Resets both dimensions, so the size parameter sent is 0.
			characterWidth = 0;
			characterHeight = 0;

			// CHARACTER_SIZE followed by one character holding width plus height.
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(DOUBLE_WIDE, input)) {	// double wide command. 
			// Only the width changes. After ESC|3C (height 1), ESC|2C sends 16 + 1 = 17, not 16.
			characterWidth = 16;
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(DOUBLE_HIGH, input)) {	// double high command. 
			// Only the height changes, so a previous double width stays in effect: 16 + 1 = 17.
			characterHeight = 1;
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(DOUBLE_HIGH_WIDE, input)) {	// double high and wide height command. 
			characterWidth = 16;
			characterHeight = 1;

			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(SCALE_HORIZONTALLY, input)) {	// horizontal scale command. manual scale.
			// Digit n from 2 to 8 gives a width of (n - 1) * 16, and any other digit gives 0. For
			// example, ESC|3hC gives 32, and with a height of 2 already set the parameter is 34.
			switch (input.charAt(2)) {
			case '2':
				characterWidth = 16;
				break;
			case '3':
				characterWidth = 32;
				break;
			case '4':
				characterWidth = 48;
				break;
			case '5':
				characterWidth = 64;
				break;
			case '6':
				characterWidth = 80;
				break;
			case '7':
				characterWidth = 96;
				break;
			case '8':
				characterWidth = 112;
				break;
			default:
				characterWidth = 0;
				break;
			}

			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(SCALE_VERTICALLY, input)) {	// vertical scale command. manual scale.
			// Digit n from 2 to 8 gives a height of n - 1, and other digits give 0. ESC|8vC gives
			// 7, and after ESC|2hC the parameter is 16 + 7 = 23.
			switch (input.charAt(2)) {
			case '2':
				characterHeight = 1;
				break;
			case '3':
				characterHeight = 2;
				break;
			case '4':
				characterHeight = 3;
				break;
			case '5':
				characterHeight = 4;
				break;
			case '6':
				characterHeight = 5;
				break;
			case '7':
				characterHeight = 6;
				break;
			case '8':
				characterHeight = 7;
				break;
			default:
				characterHeight = 0;
				break;
			}
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(RGB_COLOR, input)) {	// RGB color.
		} else if (Pattern.matches(SUB_SCRIPT, input)) {	// Subscript. 
		} else if (Pattern.matches(SUPER_SCRIPT, input)) {	// Superscript. 
		} else if (Pattern.matches(CENTER, input)) {	// Center.
			return new String(CommandPrinter.ALIGNMENT_CENTER);
		} else if (Pattern.matches(RIGHT_JUSTIFY, input)) {	// Right justify.
			return new String(CommandPrinter.ALIGNMENT_RIGHT);
		} else if (Pattern.matches(LEFT_JUSTIFY, input)) {	// Left justify.
			return new String(CommandPrinter.ALIGNMENT_LEFT);
		} else if (Pattern.matches(STRIKE_THROUGH, input)) {	// Strike through. enable or disable
			// Digits in the sequence are not read; only the '!' at index 2 chooses off or on.
			if (input.charAt(2) == '!') {
				return new String(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			} else {
				return new String(CommandPrinter.DOUBLE_STRIKE_MODE_ON);
			}
		} else if (Pattern.matches(NORMAL, input)) {	// Normal - clear all attributes of the text set.
			// Zeroed first so that the size byte written below is 0 and later size sequences start
			// from normal size.
			characterWidth = 0;
			characterHeight = 0;

			// The extra 1 reserves room for the single size parameter byte that follows
			// CHARACTER_SIZE.
			final ByteBuffer byteBuffer = ByteBuffer.allocate(CommandPrinter.EMPHASIZED_OFF.length + 
					CommandPrinter.UNDERLINE_OFF.length + 
					CommandPrinter.REVERSE_OFF.length +
					CommandPrinter.CHARACTER_SIZE.length + 1 + 
					CommandPrinter.ALIGNMENT_LEFT.length + 
					CommandPrinter.DOUBLE_STRIKE_MODE_OFF.length + 
					CommandPrinter.DEVICE_FONT_A.length
			);

			byteBuffer.put(CommandPrinter.EMPHASIZED_OFF);
			byteBuffer.put(CommandPrinter.UNDERLINE_OFF);
			byteBuffer.put(CommandPrinter.REVERSE_OFF);
			byteBuffer.put(CommandPrinter.CHARACTER_SIZE);
			byteBuffer.put((byte)(characterWidth + characterHeight));
			byteBuffer.put(CommandPrinter.ALIGNMENT_LEFT);
			byteBuffer.put(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			byteBuffer.put(CommandPrinter.DEVICE_FONT_A);

			// Sent as one string that turns off emphasis, underline, reverse and double strike,
			// sets size 0, aligns left and selects font A, in that order.
			return new String(byteBuffer.array());
		} else if (Pattern.matches(FONT_A, input)) {	// Font A.
			return new String(CommandPrinter.DEVICE_FONT_A);
		} else if (Pattern.matches(FONT_B, input)) {	// Font B.
			return new String(CommandPrinter.DEVICE_FONT_B);
		} else if (Pattern.matches(FONT_C, input)) {	// Font C.
			return new String(CommandPrinter.DEVICE_FONT_C);
		}

		// Also reached by every sequence whose branch has an empty body, so build leaves that
		// sequence in the output.
		return null;
	}

	/**
	 * Converts a sequence on the Farsi path. ESC|-prefixed text is tried with getCommand first,
	 * and only a null result leads to the suffix forms, where the '!' or digit sits at index 0
	 * because the marker comes last.
	 */
	private static String getCommandFarsi(final String input) {
		// getCommand runs a second time to produce the returned value; for the size codes this
		// sets the same static values again.
		if(getCommand(input) != null) {
			return getCommand(input);
		}
		if (Pattern.matches(PAPER_CUT_FARSI, input)) {	// Paper cut.
			return new String(CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		} else if (Pattern.matches(FEED_PAPER_CUT_FARSI, input)) {	// Feed and paper cut.
			return new StringBuilder(new String(CommandPrinter.LINE_FEED)).append(new String(CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT)).toString();
		} else if (Pattern.matches(FEED_PAPER_CUT_STAMP_FARSI, input)) {	// Feed, cut and stamp paper.
		} else if (Pattern.matches(FIRE_STAMP_FARSI, input)) {	// Stamp paper.
		} else if (Pattern.matches(PRINT_BITMAP_FARSI, input)) {	// Print bitmap.
		} else if (Pattern.matches(PRINT_TOP_LOGO_FARSI, input)) {	// Print top logo.
		} else if (Pattern.matches(PRINT_BOTTOM_LOGO_FARSI, input)) {	// Print bottom logo.
		} else if (Pattern.matches(FEED_LINES_FARSI, input)) {	// Feed lines.
			int value = 1;

			try {
				// The code letters and the trailing marker take the last four characters. "3lF"
				// followed by ESC| has length 5, so substring(0, 1) = "3" and three feeds follow,
				// while "lF" followed by ESC| parses "" and keeps 1.
				value = Integer.parseInt(input.substring(0, input.length() - 4));
			} catch (final NumberFormatException e) {
			}

			String commands = "";
			for (int i = 0; i < value; i++) {
				commands = new StringBuilder(commands).append(new String(CommandPrinter.LINE_FEED)).toString();
			}

			return commands;
		} else if (Pattern.matches(FEED_UNITS_FARSI, input)) {	// Feed units.
		} else if (Pattern.matches(FEED_REVERSE_FARSI, input)) {	// Reverse feed lines.
		} else if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA_FARSI, input)) {	// Passthrough embedded data.
		} else if (Pattern.matches(PRINT_IN_LINE_BARCODE_FARSI, input)) {	// In-line barcode.
		} else if (Pattern.matches(PRINT_IN_LINE_RULED_LINE_FARSI, input)) {	// In-line ruled line.
		} else if (Pattern.matches(FONT_TYPEFACE_SELECTION_FARSI, input)) {	// Font typeface selection.
		} else if (Pattern.matches(BOLD_FARSI, input)) {	// Bold. enable or disable
			// With the marker at the end, the optional '!' is the first character of the matched
			// text.
			if (input.charAt(0) == '!') {
				return new String(CommandPrinter.EMPHASIZED_OFF);
			} else {
				return new String(CommandPrinter.EMPHASIZED_ON);
			}
		} else if (Pattern.matches(UNDERLINE_FARSI, input)) {	// Underline. enable or disable
			if (input.charAt(0) == '!') {
				return new String(CommandPrinter.UNDERLINE_OFF);
			} else {
				return new String(CommandPrinter.UNDERLINE_2DOT_THICK);
			}
		} else if (Pattern.matches(ITALIC_FARSI, input)) {	// Italic. enable or disable
		} else if (Pattern.matches(ALTERNATE_COLOR_FARSI, input)) {	// Alternate color.
		} else if (Pattern.matches(REVERSE_VIDEO_FARSI, input)) {	// Reverse Video. enable or disable

			if (input.charAt(0) == '!') {
				return new String(CommandPrinter.REVERSE_OFF);
			} else {
				return new String(CommandPrinter.REVERSE_ON);
			}
		} else if (Pattern.matches(SHADING_FARSI, input)) {	// Shading.
		} else if (Pattern.matches(SINGLE_HIGH_WIDE_FARSI, input)) {	// Single high and wide height command.
			characterWidth = 0;
			characterHeight = 0;

			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(DOUBLE_WIDE_FARSI, input)) {	// double wide command.
			characterWidth = 16;
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(DOUBLE_HIGH_FARSI, input)) {	// double high command.
			characterHeight = 1;
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(DOUBLE_HIGH_WIDE_FARSI, input)) {	// double high and wide height command.
			characterWidth = 16;
			characterHeight = 1;

			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(SCALE_HORIZONTALLY_FARSI, input)) {	// horizontal scale command. manual scale.
			// The single digit leads the sequence here, for example "5hC" followed by ESC| gives a
			// width of 64.
			switch (input.charAt(0)) {
				case '2':
					characterWidth = 16;
					break;
				case '3':
					characterWidth = 32;
					break;
				case '4':
					characterWidth = 48;
					break;
				case '5':
					characterWidth = 64;
					break;
				case '6':
					characterWidth = 80;
					break;
				case '7':
					characterWidth = 96;
					break;
				case '8':
					characterWidth = 112;
					break;
				default:
					characterWidth = 0;
					break;
			}

			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(SCALE_VERTICALLY_FARSI, input)) {	// vertical scale command. manual scale.
			// Same mapping as the prefix form: "4vC" followed by ESC| gives a height of 3.
			switch (input.charAt(0)) {
				case '2':
					characterHeight = 1;
					break;
				case '3':
					characterHeight = 2;
					break;
				case '4':
					characterHeight = 3;
					break;
				case '5':
					characterHeight = 4;
					break;
				case '6':
					characterHeight = 5;
					break;
				case '7':
					characterHeight = 6;
					break;
				case '8':
					characterHeight = 7;
					break;
				default:
					characterHeight = 0;
					break;
			}
			return new StringBuilder(new String(CommandPrinter.CHARACTER_SIZE)).append((char)(characterWidth + characterHeight)).toString();
		} else if (Pattern.matches(RGB_COLOR_FARSI, input)) {	// RGB color.
		} else if (Pattern.matches(SUB_SCRIPT_FARSI, input)) {	// Subscript.
		} else if (Pattern.matches(SUPER_SCRIPT_FARSI, input)) {	// Superscript.
		} else if (Pattern.matches(CENTER_FARSI, input)) {	// Center.
			return new String(CommandPrinter.ALIGNMENT_CENTER);
		} else if (Pattern.matches(RIGHT_JUSTIFY_FARSI, input)) {	// Right justify.
			return new String(CommandPrinter.ALIGNMENT_RIGHT);
		} else if (Pattern.matches(LEFT_JUSTIFY_FARSI, input)) {	// Left justify.
			return new String(CommandPrinter.ALIGNMENT_LEFT);
		} else if (Pattern.matches(STRIKE_THROUGH_FARSI, input)) {	// Strike through. enable or disable
			if (input.charAt(0) == '!') {
				return new String(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			} else {
				return new String(CommandPrinter.DOUBLE_STRIKE_MODE_ON);
			}
		} else if (Pattern.matches(NORMAL_FARSI, input)) {	// Normal - clear all attributes of the text set.
			// Same reset as the prefix NORMAL branch, so later size sequences start from 0 here
			// too.
			characterWidth = 0;
			characterHeight = 0;

			final ByteBuffer byteBuffer = ByteBuffer.allocate(CommandPrinter.EMPHASIZED_OFF.length +
					CommandPrinter.UNDERLINE_OFF.length +
					CommandPrinter.REVERSE_OFF.length +
					CommandPrinter.CHARACTER_SIZE.length + 1 +
					CommandPrinter.ALIGNMENT_LEFT.length +
					CommandPrinter.DOUBLE_STRIKE_MODE_OFF.length +
					CommandPrinter.DEVICE_FONT_A.length
			);

			byteBuffer.put(CommandPrinter.EMPHASIZED_OFF);
			byteBuffer.put(CommandPrinter.UNDERLINE_OFF);
			byteBuffer.put(CommandPrinter.REVERSE_OFF);
			byteBuffer.put(CommandPrinter.CHARACTER_SIZE);
			byteBuffer.put((byte)(characterWidth + characterHeight));
			byteBuffer.put(CommandPrinter.ALIGNMENT_LEFT);
			byteBuffer.put(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			byteBuffer.put(CommandPrinter.DEVICE_FONT_A);

			return new String(byteBuffer.array());
		} else if (Pattern.matches(FONT_A_FARSI, input)) {	// Font A.
			return new String(CommandPrinter.DEVICE_FONT_A);
		} else if (Pattern.matches(FONT_B_FARSI, input)) {	// Font B.
			return new String(CommandPrinter.DEVICE_FONT_B);
		} else if (Pattern.matches(FONT_C_FARSI, input)) {	// Font C.
			return new String(CommandPrinter.DEVICE_FONT_C);
		}

		return null;
	}

	/**
	 * Returns the table-selection command for a known code page, or null, in which case build
	 * emits no selection bytes. Code page 27 has an entry but 28 does not, so on the Farsi path
	 * only 27 sends a selection command.
	 */
	public static byte[] getCharacterSetData(int codePage) {
		switch (codePage) {
		case 1:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_KATAKANA;
		case 23:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI42;
		case 27:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_FARSI;
		case 31:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI14;
		case 39:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI16;
		case 42:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_KHMER_CAMBODIA;
		case 49:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE1;
		case 50:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE2;
		case 34:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI11;
		case 35:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI18;
		case 437: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_USA;

		case 850:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_850_MULTILINGUAL;

		case 852: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_852_LATIN2;

		case 860: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_860_PORTUGUESE;

		case 863: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_863_CANADIAN_FRENCH;

		case 865: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_865_NORDIC;

		case 866: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_866_CYRILLIC2;

		case 855: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_855_CYRILLIC;

		case 857: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_857_TURKISH;

		case 737: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_737_GREEK;

		case 928: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_928_GREEK;

		case 775: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_775_BALTIC;

		case 862: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_862_HEBREW_DOS_CODE;

		case 864: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_864_ARABIC;

		case 1252: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1252_LATIN1;

		case 1253: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1253_GREEK;

		case 1254: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1254_TURKISH;

		case 1250: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1250_CZECH;

		case 1251: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1251_CYRILLIC;

		case 1257: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1257_BALTIC;

		case 1256: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1256_ARABIC;

		case 1258: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1258_VIETNAM;

		case 858: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_858_EURO;

		case 1255: 
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1255_HEBREW_NEW_CODE;

		}

		return null;
	}
}
