/*
 * Callback for receiving DataEvents, each holding bytes a device sent.
 */
package com.bixolon.mpos.event;

public interface DataListener {
    void dataOccurred(DataEvent e);
}
