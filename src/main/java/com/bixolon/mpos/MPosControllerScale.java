/*
 * Drives a scale over the shared controller connection. openService picks a device slot, has the
 * connectivity handler bind mScaleHandler to it, and posts a STATE_CONNECTED message to that
 * handler. mScaleHandler turns connection changes and incoming bytes into StatusUpdateEvent and
 * DataEvent objects on the static eventQueue. On connect it starts an InputRunnable and an
 * EventRunnable on a shared pool of four threads. MPosControllerScaleCallbacks delivers each event
 * to the registered listeners while holding the lock of their vector.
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

public class MPosControllerScale extends MPosControllerDevices {	
	private static final String TAG = "MPosControllerScale";
	/**
	 * Result of the last openService call: 0 on success, 1 when already connected, the superclass
	 * open result when that is nonzero, or 1001, 1005 or 1006 from the checks below.
	 */
	public long nRet = 0;
	/**
	 * Value read from the connectivity manager's physically-connected list for the claimed slot. 0
	 * means no device is held, and closeService resets it to 0.
	 */
	public int mDevID = 0;
	/**
	 * Set true only by the STATE_CONNECTED branch of mScaleHandler, so it becomes true one message
	 * after openService returns. closeService and the STATE_NONE branch clear it.
	 */
	public boolean isConnected = false;
	/**
	 * Passed to the superclass closeService and used as the wait per round in shutdownThreadPool;
	 * when it is 0 that wait falls back to 100 ms.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;
	
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
    /**
     * Built without an explicit Looper, so messages run on the thread that constructed this
     * controller, which must have a Looper. That thread handles every state change and read in
     * turn.
     */
    private final Handler mScaleHandler = new Handler (new Handler.Callback () {
        @Override
        public boolean handleMessage (Message msg) {
            Log.d (TAG, "mScaleHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                // Connection state change
                case MPosProcess.MESSAGE_STATE_CHANGE: {
                     // A drop is reported only once. Status 2000 is queued only if the controller
                     // was connected, and isConnected is cleared first, so a repeated STATE_NONE
                     // queues nothing.
                     if (msg.arg1 == MPosProcess.STATE_NONE) {
                    	 if (isConnected) {
	                    	 isConnected = false;
	                         try {
	                     		eventQueue.put(new StatusUpdateEvent(MPosControllerScale.this, 2000));
	                     	} catch (InterruptedException e) {
	                     		e.printStackTrace();
	                     	}
                    	 }
                     }
                     
                     if (msg.arg1 == MPosProcess.STATE_CONNECTED) {
                    	 // A connect with no device slot is undone at once. The service is closed
                    	 // and STATE_NONE is posted, which then queues nothing because
                    	 // closeService already cleared isConnected.
                    	 if (mDevID == 0) {
 		                	closeService(0);
 		                	mScaleHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
 	                	} else {
 	                		 // The worker tasks are submitted before isConnected flips and before
 	                		 // status 2001 is put on the queue they read.
 	                		 executeRunnbles();
 	                		
 	                		isConnected = true;
	                		try {
	                			eventQueue.put(new StatusUpdateEvent(MPosControllerScale.this, 2001));
	                		} catch (InterruptedException e) {
	                			e.printStackTrace();
	                		}
 	                	} 
                     }  
                }
      
                break;
                	
                // Data read from the device
                case MPosProcess.MESSAGE_READ: {
                	// The cast assumes MESSAGE_READ messages carry a byte[]; any other object
                	// throws ClassCastException on the handler thread.
                	byte[] dataMsg = (byte[]) msg.obj;
                    try {
                		eventQueue.put(new DataEvent(MPosControllerScale.this, dataMsg));
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                    break;
                }
            }
            // Returning false lets Handler also call its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });
    
    @Override
    public long selectInterface (int infc, String addr) {
        return super.selectInterface (infc, addr);
    }
    
	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}
	
    /**
     * Opens the link and claims the first free scale slot. A return of 0 means only that
     * STATE_CONNECTED was posted; isConnected is set later, when the handler runs that message.
     */
    public long openService (Context context) {
    	nRet = 0;
    	// A second open while connected returns 1 and leaves the current slot as it is.
    	if (isConnected) {
    		nRet = 1;
    	} else {
    		nRet = super.openService (context, mScaleHandler);
	    	if (nRet != 0) {
	    		return nRet;
	    	} else {
	    		
	    		mServiceManager.setReaderQueue(readQueue);
	    		
	    		// When the manager knows of no physically connected device, a device search
	    		// decides whether to go on. A null or empty result closes the service and returns
	    		// 1005. The bytes built from a non-empty result are not used further.
	    		if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
		    		int[] activeDevIDs = MPosControllerConfig.searchDevices();
		 	        if ( activeDevIDs != null && activeDevIDs.length> 0) {
		 	            ByteBuffer buffer = ByteBuffer.allocate( activeDevIDs.length );
		 	            for (int index=0; index < activeDevIDs.length; index++) {
		 	                byte devID = (byte)activeDevIDs[index];
		 	                buffer.put( devID );
		 	            }
		 	            @SuppressWarnings("unused")
						byte[] devIDs = buffer.array();
		 	        } else {
		 	        	nRet = 1005;
						closeService (0);
						return nRet;
		 	        }
	    		}
	    		
	    		if (mConnectivityManager != null) {
	                if (mInterfaceType != 0) {
	                    // Take the first device that is physically connected but not yet in use
	                    for (int i=130; i < 140; i++) {
	                        if (mConnectivityManager.getPhysicallyconnectedList (i) != 0)  {
	                            if (mConnectivityManager.getConnectedList() [i] == 0) {
	                            	mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
	                                break;
	                            }
	                        }
	                    }
	                    
	                    if (mDevID != 0) {
	                    	// A nonzero result means the slot could not be bound to mScaleHandler,
	                    	// so the open is rolled back with closeService and returns 1006.
	                    	long result = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScaleHandler);
	                    	if (result == 0) {
	                			mScaleHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
	                    	} else {
		                 		nRet = 1006;
		             			closeService (0);
	                    	}
	                    } else {
	                    	nRet = 1006;
	             			closeService (0);
	                    }
	                } else {
	                	// With no interface selected the open returns 1001 without calling
	                	// closeService, unlike the 1005 and 1006 paths.
	                	nRet = 1001;
	                }
        		}
	    	}
    	}   	
    	return nRet;
    }
    
    /**
     * Same sequence as openService(Context), but it tries only slot index devid instead of
     * scanning 130 to 139. devid must be a valid index into getConnectedList().
     */
    public long openService (int devid, Context context) {
    	nRet = 0;
    		if (isConnected) {
        		nRet = 1;
        	} else {
        		nRet = super.openService (context, mScaleHandler);
    	    	if (nRet != 0) {
    	    		return nRet;
    	    	} else {
    	    		mServiceManager.setReaderQueue(readQueue);
    	    		
    	    		if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
	    	    		int[] activeDevIDs = MPosControllerConfig.searchDevices();
	    	    		if ( activeDevIDs != null && activeDevIDs.length > 0) {
	    	    			ByteBuffer buffer = ByteBuffer.allocate( activeDevIDs.length );
	    	    			for (int index=0; index < activeDevIDs.length; index++) {
	    	    				byte devID = (byte)activeDevIDs[index];
	    	    				buffer.put( devID );
	    	    			}
	    	    			@SuppressWarnings("unused")
							byte[] devIDs = buffer.array();
	    	    		} else {
	    	    			nRet = 1005;
							closeService (0);
							return nRet;
	    	    		}
    	    		}
    	    		
    	    		if (mConnectivityManager != null) {
	                    if (mInterfaceType == 0) {
	                        nRet = 1001;
	                    } else {
	                        // If the requested slot is empty or already in use, mDevID keeps
	                        // whatever it held before, and if that is 0 the open fails with 1006.
	                        if (mConnectivityManager.getPhysicallyconnectedList (devid) != 0 ) {
	                            if (mConnectivityManager.getConnectedList() [devid] == 0)  {
	                            	mDevID = mConnectivityManager.getPhysicallyconnectedList(devid);
	                            }
	                        }
	                        
	                        if (mDevID != 0) {
	                        	long result = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScaleHandler);
		                    	if (result == 0) {
		                			mScaleHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
		                    	} else {
		                    		nRet = 1006;
		             				closeService (0);
		                    	}
	                        } else {
	                        	nRet = 1006;
	             				closeService (0);
	                        }    
	                    }
                	}
    	    	}    		
        	}
    	return nRet;
    }
  
    @Override
    public long setTimeout (int milliseconds) {
    	// Delegates to the superclass and always returns 0, whatever the superclass reports.
    	super.setTimeout (milliseconds);
        return 0;
    }

    @Override
    public long closeService (int milliseconds) {
    	// Cleared first so that a later STATE_NONE message reaching mScaleHandler queues no status
    	// event.
    	isConnected = false;
    	// Order matters here. This device's slot is freed first, and the shared transport is
    	// disconnected only once no slot remains in use, so other controllers on the same manager
    	// keep their link. After a failed open (mDevID 0) the hub's slot 0 is left alone.
        if (mConnectivityManager != null) 
        {
        	mConnectivityManager.setConnectedList(0,mDevID);
        	if(mConnectivityManager.getConnectedListCnt()==0) {
        		mConnectivityManager.disconnect(mScaleHandler);	
             }
            if (mDevID != 0) {
                mConnectivityHandler.setInterface( 0, mDevID);
                mConnectivityHandler.setInterfaceAddress( null, mDevID);
                mConnectivityHandler.setHandler (null, mDevID);
                mConnectivityManager.setDeviceID(0, mDevID);
            }
            mDevID = 0;
        }

        // Returns 0 regardless of what the superclass teardown reports.
        super.closeService(timeout);
        return 0;
    }
    
    @Override
    public boolean isOpen() {
    	return isConnected;
    }
    
    public long getDeviceId() {
    	return mDevID;
    }
    
    @Override
	public long directIO(byte[] data) {
		long result = 0;
		if (isConnected) {
			// The current device id is set to mDevID before delegating, so the superclass call
			// works on this scale's slot. When not connected the call returns 1006 without
			// sending.
			setCurrentDeviceID (mDevID);
			result = super.directIO(data);
		} else {
			result = 1006;
		}
		return result;
	}
    
    @Override
    public long setReadMode(int readMode) {
    	// Unlike directIO, this does not check isConnected, and it targets mDevID even when that
    	// is 0.
    	setCurrentDeviceID (mDevID);
    	return super.setReadMode(readMode);
    }
    
    @Override
    public long getResult() {
    	// Reports 0 without consulting the superclass or the device.
    	return 0;
    }
    
    @Override
    public long getTransaction() {
    	return super.getTransaction();
    }
    
    @Override
    public long setTransaction(int transactionType) {
    	return super.setTransaction(transactionType);
    }
    
    @Override
	public long selectForceConvertHIDInputDeviceTo(int mode) {
		// Accepts any mode and reports 0 without acting on it.
		return 0;
	}
    
    /**
     * Runs on each STATE_CONNECTED with a nonzero slot, so every connect submits another
     * InputRunnable and EventRunnable to the shared pool. The callbacks object is created only
     * once per controller.
     */
    public void executeRunnbles () {
    	if (eventCallbacks == null) {
    		eventCallbacks = createEventCallbacks();
    	}
    	getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
    	getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }
    
    /**
     * These queues are static, so every scale controller in the process shares one event queue and
     * one set of worker queues, and events from separate instances mix here.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = 
		new LinkedBlockingQueue<Integer>();
	protected static final int MAXIMUN_POOL_SIZE = 4;
	private static ThreadPoolExecutor threadPoolExecutor = null;

	/**
	 * Lazily builds one pool whose core and maximum size are both MAXIMUN_POOL_SIZE, over the
	 * unbounded static workQueue. Once four threads are busy, further tasks wait in that queue.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if(threadPoolExecutor == null) {
			if(this instanceof MPosControllerScale) {
				threadPoolExecutor = 
					new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, 
						TimeUnit.MILLISECONDS, workQueue);
			}
		}
		return threadPoolExecutor;
	}

	/**
	 * Interrupts running tasks, then waits in rounds of timeout milliseconds (100 when timeout is
	 * 0) until the pool ends; an interrupt ends the wait early. The field is nulled either way, so
	 * the next getThreadPoolExecutor builds a fresh pool. Pending events and queued tasks are
	 * dropped, while inputQueue, printQueue and outputIDQueue keep their contents.
	 */
	protected void shutdownThreadPool() {
		if(threadPoolExecutor != null) {
			threadPoolExecutor.shutdownNow();
			try {
				while(true) {
					if(threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, 
						TimeUnit.MILLISECONDS)) {
						break;
					}
				}
			} catch(InterruptedException ignored) {
			} finally {
				threadPoolExecutor = null;
			}
		}
		eventQueue.clear();
		workQueue.clear();
	}
	
	private EventCallbacks eventCallbacks;
	
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerScaleCallbacks();
	}
	
	/**
	 * Each fire method holds the listener vector's lock for the whole dispatch. Add and remove
	 * calls from other threads wait until every listener has returned, and a listener that throws
	 * stops delivery to the listeners after it.
	 */
	protected class MPosControllerScaleCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerScale.this;
		}

		public void fireDataEvent(DataEvent e) {
			synchronized(dataListeners) {
				for(int i = 0; i < dataListeners.size(); i++) {
					((DataListener)dataListeners.elementAt(i)).dataOccurred(e);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized(directIOListeners) {
				for(int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener)directIOListeners.elementAt(i)).directIOOccurred(e);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent e) {
			synchronized(errorListeners) {
				for(int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener)errorListeners.elementAt(i)).errorOccurred(e);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized(outputCompleteListeners) {
				for(int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener)outputCompleteListeners.elementAt(i)).
					outputCompleteOccurred(e);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized(statusUpdateListeners) {
				for(int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener)statusUpdateListeners.elementAt(i)).
						statusUpdateOccurred(e);
				}
			}
		}

	}
	
    /**
     * Raw Vectors guarded by their own monitor. Add and remove lock the same object that the fire
     * methods lock.
     */
    protected Vector dataListeners = new Vector();
    
	public void addDataListener(DataListener listener) {
		synchronized(dataListeners) {
			dataListeners.addElement(listener);
		}
	}

	public void removeDataListener(DataListener listener) {
		synchronized(dataListeners) {
			dataListeners.removeElement(listener);
		}
	}
		
    protected Vector directIOListeners = new Vector();
    
	public void addDirectIOListener(DirectIOListener listener) {
		synchronized(directIOListeners) {
			directIOListeners.addElement(listener);
		}
	}

	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized(directIOListeners) {
			directIOListeners.removeElement(listener);
		}
	}
	
    protected Vector statusUpdateListeners = new Vector();
    
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.addElement(listener);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.removeElement(listener);
		}
	}
	
    /**
     * Read by fireErrorEvent and fireOutputCompleteEvent under their own lock, like the other
     * listener vectors.
     */
    protected Vector errorListeners = new Vector();
    
	protected Vector outputCompleteListeners = new Vector();

}
