package com.bixolon.mpos.event;

/*
 * Error Event.
 */
public class  ErrorEvent extends MPosEvent { 
    /*
     * Error code.  
     */
    protected int errorCode;
    /*
     * Constructs an event.
     * @param source    The source of the event.
     * @param errorCode The error code.
     */
    public ErrorEvent(Object source, int errorCode) {
        super(source);
        // The code is stored as given; no range check is made here.
        this.errorCode = errorCode;
    }
    /*
     * Get the error code.
     * @return  The error code.
     */
    
    public int getErrorCode() {
        return errorCode;
    }
}
