package com.bixolon.mpos.event;

/*
 * What a controller offers to deliver its events to the listeners.
 */
public interface EventCallbacks {
    Object getEventSource();

    void fireDataEvent(DataEvent e);

    void fireDirectIOEvent(DirectIOEvent e);

    void fireErrorEvent(ErrorEvent e);

    void fireOutputCompleteEvent(OutputCompleteEvent e);

    void fireStatusUpdateEvent(StatusUpdateEvent e);
}
