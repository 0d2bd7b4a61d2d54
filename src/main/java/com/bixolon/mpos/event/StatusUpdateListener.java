/*
 * Callback whose one method receives a StatusUpdateEvent carrying an int status.
 */
package com.bixolon.mpos.event;

public interface StatusUpdateListener {
    void statusUpdateOccurred(StatusUpdateEvent e);
}
