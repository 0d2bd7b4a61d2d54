package com.bixolon.mpos.utility;

/**
 * Customer display commands. The text commands are the common customer-display set; the image
 * commands are this build's choice (REMOVE and REMOVE_ALL of one length).
 */
public class CommandDisplay {

    public static final byte[] CLEAR_DISPLAY = {0x0C};
    public static final byte[] LINE_FEED = {0x0A};
    public static final byte[] WRITE_STRING_TO_UPPER_LINE = {0x1B, 0x51, 0x41};
    public static final byte[] WRITE_STRING_TO_LOWER_LINE = {0x1B, 0x51, 0x42};
    public static final byte[] MOVE_CURSOR_TO_LEFT_MOST = {0x0D};

    /** Followed by image id, bytes per row, rows and the raster. */
    public static final byte[] BCD_IMAGE_STORE = {0x1F, 0x69, 0x53};
    /** Followed by the image id. */
    public static final byte[] BCD_IMAGE_REMOVE = {0x1F, 0x69, 0x44};
    /** Followed by 0x05. */
    public static final byte[] BCD_IMAGE_REMOVE_ALL = {0x1F, 0x69, 0x41};
    /** Followed by image id, x and y. */
    public static final byte[] BCD_IMAGE_DISPLAY = {0x1F, 0x69, 0x50};
}
