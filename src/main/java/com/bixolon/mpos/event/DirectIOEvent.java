/*
 * Event holding only its source; it carries no further data.
 */
package com.bixolon.mpos.event;

/*
 * Direct IO Event.
 */
public class DirectIOEvent extends MPosEvent {

    public DirectIOEvent(Object source) {
        super(source);
    }
}
