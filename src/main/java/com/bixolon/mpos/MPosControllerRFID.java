/*
 * Drives one reader device that shares a hub connection with other devices, and turns its
 * connection changes and incoming data into events for registered listeners. openService first
 * opens the base service with a private Handler. It then takes a free device ID from the
 * connectivity manager and posts a connected message to that Handler. When the Handler handles
 * that message, it starts an InputRunnable and an EventRunnable on a static pool, marks the
 * controller connected, queues status 2001 and sets read mode 1. Status and data events go onto
 * the static eventQueue, which is given to the EventRunnable, and the inner callbacks class passes
 * each event to its listener Vector under that Vector's lock. closeService undoes the device-slot
 * bookkeeping and must run before the controller can open again, because openService returns 1
 * while isConnected is still set.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.DirectIOListener;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.ErrorListener;
import com.bixolon.mpos.event.EventCallbacks;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.event.OutputCompleteListener;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.utility.MPosProcess;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerRFID extends MPosControllerDevices {
	/**
	 * Result of the last openService call: 0 on success, 1 when already connected, otherwise the
	 * base service's code or the failure code set below.
	 */
	public long nRet = 0;
	/**
	 * Zero means no device is assigned; openService fills it from the physically connected list
	 * and closeService resets it to 0.
	 */
	public int mDevID = 0;
	/**
	 * Set true only by the Handler when a connect message arrives, so it lags openService; cleared
	 * by the Handler on STATE_NONE and by closeService.
	 */
	public boolean isConnected = false;

	private static final String TAG = "MPosControllerRFID";
	/**
	 * Private and never assigned after its declaration, so it is always 0: closeService passes 0
	 * to the base class and shutdownThreadPool waits in 100 ms slices.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	// multi thread-----------------------------------------
	private static ThreadPoolExecutor threadPoolExecutor;
	protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Static, so every instance's Handler puts its events into this one queue, and
     * shutdownThreadPool empties it for all of them.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    /**
     * inputQueue and printQueue are both handed to each InputRunnable that executeRunnbles
     * submits.
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    /**
     * Backing queue of the shared executor; because it is unbounded, the pool stays at its core
     * size of four threads.
     */
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();


    /**
     * The Handler(Callback) constructor binds to the Looper of the thread that builds this
     * controller, so construction needs a thread with a Looper, and every message below runs on
     * that thread.
     */
    private final Handler mRFIDHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mRFIDHandler.handleMessage(" + msg + ")");

		    switch (msg.what) {
		    case MPosProcess.MESSAGE_STATE_CHANGE: // connection state; arg1 1000 = connection lost, 1002 = connected
		        // The isConnected check lets only the first STATE_NONE after a connect queue
		        // status 2000, so a later STATE_NONE adds no second event.
		        if(msg.arg1 == MPosProcess.STATE_NONE) {
		            if(isConnected == true) {
		            	isConnected = false;
		            	try { eventQueue.put(new StatusUpdateEvent(MPosControllerRFID.this, 2000)); }
		            	catch (InterruptedException e) { e.printStackTrace(); }
		            }
		        }
		        if(msg.arg1 == MPosProcess.STATE_CONNECTED) {
		            // The connect message is handled later than it is posted, so closeService may
		            // already have set mDevID to 0; the service is then closed again and
		            // STATE_NONE is posted, which adds no event because isConnected is already
		            // false.
		            if( mDevID == 0) {
		            	MPosControllerRFID.this.closeService(0);
		            	mRFIDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
		            }
		            else {
		            	// Each connect message handled here submits a new pair of runnables to the
		            	// shared pool before the status event is queued.
		            	executeRunnbles();
		                isConnected = true;
		            	try { eventQueue.put(new StatusUpdateEvent(MPosControllerRFID.this, 2001)); }
		            	catch (InterruptedException e) { e.printStackTrace(); }
						// Read mode 1 is selected for this device once it is connected;
						// closeService later sends mode 2 for the same device.
						setReadMode(1);
		            }
		        }
		        break;
		    case MPosProcess.MESSAGE_READ: // data read from the device
	            // The sender must put a byte[] in obj; any other type fails this cast with a
	            // ClassCastException.
	            byte[] readBuf = (byte[]) msg.obj;
				try { eventQueue.put(new DataEvent(MPosControllerRFID.this, readBuf)); }
				catch (InterruptedException e) { e.printStackTrace(); }
		        break;
		    }
			// Returning false lets the Handler run its own handleMessage after this callback.
			return false;
		}	    
	});

	
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();


    public long selectInterface(int interface_type, String address) {
    	return super.selectInterface(interface_type, address);
    }

	public int getCurrentDeviceID( ) {
		return mDevID;
	}
    
    /**
     * Chooses the device itself by scanning hub slots; success only means the connect message was
     * posted, and isOpen becomes true once the Handler has handled it.
     */
    public long openService(Context activity) {
		nRet = 0;
        // An open controller gets 1 back and none of its state is changed.
        if( isConnected == true ) nRet = 1;
        else { 
		    nRet = super.openService(activity, mRFIDHandler);
		    // A failure from the base service is returned at once, before any device is searched
		    // for or reserved.
		    if(nRet!=0) return nRet;
			mServiceManager.setReaderQueue(readQueue);
			int connected_listCnt = mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList();
			// When no device is physically connected, a search runs; an empty or null search
			// result closes the service and returns 1005.
			if(connected_listCnt == 0) {
			    int[] devIDs = MPosControllerConfig.searchDevices();
		    	if(devIDs != null && devIDs.length > 0) {
				    ByteBuffer buf = ByteBuffer.allocate(devIDs.length);
				    for(int i=0;i<devIDs.length;i++) {
						buf.put( (byte)devIDs[i] );
				    }
				    buf.array();
		    	}else {
		    		nRet = 1005;
		    		closeService(0);
		    		return nRet;
		    	}
			}
            // With no connectivity manager, nRet stays 0 and no device is chosen.
            if(mConnectivityManager != null) { 
            	if(mInterfaceType != 0) {
            		// take the first physically connected device in slots 60..69 that is not yet in use
            		for(int i=60;i<70;i++) {
	        			if(mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
		        			if(mConnectivityManager.getConnectedList()[i] == 0) {
		        				mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
		        				break;
		        			}
	        			}
	        		}//for
	        		if(mDevID != 0){
	        			// Only a 0 from checkInvalidHandler posts the connect message; any other
	        			// value, or an empty scan, closes the service and returns 1006.
	        			if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mRFIDHandler) == 0) {
	        				mRFIDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
        			    }
	        			else {
							nRet = 1006;
	        				closeService(0);
	        			}
	        		}
	        		else {
						nRet = 1006;
	        			closeService(0);
	        		}
	        	}	//if() 
            	else nRet = 1001;
            } //if(null)
        }
    	
    	return nRet;	
    }

    /**
     * Same flow as the scanning overload, but DEVICE_ID is used directly as the slot index in both
     * the physical list and the in-use list, with no 60 to 69 range check.
     */
    public long openService(int DEVICE_ID, Context activity) {
    	nRet = 0;
    	if( isConnected == true ) nRet = 1;
        else { 
		    nRet = super.openService(activity, mRFIDHandler);
		    if(nRet!=0) return nRet;
			mServiceManager.setReaderQueue(readQueue);
			int connected_listCnt = mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList();

			if(connected_listCnt == 0) {
			    int[] devIDs = MPosControllerConfig.searchDevices();
		    	if(devIDs != null && devIDs.length > 0) {
				    ByteBuffer buf = ByteBuffer.allocate(devIDs.length);
				    for(int i=0;i<devIDs.length;i++) {
						buf.put( (byte)devIDs[i] );
				    }
				    buf.array();
		    	}else {
		    		nRet = 1005;
		    		closeService(0);
		    		return nRet;
		    	}
			}

            if(mConnectivityManager != null) { 
            	if(mInterfaceType != 0) {
		        	if(mInterfaceType == 0) {
		        		nRet = 1001;
		        	}
		        	else if(mInterfaceType == 0) {
		        		nRet = 1001;
		        	}
		        	else {
		        		// The device is taken only when the slot has a physical device and is not
		        		// already in use; if either test fails and mDevID is 0, the call returns
		        		// 1006.
		        		if(mConnectivityManager.getPhysicallyconnectedList(DEVICE_ID) != 0) {
		        			if(mConnectivityManager.getConnectedList()[DEVICE_ID] == 0) {
		        				mDevID = mConnectivityManager.getPhysicallyconnectedList(DEVICE_ID);
		        			}
		        		}
		        		if(mDevID != 0){
		        			if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mRFIDHandler) == 0) {
		        				mRFIDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
	        			    }
		        			else {
								nRet = 1006;
		        				closeService(0);
		        			}
		        		}
		        		else {
							nRet = 1006;
		        			closeService(0);
		        		}
		        	}	//if() 
            	}	else nRet = 1001;
            } //if(null)
        }
    	return nRet;	
    }

	/**
	 * Always returns 0 whatever the base class does, and leaves this class's own timeout field
	 * unchanged.
	 */
	public long setTimeout(int _timeout) {
		super.setTimeout(_timeout);
		return 0;
	}

    /**
     * Always returns 0; clears the device slot, the interface, the address, the handler and the
     * device ID so a later openService can take the slot again.
     */
    public long closeService(int _timeout) {
		// Runs first because setReadMode selects mDevID as the current device, and mDevID is still
		// set here. After a failed open (mDevID 0) the hub's slot 0 is left alone.
		if (mDevID != 0) setReadMode(2);
        isConnected = false;
    	if(mConnectivityManager != null) {
    		// Marks this device's slot as free in the in-use list before the count below is read.
    		mConnectivityManager.setConnectedList(0, mDevID);
    		// The physical link is shared, so it is dropped only when no other device is still
    		// marked in use.
    		if( mConnectivityManager.getConnectedListCnt() == 0 ) mConnectivityManager.disconnect(mRFIDHandler);
    		if (mDevID != 0) {
    			mConnectivityHandler.setInterface(0, mDevID);
    			mConnectivityHandler.setInterfaceAddress(null, mDevID);
    			mConnectivityHandler.setHandler(null, mDevID);
    			mConnectivityManager.setDeviceID(0, mDevID);
    		}
    		mDevID = 0;
    	}
    	super.closeService(timeout);
    	return 0;
    }
  
    /**
     * Reflects the connection the Handler confirmed, not whether openService returned 0.
     */
    public boolean isOpen() {
    	return isConnected;
    }
	
	public long getDeviceId() {
		// Converting through a String gives the same value as widening the int, e.g. mDevID 62
		// gives 62L.
		return Long.parseLong( Integer.toString(mDevID));
	}

	public long getResult() {
		return 0;
	}

	/**
	 * Selects this device as current first so the base service sends the bytes to it; returns 1006
	 * while not connected.
	 */
	public long directIO(byte[] output) {
        if( isConnected == true )
    	{
        	setCurrentDeviceID(mDevID);
        	return super.directIO(output);		
    	}
        else {
        	return 1006;
        }
    }

	/**
	 * Called by the Handler on connect and by closeService, so the device selected is whatever
	 * mDevID holds at that moment.
	 */
	public long setReadMode(int _readMode) {
		setCurrentDeviceID(mDevID);
		return super.setReadMode(_readMode);
	}

	public long getTransaction() {
		return super.getTransaction();
	}
	
	public long setTransaction(int _transaction) {
		return super.setTransaction(_transaction);
	}

	public long selectForceConvertHIDInputDeviceTo(int _option) {
		return 0;
	}

    /**
     * Creates the callbacks once, on the first connect, then submits one input worker and one
     * event worker to the shared pool.
     */
    public void executeRunnbles() {
    	if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}
    	
    	getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
    	getThreadPoolExecutor().execute(new EventRunnable(eventQueue)); 	
    }

    /**
     * The executor is static, so all instances share one pool of four threads with zero
     * keep-alive, created on first use.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {    	
    	if (MPosControllerRFID.threadPoolExecutor == null) {
    		if (this instanceof MPosControllerRFID) {
    			MPosControllerRFID.threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
    		}
    	}
    	return MPosControllerRFID.threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts the workers, then the loop waits in 100 ms slices until they end; an
     * interrupt stops the wait early. The pool is set to null either way, so the next
     * getThreadPoolExecutor call builds a new one.
     */
    protected void shutdownThreadPool () {
        if (MPosControllerRFID.threadPoolExecutor != null) {
            MPosControllerRFID.threadPoolExecutor.shutdownNow();
            try {
                while (
                    !MPosControllerRFID.threadPoolExecutor.awaitTermination(
                        ((timeout > 0) ? timeout : 100), TimeUnit.MILLISECONDS)){
                    // The executor has been shutdown, just wait for it to finish.
                }
            }
            catch (InterruptedException e) {
                // Carry on
            }
            finally {
            	MPosControllerRFID.threadPoolExecutor = null;
            }
        }
        // Only the event and work queues are cleared here; inputQueue and printQueue keep their
        // contents.
        MPosControllerRFID.eventQueue.clear();
        MPosControllerRFID.workQueue.clear();
    }
    
    /**
     * Null until executeRunnbles runs on the first connect.
     */
    private EventCallbacks eventCallbacks;

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerRFIDCallbacks();
	}

	/**
	 * Each fire method holds its Vector's lock for the whole dispatch, so an add or remove on
	 * another thread waits until every listener has returned; listeners are called in the order
	 * they were added.
	 */
	protected class MPosControllerRFIDCallbacks implements EventCallbacks {
		public MPosControllerDevices getEventSource() {
			return MPosControllerRFID.this;
		}

		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					DataListener l = (DataListener) dataListeners.elementAt(i);

					l.dataOccurred(e);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener l = (DirectIOListener) directIOListeners.elementAt(i);

					l.directIOOccurred(e);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener l = (ErrorListener) errorListeners.elementAt(i);

					l.errorOccurred(e);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener l = (OutputCompleteListener) outputCompleteListeners.elementAt(i);

					l.outputCompleteOccurred(e);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener l = (StatusUpdateListener) statusUpdateListeners.elementAt(i);

					l.statusUpdateOccurred(e);
				}
			}
		}
	}
	
    /**
     * <P>Adds the specified data listener to receive data events from
     * this component.</P>
     *
     * @param dataListener The data listener.
     */
    public void addDataListener(DataListener dataListener) {
		// No duplicate check: a listener added twice is called twice for each event.
		synchronized(dataListeners) {
	    	dataListeners.addElement(dataListener);
		}
    }

    /**
     * <p>Removes the specified data listener so that it no longer receives
     * data events from this component. This method performs no function,
     * nor does it throw an exception, if the listener specified by the argument
     * was not previously added to this component.</P>
     *
     * @param dataListener The data listener.
     */
    public void removeDataListener(DataListener dataListener) {
		synchronized(dataListeners) {
	    	// removeElement drops only the first match, so a listener added twice needs two
	    	// removals.
	    	dataListeners.removeElement(dataListener);
		}
    }

    /**
     * <P>Adds the specified direct I/O listener to receive direct I/O events from
     * this component.</P>
     *
     * @param directIOListener The direct I/O listener.
     */
    public void addDirectIOListener(DirectIOListener directIOListener) {
		synchronized(directIOListeners) {
	    	directIOListeners.addElement(directIOListener);
		}
    }

    /**
     * <p>Removes the specified direct I/O listener so that it no longer receives
     * direct I/O events from this component. This method performs no function,
     * nor does it throw an exception, if the listener specified by the argument
     * was not previously added to this component.</P>
     *
     * @param directIOListener The direct I/O listener.
     */
    public void removeDirectIOListener(DirectIOListener directIOListener) {
		synchronized(directIOListeners) {
	    	directIOListeners.removeElement(directIOListener);
		}
    }

    /**
     * <P>Adds the specified status update listener to receive status update
     * events from this component.</P>
     *
     * @param statusUpdateListener The status update listener.
     */
    public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized(statusUpdateListeners) {
	    	statusUpdateListeners.addElement(statusUpdateListener);
		}
    }

    /**
     * <p>Removes the specified status update listener so that it no longer
     * receives status update events from this component. This method
     * performs no function, nor does it throw an exception, if the listener
     * specified by the argument was not previously added to this component.</P>
     *
     * @param statusUpdateListener The status update listener.
     */
    public void removeStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized(statusUpdateListeners) {
	    	statusUpdateListeners.removeElement(statusUpdateListener);
		}
    }
}
