/*
 * Event pairing its source with an int status, stored unchanged and returned by getStatus.
 */
package com.bixolon.mpos.event;

/*
 * Status Update Event.
 */
public class StatusUpdateEvent extends MPosEvent {

    protected int status;

    public StatusUpdateEvent(Object source, int status) {
        super(source);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
