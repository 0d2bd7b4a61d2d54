package com.bixolon.mpos.event;

import java.util.EventObject;

/*
 * Base of every event a controller delivers to its listeners.
 */
public class MPosEvent extends EventObject {

    public MPosEvent(Object source) {
        super(source);
    }
}
