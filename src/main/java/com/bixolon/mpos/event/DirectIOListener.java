/*
 * Callback whose single method receives a DirectIOEvent, which carries only its source.
 */
package com.bixolon.mpos.event;

public interface DirectIOListener {
    void directIOOccurred(DirectIOEvent e);
}
