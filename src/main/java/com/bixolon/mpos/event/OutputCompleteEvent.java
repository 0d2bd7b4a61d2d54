package com.bixolon.mpos.event;

/**
 * Output Complete Event.
 */
public class OutputCompleteEvent extends MPosEvent { 
    /**
     * Output ID.
     */
    protected int outputID;
    
    /**
     * Constructs an event.
     * @param source   The source of the event.
     * @param outputID The output ID.
     */
    public OutputCompleteEvent(Object source, int outputID) { 
        super(source);
        // The ID is stored as given and returned unchanged by getOutputID; no range check is made
        // here.
        this.outputID = outputID;
    }
    
    /**
     * Get the output ID.
     * @return The output ID.
     */
    public int getOutputID() { 
        return(outputID);
    }
}
