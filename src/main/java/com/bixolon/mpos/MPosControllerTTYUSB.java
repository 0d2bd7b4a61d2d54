/*
 * Opens one device over a TTY/USB link through the inherited service and connectivity managers,
 * then turns link messages into queued events. openService starts the base service with
 * mTTYUSBHandler, makes sure a physically connected device exists, claims a free device ID, checks
 * its handler slot and posts a connected message. When that message reaches the handler, it starts
 * the input and event runnables on a static thread pool, sets isConnected and queues status 2001;
 * a disconnect queues 2000, and received bytes become data events. closeService releases the
 * claimed slot and closes the base service. Listeners are kept in Vectors and called through the
 * inner callbacks class; the pool and queues are static, so all instances share them.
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

public class MPosControllerTTYUSB extends MPosControllerDevices {

	private static final String TAG = "MPosControllerTTYUSB";

	/**
	 * Result of the last openService: 0 success, 1 already connected, 1005 nothing found by the
	 * device search, 1006 no usable device or a failed handler check, 1001 interface type 0, or
	 * any nonzero code from the base openService.
	 */
	public long nRet = 0L;

	/**
	 * 0 means no device is claimed; openService sets it, closeService resets it, and the connected
	 * branch of the handler closes the service if it is still 0.
	 */
	public int mDevID = 0;

	/**
	 * Set true only in the handler's connected branch, after the runnables are started; cleared by
	 * closeService and by a STATE_NONE message.
	 */
	public boolean isConnected = false;

	/**
	 * Stays 0 unless assigned here; setTimeout forwards to the base class without touching it, so
	 * closeService passes 0 and shutdownThreadPool waits in 100 ms steps.
	 */
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	// what 1: status change (arg1 1000 = disconnected, 1002 = connect request), what 2: received data
	private final Handler mTTYUSBHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mTTYUSBHandler.handleMessage(" + msg + ")");

			if (msg.what == MPosProcess.MESSAGE_STATE_CHANGE)
			{
				// The isConnected check makes a repeated STATE_NONE queue status 2000 only once
				// per connection.
				if (msg.arg1 == MPosProcess.STATE_NONE && isConnected)
				{
					isConnected = false;

					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerTTYUSB.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (msg.arg1 == MPosProcess.STATE_CONNECTED)
				{
					// A connect message with no claimed device closes the service and posts
					// STATE_NONE; closeService has already cleared isConnected, so that follow-up
					// message queues no 2000 event.
					if (mDevID == 0)
					{
						closeService(0);
						MPosControllerTTYUSB.this.mTTYUSBHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
					}
					else
					{
						// Each handled connect message submits two more tasks; the pool has four
						// threads, so tasks beyond that wait in workQueue instead of being
						// rejected.
						executeRunnbles();
						isConnected = true;

						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerTTYUSB.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else if (msg.what == MPosProcess.MESSAGE_READ)
			{
				// The payload must be a byte array; any other object here throws
				// ClassCastException from the cast.
				byte[] data = (byte[]) msg.obj;

				try {
					eventQueue.put(new DataEvent(MPosControllerTTYUSB.this, data));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	@Override
	public long selectInterface(int interfaceType, String address) {
		return super.selectInterface(interfaceType, address);

	}

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * Opens the service and claims the first free device in slots 120 to 129. A 0 result only
	 * means the connect message was posted; isOpen stays false until the handler runs that message
	 * on its looper.
	 */
	public long openService(Context context) {
        nRet = 0L;
		
        if (isConnected)
        {
            nRet = 1;
        }
        else
        {
            nRet = super.openService(context, mTTYUSBHandler);

            if (nRet != 0)
            {
                return nRet;
            }
            

            mServiceManager.setReaderQueue(readQueue);
            
            // A device search runs only when the manager counts no physically connected devices; a
            // null or empty result closes the service and returns 1005, and otherwise the open
            // goes on.
            if ((mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0))
            {
                int[] devIDs = MPosControllerConfig.searchDevices();

                if ((devIDs == null) || (devIDs.length <= 0))
                {
                    nRet = 1005L;
                    closeService(0);
                    return nRet;
                }
                else
                {
                    ByteBuffer bBuffer = ByteBuffer.allocate(devIDs.length);
                    for (int i = 0; i < devIDs.length; i++)
                    {
                        bBuffer.put((byte)devIDs[i]);
                    }
                    bBuffer.array();
                }
                
            }

            if (mConnectivityManager != null)
            {

                // Example: if slot 120 is empty and slot 121 holds a device whose connected-list
                // entry is 0, mDevID takes that device's ID and the scan stops.
                if (mInterfaceType != 0)
                {
                    // search available, connectable devices
                    for (int i = 120; i < 130; i++)
                    {
                        if ((mConnectivityManager.getPhysicallyconnectedList(i) != 0)
                                && (mConnectivityManager.getConnectedList()[i] == 0))
                        {
                            mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                            break;
                        }
                    }

                    if (mDevID != 0)
                    {
                        // A nonzero result from the handler check releases everything through
                        // closeService and returns 1006.
                        long retValue = mConnectivityHandler.checkInvalidHandler(mDevID,  mInterfaceType, mAddress, mTTYUSBHandler);

                        if (retValue == 0)
                        {
                            mTTYUSBHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
                        }
                        else
                        {
                            nRet = 1006L;
                            closeService(0);
                        }
                    }
                    else
                    {
                        nRet = 1006L;
                        closeService(0);
                    }
                }
                else
                {
                    // Interface type 0 gives 1001 without calling closeService, so the base
                    // service opened above stays open.
                    nRet = 1001L;
                }
            }		
        }

        return nRet;
	}
	
	
	/**
	 * Same flow as openService(Context), but only the caller's slot is tried. If that slot is
	 * empty or already connected, mDevID stays 0 (after an earlier close) and the result is 1006.
	 */
	public long openService(int deviceIndex, Context context) {
		nRet = 0L;
		
		if (isConnected)
        {
            nRet = 1;
        }
        else
        {
            nRet = super.openService(context, mTTYUSBHandler);

            if (nRet != 0)
            {
                return nRet;
            }

            mServiceManager.setReaderQueue(readQueue);
            
            if ((mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0))
            {
                int[] devIDs = MPosControllerConfig.searchDevices();

                if ((devIDs == null) || (devIDs.length <= 0))
                {
                    nRet = 1005L;
                    closeService(0);
                    return nRet;
                }
                else
                {
                    ByteBuffer bBuffer = ByteBuffer.allocate(devIDs.length);
                    for (int i = 0; i < devIDs.length; i++)
                    {
                        bBuffer.put((byte)devIDs[i]);
                    }
                    bBuffer.array();
                }
            }

            if (mConnectivityManager != null)
            {
                if (mInterfaceType == 0)
                {
                    nRet = 1001L;
                }
                else
                {
                    if ((mConnectivityManager.getPhysicallyconnectedList(deviceIndex) != 0)
                            && (mConnectivityManager.getConnectedList()[deviceIndex] == 0))
                    {
                        mDevID = mConnectivityManager.getPhysicallyconnectedList(deviceIndex);
                    }
                     
                    if (mDevID != 0)
                    {
                    	// check handler status
                        long retValue = mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mTTYUSBHandler);
                         
                        if (retValue == 0)
                        {
                            mTTYUSBHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget(); 
                        }
                        else
                        {
                            nRet = 1006L;
                            
                            closeService(0);
                        }
                    }
                    else
                    {
                        nRet = 1006L;
                         
                        closeService(0);
                    }
                }
            }
                 
        }
		
		return nRet;
	}


	/**
	 * The base result is dropped; this always returns 0.
	 */
	@Override
	public long setTimeout(int timeout) {
		super.setTimeout(timeout);
		return 0L;
	}

	/**
	 * Marks this device's entry free, and drops the physical link only when no other device is
	 * still counted as connected.
	 */
	@Override
	public long closeService(int milliseconds) {
		isConnected = false;

		if (mConnectivityManager != null)
		{
			mConnectivityManager.setConnectedList(0, mDevID);

			if (mConnectivityManager.getConnectedListCnt() == 0)
			{
				mConnectivityManager.disconnect(mTTYUSBHandler);
			}

			// Clears this device's interface, address and handler entries so a later openService
			// can claim the same slot. After a failed open (mDevID 0) the hub's slot 0 is left alone.
			if (mDevID != 0)
			{
				mConnectivityHandler.setInterface(0, mDevID);

				mConnectivityHandler.setInterfaceAddress(null, mDevID);

				mConnectivityHandler.setHandler(null, mDevID);

				mConnectivityManager.setDeviceID(0, mDevID);
			}
			mDevID = 0;
		}

		// The base class is closed with the stored timeout, not with milliseconds.
		super.closeService(timeout);
		
		return 0L;
	}

	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		return mDevID;
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(final int inputConvert) {
		return 0;
	}

	/**
	 * Points the base class at this device before sending; without a connection nothing is sent
	 * and 1006 is returned.
	 */
	@Override
	public long directIO(byte[] buffer) {
		long result;

		if (isConnected)
		{
        	this.setCurrentDeviceID(mDevID);
        	
			result = super.directIO(buffer);
			
		}
		else
		{
			result = 1006L;
		}

		return result;
	}

	/**
	 * The device ID is set even when not connected, and the base class decides the result.
	 */
	@Override
	public long setReadMode(int mode) {
    	this.setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	/**
	 * Always 0, whatever happened before.
	 */
	@Override
	public long getResult() {
		return 0;
	}

	@Override
	public long getTransaction() {
		return super.getTransaction();
	}

	@Override
	public long setTransaction(int transaction) {
		return super.setTransaction(transaction);
	}

	/**
	 * Maximum thread pool size
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Shared by every instance and created lazily by getThreadPoolExecutor.
	 */
	private static ThreadPoolExecutor threadPoolExecutor = null;

	/**
	 * One static queue receives events from all instances; the handler puts into it and
	 * EventRunnable is given it.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Event callbacks are created once per instance, on the first connect.
	 */
	public void executeRunnbles() {
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Get thread pool executor. If thread pool executor is not instantiated, it initiates a new instance and returns new
	 * instance.
	 * 
	 * @return a thread pool executor
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// Core and maximum size are both MAXIMUN_POOL_SIZE, and keep-alive is 0. The backing
		// workQueue is unbounded, so extra submissions wait rather than start new threads.
		if (null == threadPoolExecutor && this instanceof MPosControllerTTYUSB) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0,
                    TimeUnit.MILLISECONDS, workQueue);
		}

		return threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts running tasks, then the loop waits in steps of timeout (or 100 ms
	 * when timeout is 0) until termination or an interrupt. The field is nulled in finally, so the
	 * next getThreadPoolExecutor builds a fresh pool.
	 */
	protected void shutdownThreadPool() {
		if (null != threadPoolExecutor) {
			// Terminate running thread immediately
			threadPoolExecutor.shutdownNow();

			try {
				while (true) {
					try {
						if (true == threadPoolExecutor.awaitTermination(
							((timeout > 0) ? timeout : 100), TimeUnit.MILLISECONDS)) {
							break;
						}
					} catch (InterruptedException e) {
						break;
					}
				}
			} finally {
				threadPoolExecutor = null;
			}
		}

		// Clear all pending events if any
		eventQueue.clear();
		// Only eventQueue and workQueue are emptied; inputQueue, printQueue and outputIDQueue keep
		// their contents.
		workQueue.clear();
	}

	/**
	 * Event callbacks.
	 */
	private EventCallbacks eventCallbacks;

	/**
	 * Each fire method holds its Vector's lock for the whole dispatch, so add or remove calls from
	 * other threads wait until every listener has returned.
	 */
	protected class MPosControllerTTYUSBCallbacks implements EventCallbacks {
		/**
		 * Events report the outer controller as their source.
		 */
		public MPosControllerDevices getEventSource() {
			return MPosControllerTTYUSB.this;
		}

	 
		public void fireDataEvent(final DataEvent event) {
			 
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					DataListener listener = (DataListener) dataListeners.elementAt(i);

					listener.dataOccurred(event);
				}
			}
		}

		 
		public void fireDirectIOEvent(final DirectIOEvent event) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener listener = (DirectIOListener) directIOListeners.elementAt(i);

					listener.directIOOccurred(event);
				}
			}
		}

		 
		public void fireErrorEvent(final ErrorEvent event) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener listener = (ErrorListener) errorListeners.elementAt(i);

					listener.errorOccurred(event);
				}
			}
		}

 
		public void fireOutputCompleteEvent(final OutputCompleteEvent event) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener listener = (OutputCompleteListener) outputCompleteListeners
							.elementAt(i);

					listener.outputCompleteOccurred(event);
				}
			}
		}

 
		public void fireStatusUpdateEvent(final StatusUpdateEvent event) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener listener = (StatusUpdateListener) statusUpdateListeners
							.elementAt(i);

					listener.statusUpdateOccurred(event);
				}
			}
		}
	}

	/**
	 * Get event callbacks.
	 * 
	 * @return event callbacks
	 */
	public EventCallbacks getEventCallbacks() {
		// Null until executeRunnbles has run on this instance.
		return eventCallbacks;
	}

	/**
	 * Create event callbacks.
	 * 
	 * @return event callbacks.
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerTTYUSBCallbacks();
	}

	/**
	 * Each Vector is also the lock that its add, remove and fire code synchronizes on.
	 */
	protected Vector dataListeners = new Vector();
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	/**
	 * Adds the specified data listener.
	 * 
	 * @param listener -
	 *            the data listener to be added
	 */
	public void addDataListener(DataListener listener) {
		// Duplicates are not checked: a listener added twice is called twice per event.
		synchronized (dataListeners) {
			dataListeners.addElement(listener);
		}
	}

	/**
	 * Removes the specified data listener.
	 * 
	 * @param listener -
	 *            the data listener to be removed
	 */
	public void removeDataListener(DataListener listener) {
		// removeElement removes only the first matching entry, so a listener added twice needs two
		// removals.
		synchronized (dataListeners) {
			dataListeners.removeElement(listener);
		}
	}

	/**
	 * Adds the specified DirectIO listener.
	 * 
	 * @param listener -
	 *            the directIO listener to be added
	 */
	public void addDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(listener);
		}
	}

	/**
	 * Removes the specified directIO listener.
	 * 
	 * @param listener -
	 *            the directIO listener to be removed
	 */
	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(listener);
		}
	}

	/**
	 * Adds the specified statusUpdate listener.
	 * 
	 * @param listener -
	 *            the statusUpdate listener to be added
	 */
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		// Adding while a status event is being fired waits on the same lock and applies after that
		// dispatch ends.
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(listener);
		}
	}

	/**
	 * Removes the specified statusUpdate listener.
	 * 
	 * @param listener -
	 *            the statusUpdate listener to be removed
	 */
	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		// A listener not in the list is ignored without error.
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(listener);
		}
	}
}
