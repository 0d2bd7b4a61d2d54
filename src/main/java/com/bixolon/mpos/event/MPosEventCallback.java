package com.bixolon.mpos.event;

import java.util.Vector;

/**
 * Holds one listener list per event kind. Every list must be assigned before any add, remove or
 * fire call, because each call locks on its list.
 */
public abstract class MPosEventCallback { 
    /**
     * Implementation of the event callbacks used by the device to notify
     * of events.
     */
    protected class POSPrinterCallbacks implements EventCallbacks { 
        
        /**
         * Returns the enclosing MPosEventCallback, not this inner object.
         */
        public MPosEventCallback getEventSource() { 
            return(MPosEventCallback.this);
        }
        
        @Override
        public void fireDataEvent(final DataEvent e) { 
            // Listeners run on the firing thread, in registration order, while the list's lock is
            // held. An add or remove from another thread waits until delivery ends. The other fire
            // methods follow the same rule.
            synchronized(dataListeners) { 
                for(int i = 0; i < dataListeners.size(); i++) { 
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
                }
            }
        }
        
        @Override
        public void fireDirectIOEvent(final DirectIOEvent e) { 
            synchronized(directIOListeners) { 
                for(int i = 0; i < directIOListeners.size(); i++) { 
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
                }
            }
        }
        
        @Override
        public void fireErrorEvent(final ErrorEvent e) { 
            synchronized(errorListeners) { 
                // The cast relies on the list holding only ErrorListener entries, as
                // addErrorListener keeps it.
                for(int i = 0; i < errorListeners.size(); i++) { 
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
                }
            }
        }
        
        @Override
        public void fireOutputCompleteEvent(final OutputCompleteEvent e) { 
            synchronized(outputCompleteListeners) { 
                for(int i = 0; i < outputCompleteListeners.size(); i++) { 
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
                }
            }
        }
        
        @Override
        public void fireStatusUpdateEvent(final StatusUpdateEvent e) { 
            synchronized(statusUpdateListeners) { 
                for(int i = 0; i < statusUpdateListeners.size(); i++) { 
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
                }
            }
        }
    }
    
    /**
     * Listeners for event.
     */
    protected Vector dataListeners, directIOListeners, 
          errorListeners,
          outputCompleteListeners, statusUpdateListeners;
    
    /**
     * Add a listener for data events.
     * @param l The listener.
     */
    public void addDataListener(DataListener l) { 
        synchronized(dataListeners) { 
            // Vector keeps duplicates, so a listener added twice receives each event twice.
            dataListeners.addElement(l);
        }
    }
    
    /**
     * Remove a listener for data events.
     * @param l The listener.
     */
    public void removeDataListener(DataListener l) {
        synchronized(dataListeners) { 
            // Removes only the first matching entry; removing an absent listener does nothing.
            dataListeners.removeElement(l);
        }
    }
    
    /**
     * Add a listener for direct IO events.
     * @param l The listener.
     */
    public void addDirectIOListener(DirectIOListener l) { 
        synchronized(directIOListeners) { 
            directIOListeners.addElement(l);
        }
    }
    
    /**
     * Remove a listener for direct IO events.
     * @param l The listener.
     */
    public void removeDirectIOListener(DirectIOListener l) {
        synchronized(directIOListeners) { 
            directIOListeners.removeElement(l);
        }
    }
    
    /**
     * Add a listener for error events.
     * @param l The listener.
     */
    public void addErrorListener(ErrorListener l) { 
        synchronized(errorListeners) { 
            errorListeners.addElement(l);
        }
    }
    
    /**
     * Remove a listener for error events.
     * @param l The listener.
     */
    public void removeErrorListener(ErrorListener l) {
        synchronized(errorListeners) { 
            errorListeners.removeElement(l);
        }
    }
    
    /**
     * Add a listener for output completion events.
     * @param l The listener.
     */
    public void addOutputCompleteListener(OutputCompleteListener l) { 
        synchronized(outputCompleteListeners) { 
            outputCompleteListeners.addElement(l);
        }
    }
    
    /**
     * Remove a listener for output completion events.
     * @param l The listener.
     */
    public void removeOutputCompleteListener(OutputCompleteListener l) {
        synchronized(outputCompleteListeners) { 
            outputCompleteListeners.removeElement(l);
        }
    }
    
    /**
     * Add a listener for status update events.
     * @param l The listener.
     */
    public void addStatusUpdateListener(StatusUpdateListener l) { 
        synchronized(statusUpdateListeners) { 
            statusUpdateListeners.addElement(l);
        }
    }
    
    /**
     * Remove a listener for status update events.
     * @param l The listener.
     */
    public void removeStatusUpdateListener(StatusUpdateListener l) {
        synchronized(statusUpdateListeners) { 
            statusUpdateListeners.removeElement(l);
        }
    }
}
