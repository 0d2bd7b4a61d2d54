package com.bixolon.mpos.utility;

/**
 * Printer commands. Where a name matches a public ESC/POS command, these are its bytes. The rest
 * (battery status, lines and boxes, the label printer's terminator) are this build's choice.
 * Commands of one group have one length: the callers size their buffers with the first of a group.
 */
public class CommandPrinter {

    /** Ends every label printer command. */
    public static final String TERMINATER = "\r\n";

    public static final byte[] LINE_FEED = {0x0A};
    public static final byte[] FORM_FEED = {0x0C};

    public static final byte[] ALIGNMENT_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGNMENT_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] ALIGNMENT_RIGHT = {0x1B, 0x61, 0x02};

    /** ESC M n and a NUL that the printer ignores: four bytes, as FontAttribute's placeholder. */
    public static final byte[] DEVICE_FONT_A = {0x1B, 0x4D, 0x00, 0x00};
    public static final byte[] DEVICE_FONT_B = {0x1B, 0x4D, 0x01, 0x00};
    public static final byte[] DEVICE_FONT_C = {0x1B, 0x4D, 0x02, 0x00};

    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};
    public static final byte[] UNDERLINE_1DOT_THICK = {0x1B, 0x2D, 0x01};
    public static final byte[] UNDERLINE_2DOT_THICK = {0x1B, 0x2D, 0x02};
    public static final byte[] EMPHASIZED_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] EMPHASIZED_ON = {0x1B, 0x45, 0x01};
    public static final byte[] REVERSE_OFF = {0x1D, 0x42, 0x00};
    public static final byte[] REVERSE_ON = {0x1D, 0x42, 0x01};
    public static final byte[] DOUBLE_STRIKE_MODE_OFF = {0x1B, 0x47, 0x00};
    public static final byte[] DOUBLE_STRIKE_MODE_ON = {0x1B, 0x47, 0x01};
    /** Followed by one size byte: width * 16 + height. */
    public static final byte[] CHARACTER_SIZE = {0x1D, 0x21};

    public static final byte[] PARTIAL_CUT = {0x1D, 0x56, 0x42, 0x00};
    public static final byte[] PARTIAL_CUT_NO_FEED = {0x1D, 0x56, 0x01};
    public static final byte[] SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT = {0x1D, 0x56, 0x01};

    public static final byte[] PAGE_MODE = {0x1B, 0x4C};
    public static final byte[] STANDARD_MODE = {0x1B, 0x53};
    /** Followed by x, y, width and height, each low byte first. */
    public static final byte[] PRINT_AREA = {0x1B, 0x57};
    public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = {0x1B, 0x54, 0x00};
    public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = {0x1B, 0x54, 0x01};
    public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = {0x1B, 0x54, 0x02};
    public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = {0x1B, 0x54, 0x03};
    public static final byte[] ABSOLUTE_POSITION = {0x1B, 0x24};
    public static final byte[] ABSOLUTE_VERTICAL_POSITION = {0x1D, 0x24};
    /** Followed by x1, y1, x2, y2 (low byte first) and the thickness. */
    public static final byte[] PRINT_LINE = {0x1F, 0x4C, 0x4E};
    public static final byte[] PRINT_BOX = {0x1F, 0x42, 0x58};

    /** GS v 0 with mode 0, followed by width bytes and rows, low byte first, then the raster. */
    public static final byte[] RASTER_BIT_IMAGE_NORMAL = {0x1D, 0x76, 0x30, 0x00};

    public static final byte[] BAR_CODE_WIDTH = {0x1D, 0x77};
    public static final byte[] BAR_CODE_HEIGHT = {0x1D, 0x68};
    public static final byte[] BAR_CODE_UPC_A = {0x1D, 0x6B, 0x41};
    public static final byte[] HRI_CHARACTERS_NOT_PRINTED = {0x1D, 0x48, 0x00};
    public static final byte[] HRI_CHARACTERS_ABOVE_BAR_CODE = {0x1D, 0x48, 0x01};
    public static final byte[] HRI_CHARACTERS_BELOW_BAR_CODE = {0x1D, 0x48, 0x02};
    public static final byte[] HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = {0x1D, 0x48, 0x03};

    public static final byte[] DRAWER_CONNECTOR_PIN2 = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
    public static final byte[] DRAWER_CONNECTOR_PIN5 = {0x1B, 0x70, 0x01, 0x19, (byte) 0xFA};

    /** One status byte back: bit 2 set when the cover is open (off-line). */
    public static final byte[] REAL_TIME_OFF_LINE_STATUS = {0x10, 0x04, 0x02};
    /** One status byte back: bits 5 and 6 set at paper end. */
    public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = {0x10, 0x04, 0x04};
    /** Three bytes back, the third an ASCII digit '0' to '3' for the battery level. */
    public static final byte[] BATTERY_STATUS = {0x1D, 0x49, 0x50};
    public static final byte[] ENABLE_ASB = {0x1D, 0x61, (byte) 0xFF};
    public static final byte[] DISABLE_ASB = {0x1D, 0x61, 0x00};
    /** The four automatic status bytes of a printer with no state to report. */
    public static final byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = {0x10, 0x00, 0x00, 0x0F};

    /** Replies are '_', the text and a NUL. */
    public static final byte[] PRINTER_ID_FIRMWARE_VERSION = {0x1D, 0x49, 0x41};
    public static final byte[] PRINTER_ID_MANUFACTURER = {0x1D, 0x49, 0x42};
    public static final byte[] PRINTER_ID_PRINTER_MODEL = {0x1D, 0x49, 0x43};

    /** ESC t n with the printer's table number. */
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_USA = {0x1B, 0x74, 0};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_KATAKANA = {0x1B, 0x74, 1};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_850_MULTILINGUAL = {0x1B, 0x74, 2};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_860_PORTUGUESE = {0x1B, 0x74, 3};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_863_CANADIAN_FRENCH = {0x1B, 0x74, 4};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_865_NORDIC = {0x1B, 0x74, 5};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1252_LATIN1 = {0x1B, 0x74, 16};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_866_CYRILLIC2 = {0x1B, 0x74, 17};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_852_LATIN2 = {0x1B, 0x74, 18};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_858_EURO = {0x1B, 0x74, 19};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_862_HEBREW_DOS_CODE = {0x1B, 0x74, 21};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_864_ARABIC = {0x1B, 0x74, 22};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI42 = {0x1B, 0x74, 23};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1253_GREEK = {0x1B, 0x74, 24};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1254_TURKISH = {0x1B, 0x74, 25};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1257_BALTIC = {0x1B, 0x74, 26};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_FARSI = {0x1B, 0x74, 27};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1251_CYRILLIC = {0x1B, 0x74, 28};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_737_GREEK = {0x1B, 0x74, 29};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_775_BALTIC = {0x1B, 0x74, 30};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI14 = {0x1B, 0x74, 31};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1255_HEBREW_NEW_CODE = {0x1B, 0x74, 33};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI11 = {0x1B, 0x74, 34};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI18 = {0x1B, 0x74, 35};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_855_CYRILLIC = {0x1B, 0x74, 36};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_857_TURKISH = {0x1B, 0x74, 37};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_928_GREEK = {0x1B, 0x74, 38};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI16 = {0x1B, 0x74, 39};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1256_ARABIC = {0x1B, 0x74, 40};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1258_VIETNAM = {0x1B, 0x74, 41};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_KHMER_CAMBODIA = {0x1B, 0x74, 42};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_1250_CZECH = {0x1B, 0x74, 47};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE1 = {0x1B, 0x74, 49};
    public static final byte[] SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE2 = {0x1B, 0x74, 50};
}
