/*
 * Takes device events off a blocking queue on its own thread and hands each one to the callbacks
 * of the controller that raised it. The branch is picked first by the runtime class of the event's
 * source, then by the event's class, and the first match wins; any source and event pair without a
 * branch is taken off the queue and dropped. Printer status updates also drive a static busy flag,
 * which isBusy exposes to the print loops so they can hold back while it is set. The loop runs
 * until the thread is interrupted, and an interrupt during take ends run without reporting.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerBCD;
import com.bixolon.mpos.MPosControllerDallasKey;
import com.bixolon.mpos.MPosControllerHID;
import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.MPosControllerMSR;
import com.bixolon.mpos.MPosControllerNFC;
import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.MPosControllerRFID;
import com.bixolon.mpos.MPosControllerScale;
import com.bixolon.mpos.MPosControllerScanner;
import com.bixolon.mpos.MPosControllerTTYUSB;
import com.bixolon.mpos.MPosIcKICC;
import com.bixolon.mpos.MPosIcKSNET;
import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;

import java.util.concurrent.BlockingQueue;

public class EventRunnable implements Runnable {

    private static final String TAG = EventRunnable.class.getSimpleName();

    /**
     * Events are only removed here, never added, and take blocks while the queue is empty.
     */
    private final BlockingQueue<MPosEvent> eventQueue;

    // true from the printer's status 1 (cover) or 2 (paper) until it reports status 0 (normal)
    private static boolean busyStatus = false;
    /**
     * Cover and paper are tracked apart, so a report of one kind does not clear the other; only
     * status 0 clears them.
     */
    private boolean busyCover = false;
    private boolean busyPaper = false;

    /**
     * Keeps the caller's queue itself rather than a copy, so events that other threads put into it
     * reach this loop.
     */
    public EventRunnable(final BlockingQueue<MPosEvent> eventQueue) {
        this.eventQueue = eventQueue;
    }

    /**
     * Static, so every caller sees the one value last written by any run loop.
     */
    public static boolean isBusy() {
        return busyStatus;
    }

    public void run() {

        try {
            // The interrupt flag is checked before each take; an interrupt while blocked in take
            // throws InterruptedException, which leaves the loop and ends run.
            while (!Thread.currentThread().isInterrupted()) {
                // Events are handled one at a time in queue order, so a slow callback delays every
                // later event for all devices.
                MPosEvent event = eventQueue.take();
                // Printer events cover four event types, and only the printer's status updates
                // change the busy flags.
                if (event.getSource() instanceof MPosControllerPrinter) {
                    if (event instanceof StatusUpdateEvent) {
                        MPosControllerPrinter mPosControllerPrinter = (MPosControllerPrinter) event.getSource();
                        // Callbacks fire before the flags change, so a listener that calls isBusy
                        // during the callback still sees the state from before this status.
                        mPosControllerPrinter.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                        // Status 1 sets busyCover and 2 sets busyPaper, while any other nonzero
                        // value leaves both flags as they were. For the sequence 1, 2, 1,
                        // busyStatus stays true throughout, and only a later 0 makes it false.
                        if(((StatusUpdateEvent) event).getStatus() == 1){
                            busyCover = true;
                        }

                        if(((StatusUpdateEvent) event).getStatus() == 2){
                            busyPaper = true;
                        }

                        // A single status 0 resets both flags together, ending the busy state
                        // whichever condition set it.
                        if(((StatusUpdateEvent) event).getStatus() == 0){
                            busyCover = false;
                            busyPaper = false;
                        }

                        // busyStatus is recomputed from both flags after every printer status
                        // update, so it stays true while either condition is still set.
                        if(busyCover || busyPaper){
                            busyStatus = true;
                        }else{
                            busyStatus = false;
                        }

                    } else if (event instanceof DirectIOEvent) {
                        // DirectIO, data and error events from the printer only reach its
                        // callbacks and never touch the busy flags.
                        MPosControllerPrinter mPosControllerPrinter = (MPosControllerPrinter) event.getSource();
                        mPosControllerPrinter.getEventCallbacks().fireDirectIOEvent((DirectIOEvent) event);
                    } else if (event instanceof DataEvent) {
                        MPosControllerPrinter mPosControllerPrinter = (MPosControllerPrinter) event.getSource();
                        mPosControllerPrinter.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof ErrorEvent) {
                        MPosControllerPrinter mPosControllerPrinter = (MPosControllerPrinter) event.getSource();
                        mPosControllerPrinter.getEventCallbacks().fireErrorEvent((ErrorEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerLabelPrinter) {
                    if (event instanceof StatusUpdateEvent) {
                        // Label printer status updates go to the label printer's callbacks but do
                        // not feed the busy flag, even though the label print loop also waits on
                        // isBusy.
                        MPosControllerLabelPrinter mPosControllerLabelPrinter = (MPosControllerLabelPrinter) event.getSource();
                        mPosControllerLabelPrinter.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);

                    } else if (event instanceof DirectIOEvent) {
                        // For the label printer, only status and DirectIO events are forwarded;
                        // its data and error events fall through and are dropped.
                        MPosControllerLabelPrinter mPosControllerLabelPrinter = (MPosControllerLabelPrinter) event.getSource();
                        mPosControllerLabelPrinter.getEventCallbacks().fireDirectIOEvent((DirectIOEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerScanner) {
                    // The scanner and each branch from here through the scale forward only data
                    // and status update events; DirectIO and error events from these sources are
                    // dropped.
                    if (event instanceof DataEvent) {
                        // The source object supplies its own callback registry, so only listeners
                        // registered on that controller instance receive the event.
                        MPosControllerScanner mPosControllerScanner = (MPosControllerScanner) event.getSource();
                        mPosControllerScanner.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerScanner mPosControllerScanner = (MPosControllerScanner) event.getSource();
                        mPosControllerScanner.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerBCD) {
                    // Each branch casts the source to the class it was just tested against, so the
                    // cast cannot fail here.
                    if (event instanceof DataEvent) {
                        MPosControllerBCD mPosControllerBCDO = (MPosControllerBCD) event.getSource();
                        mPosControllerBCDO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerBCD mPosControllerBCD = (MPosControllerBCD) event.getSource();
                        mPosControllerBCD.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerMSR) {
                    if (event instanceof DataEvent) {
                        MPosControllerMSR mPosControllerMSRO = (MPosControllerMSR) event.getSource();
                        mPosControllerMSRO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerMSR mPosControllerMSR = (MPosControllerMSR) event.getSource();
                        mPosControllerMSR.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosIcKICC) {
                    if (event instanceof DataEvent) {
                        MPosIcKICC mPosIcKICCO = (MPosIcKICC) event.getSource();
                        mPosIcKICCO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosIcKICC mPosIcKICC = (MPosIcKICC) event.getSource();
                        mPosIcKICC.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosIcKSNET) {
                    if (event instanceof DataEvent) {
                        MPosIcKSNET mPosIcKSNETO = (MPosIcKSNET) event.getSource();
                        mPosIcKSNETO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosIcKSNET mPosIcKSNET = (MPosIcKSNET) event.getSource();
                        mPosIcKSNET.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerDallasKey) {
                    if (event instanceof DataEvent) {
                        MPosControllerDallasKey mPosControllerDallasKeyO = (MPosControllerDallasKey) event.getSource();
                        mPosControllerDallasKeyO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerDallasKey mPosControllerDallasKey = (MPosControllerDallasKey) event.getSource();
                        mPosControllerDallasKey.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerNFC) {
                    if (event instanceof DataEvent) {
                        MPosControllerNFC mPosControllerNFCO = (MPosControllerNFC) event.getSource();
                        mPosControllerNFCO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerNFC mPosControllerNFC = (MPosControllerNFC) event.getSource();
                        mPosControllerNFC.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerRFID) {
                    if (event instanceof DataEvent) {
                        MPosControllerRFID mPosControllerRFIDO = (MPosControllerRFID) event.getSource();
                        mPosControllerRFIDO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerRFID mPosControllerRFID = (MPosControllerRFID) event.getSource();
                        mPosControllerRFID.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerTTYUSB) {
                    if (event instanceof DataEvent) {
                        MPosControllerTTYUSB mPosControllerTTYUSBO = (MPosControllerTTYUSB) event.getSource();
                        mPosControllerTTYUSBO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerTTYUSB mPosControllerTTYUSB = (MPosControllerTTYUSB) event.getSource();
                        mPosControllerTTYUSB.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerHID) {
                    if (event instanceof DataEvent) {
                        MPosControllerHID mPosControllerHIDO = (MPosControllerHID) event.getSource();
                        mPosControllerHIDO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerHID mPosControllerHID = (MPosControllerHID) event.getSource();
                        mPosControllerHID.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerScale) {
                    if (event instanceof DataEvent) {
                        MPosControllerScale mPosControllerScaleO = (MPosControllerScale) event.getSource();
                        mPosControllerScaleO.getEventCallbacks().fireDataEvent((DataEvent) event);
                    } else if (event instanceof StatusUpdateEvent) {
                        MPosControllerScale mPosControllerScale = (MPosControllerScale) event.getSource();
                        mPosControllerScale.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if (event.getSource() instanceof MPosControllerConfig) {
                    // Config sources forward only status updates; their data, DirectIO and error
                    // events are dropped.
                    if (event instanceof StatusUpdateEvent) {
                        MPosControllerConfig mPosControllerConfig = (MPosControllerConfig) event.getSource();
                        mPosControllerConfig.getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                }
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }
}
