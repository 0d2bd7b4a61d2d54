/*
 * Callback with a single method that receives each OutputCompleteEvent.
 */
package com.bixolon.mpos.event;

public interface OutputCompleteListener {
    void outputCompleteOccurred(OutputCompleteEvent e);
}
