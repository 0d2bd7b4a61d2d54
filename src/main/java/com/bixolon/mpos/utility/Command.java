package com.bixolon.mpos.utility;

/**
 * Commands of the mPOS hub protocol. A frame is HEADER, device id, length (high, low) and payload.
 * The hub's own values are not fixed by the code that uses them: the bytes below are this build's
 * choice, made to meet what the callers require (HEADER exactly 3 bytes, START_PAGE and FINISH_PAGE
 * of one length, HEADER_FW and HEADER_FW_BFS at least 5 bytes). A device must use the same values.
 */
public class Command {

    public static final byte[] HEADER = {0x1F, 0x4D, 0x50};

    /** Followed by the device id and the read mode (0, 1 open, 2 close). */
    public static final byte[] READ_DEVICE_INFO = {0x1F, 0x52, 0x44};

    /** Followed by the device id; both of one length. */
    public static final byte[] START_PAGE = {0x1F, 0x53, 0x50};
    public static final byte[] FINISH_PAGE = {0x1F, 0x46, 0x50};

    /** The hub answers PNP_DISABLE with the ids of the attached devices, one byte each. */
    public static final byte[] PNP_DISABLE = {0x1F, 0x50, 0x00};
    public static final byte[] PNP_ENABLE = {0x1F, 0x50, 0x01};

    /** Followed by the device type; ADD and DEL also by pid and vid (2 bytes each). */
    public static final byte[] GET_CUSTOM_DEVICE = {0x1F, 0x43, 0x47};
    public static final byte[] ADD_CUSTOM_DEVICE = {0x1F, 0x43, 0x41};
    public static final byte[] DEL_CUSTOM_DEVICE = {0x1F, 0x43, 0x44};
    public static final byte[] RE_INIT_CUSTOM_DEVICE = {0x1F, 0x43, 0x49};
    public static final byte[] LIST_USB_ID = {0x1F, 0x55, 0x4C};
    public static final byte[] FIND_DEVICE_MATCH_USB_VID_PID = {0x1F, 0x55, 0x46};

    /** The hub's firmware version text starts with the first byte of this command ('V'). */
    public static final byte[] MPOS_ID_FIRMWARE_VERSION = {0x56, 0x51};

    /** Followed by the printer id: the hub passes what follows to the printer unframed. */
    public static final byte[] PRINTER_BYPASS_ON = {0x1F, 0x42, 0x01};
    public static final byte[] PRINTER_BYPASS_OFF = {0x1F, 0x42, 0x00};

    /** First bytes of a hub firmware file (FLS) and of a BFS file; sent to start a download. */
    public static final byte[] HEADER_FW = {0x1F, 0x46, 0x57, 0x46, 0x4C, 0x53};
    public static final byte[] HEADER_FW_BFS = {0x1F, 0x46, 0x57, 0x42, 0x46, 0x53};
}
