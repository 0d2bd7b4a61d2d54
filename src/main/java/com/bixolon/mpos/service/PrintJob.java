/*
 * PrintJob holds one output byte array with its output id and a count-down flag; all three are set
 * once in the constructor, and the array is kept as given, not copied.
 */
package com.bixolon.mpos.service;

/*
 * One piece of output for a print runnable.
 */
public class PrintJob {

    private final byte[] output;
    private final int outputID;
    private final boolean countDown;

    public PrintJob(byte[] output, int outputID, boolean countDown) {
        this.output = output;
        this.outputID = outputID;
        this.countDown = countDown;
    }

    public byte[] getOutput() {
        return output;
    }

    public int getOutputID() {
        return outputID;
    }

    public boolean isCountDown() {
        return countDown;
    }
}
