package com.bixolon.mpos.utility;

public class Devices {

    /** The receipt printer's device id, also the fixed id when the hub is not in command mode 0. */
    public static final String[] DEVICE_10 = {"10"};
}
