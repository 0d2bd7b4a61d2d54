/*
 * Callback with a single method that receives each ErrorEvent.
 */
package com.bixolon.mpos.event;

public interface ErrorListener {
    void errorOccurred(ErrorEvent e);
}
