/*
 * Drives one Dallas key device on a shared connection: openService picks a device slot, checks the
 * handler for it, and then posts STATE_CONNECTED to this object's own handler. The handler then
 * starts the input and event runnables on a shared thread pool, marks the controller connected,
 * queues status 2001 and sets read mode 1. Bytes read from the device become DataEvents on the
 * static event queue, and a drop from connected to STATE_NONE queues status 2000. closeService
 * undoes the open in reverse: read mode 2, slot release, then clearing of the device bindings. The
 * queues and the thread pool are static, so every instance shares them.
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

public class MPosControllerDallasKey extends MPosControllerDevices {

	private static final String TAG = "MPosControllerDallasKey";
	
	/**
	 * Static and shared by all instances; the handler puts StatusUpdateEvents and DataEvents here,
	 * and executeRunnbles hands it to an EventRunnable.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	/**
	 * Backs the thread pool built in getThreadPoolExecutor and is emptied by shutdownThreadPool.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
	private EventCallbacks eventCallbacks;
	
	/**
	 * Built lazily and set back to null by shutdownThreadPool, so the next getThreadPoolExecutor
	 * call builds a fresh pool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	/**
	 * the maximum number of threads in the worker pool
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Result of the last open: 0 means the connect was posted, 1 already connected, 1001 interface
	 * type 0, 1005 device search empty, 1006 no free device or handler check failed.
	 */
	public long nRet = 0L;
	/**
	 * 0 means no device; closeService and the handler both use that value to tell whether anything
	 * is open.
	 */
	public int mDevID = 0;
	public boolean isConnected = false;
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	/**
	 * Built with the Handler(Callback) constructor, so messages run on the looper of the thread
	 * that creates this controller.
	 */
	private final Handler mDallasKeyHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mDallasKeyHandler.handleMessage(" + msg + ")");
			switch (msg.what) {

			case MPosProcess.MESSAGE_STATE_CHANGE:
			{
				// Only a change from connected to STATE_NONE queues 2000, so a STATE_NONE message
				// that arrives after a close adds no second disconnect event.
				if (msg.arg1 == MPosProcess.STATE_NONE && isConnected) {
					isConnected = false;
					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerDallasKey.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (msg.arg1 == MPosProcess.STATE_CONNECTED) {
					// A connect with no chosen device closes the service and posts STATE_NONE;
					// closeService has already cleared isConnected, so that message queues no
					// event.
					if (mDevID != 0) {
						executeRunnbles();
						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerDallasKey.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Read mode 1 is set once the device is up, and closeService switches it
						// to 2 before releasing the slot.
						setReadMode(1);
					} else {
						closeService(0);
						mDallasKeyHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
					}
				}
			}
				break;

			case MPosProcess.MESSAGE_READ:
				// The device bytes are forwarded unchanged inside a DataEvent.
				byte[] readBuf = (byte[])msg.obj;
				try {
					eventQueue.put(new DataEvent(MPosControllerDallasKey.this, readBuf));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
			return false;
		}
	});

	protected Vector dataListeners = new Vector();
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();
	
	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * Opens the service and connects the first free Dallas key device found in slots 70 to 79.
	 */
	public long openService(Context ctx) {
		
		// Reset on entry so a code left from an earlier call is not returned.
		nRet = 0L;

		// A second open while connected returns 1 and leaves the current device untouched.
		if (isConnected) {
			nRet = 1L;
			return nRet;
		} else {
			
			nRet = super.openService(ctx, mDallasKeyHandler);
			
			if (nRet != 0L) {
				return nRet;
			}
			
			mServiceManager.setReaderQueue(readQueue);

			// Device search runs only when nothing is physically connected; on failure 1005 is
			// returned.
			if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
				// Each found id is narrowed to one byte, for example 70 stays 70 and 300 becomes
				// 44.
				int[] devs = MPosControllerConfig.searchDevices();
				if (devs != null && devs.length > 0) {
					ByteBuffer byteBuff = ByteBuffer.allocate(devs.length);
					for (int i = 0; i < devs.length; i++) {
						byteBuff.put((byte) devs[i]);
					}
					byteBuff.array();
				} else {
					nRet = 1005L;
					closeService(0);
					return nRet;
				}
			}
			if (mConnectivityManager != null) {
				// Interface type 0 yields 1001 without choosing a device or closing the service.
				if (mInterfaceType == 0) {
					nRet = 1001L;
				} else {

					// Takes the first slot from 70 to 79 that is physically present and not in the
					// connected list; mDevID gets the value that getPhysicallyconnectedList
					// returns for that slot, not the slot number itself.
					for (int i = 70; i < 80; i++) {
						if (mConnectivityManager.getPhysicallyconnectedList(i) != 0
								&& mConnectivityManager.getConnectedList()[i] == 0) {
							mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
							break;
						}
					}

					if (mDevID != 0) {
						// A nonzero check result closes the service with 1006; otherwise the
						// connection finishes later in the handler, so a return of 0 does not yet
						// mean isConnected is true.
						if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mDallasKeyHandler) != 0L) {
							nRet = 1006L;
							closeService(0);
						} else {
							mDallasKeyHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						}
					} else {
						nRet = 1006L;
						closeService(0);
					}
				}
			}
		}
		return nRet;
	}
	
	/**
	 * Same flow as the other open, but it tries only the caller's slot, and id indexes
	 * getConnectedList directly, so it must lie within that array.
	 */
	public long openService(int id, Context ctx) {
		
		nRet = 0L;

		if (isConnected) {
			nRet = 1L;
			return nRet;
		} else {
			
			nRet = super.openService(ctx, mDallasKeyHandler);
			
			if (nRet != 0L) {
				return nRet;
			}
			
			mServiceManager.setReaderQueue(readQueue);

			if (mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
				int[] devs = MPosControllerConfig.searchDevices();
				if (devs != null && devs.length > 0) {
					ByteBuffer byteBuff = ByteBuffer.allocate(devs.length);
					for (int i = 0; i < devs.length; i++) {
						byteBuff.put((byte) devs[i]);
					}
					byteBuff.array();
				} else {
					nRet = 1005L;
					closeService(0);
					return nRet;
				}
			}
			if (mConnectivityManager != null) {
				if (mInterfaceType == 0) {
					nRet = 1001L;
				} else if (mInterfaceType == 0) {
					nRet = 1001L;
				} else {
					// A slot that is absent or already connected leaves mDevID unchanged, which
					// leads to 1006 when it is still 0.
					if (mConnectivityManager.getPhysicallyconnectedList(id) != 0) {
						if (mConnectivityManager.getConnectedList()[id] == 0) mDevID = mConnectivityManager.getPhysicallyconnectedList(id);
					}

					if (mDevID != 0) {
						if (mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mDallasKeyHandler) != 0L) {
							nRet = 1006L;
							closeService(0);
						} else {
							mDallasKeyHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						}
					} else {
						nRet = 1006L;
						closeService(0);
					}
				}
			}
		}
		return nRet;
	}
	
	@Override
	public long selectInterface(int interfaceType, String address)
	{
		return super.selectInterface(interfaceType, address);
	}
	
	@Override
	public long setTimeout(int timeout)
	{
		// The parent's result is dropped; this always returns 0.
		super.setTimeout(timeout);
		return 0L;
	}
	
	/**
	 * The timeout argument is not used; the private field this.timeout goes to the parent, and the
	 * code shown here never assigns it, so it stays 0.
	 */
	@Override
	public long closeService(int timeout) {
		// Must run before the device id is cleared, because setReadMode addresses mDevID. After a
		// failed open (mDevID 0) the hub's slot 0 is left alone.
		if (mDevID != 0) {
			setReadMode(2);
		}
		isConnected = false;
		if (mConnectivityManager != null) {
			// The hub link is dropped only when the connected list is empty after this device is
			// removed, so devices still listed keep the connection.
			mConnectivityManager.setConnectedList(0, mDevID);
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mDallasKeyHandler);
			}
			// Per-device bindings are cleared only when a device was assigned, and mDevID is reset
			// last because the calls above index by it.
			if (mDevID != 0) {
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);
				mConnectivityManager.setDeviceID(0, mDevID);
			}
			mDevID = 0;
		}
		super.closeService(this.timeout);
		
		return 0L;
	}
	
	@Override
	public boolean isOpen() { return isConnected; }
	
	public long getDeviceId() { return mDevID; }

	@Override
	public long getResult() { return 0L; }
	
	@Override
	public long directIO(byte[] command) {
		// Nothing is sent when not connected, and 1006 is returned.
		long nResult = 1006L;
		if (isConnected) {
			// Points the parent at this controller's device before each delegated call.
			setCurrentDeviceID(mDevID);
			nResult = super.directIO(command);
		}
		return nResult;
	}
	
	@Override
	public long setReadMode(int state) {
		setCurrentDeviceID(mDevID);
		return super.setReadMode(state);
	}
	
	@Override
	public long getTransaction() {
		return super.getTransaction();
	}
	
	@Override
	public long setTransaction(int value) {
		return super.setTransaction(value);
	}
	
	/**
	 * Each fire method walks its listener vector while holding that vector's lock, so add and
	 * remove calls from other threads wait until the dispatch ends.
	 */
	protected class MPosControllerDallasKeyCallbacks implements EventCallbacks
	{
		public MPosControllerDevices getEventSource() { return MPosControllerDallasKey.this; }
		
		@Override
		public void fireDataEvent(DataEvent dataEvent)
		{
			synchronized(dataListeners)
			{
				for( int i = 0; i < dataListeners.size(); i++ )
				{
					((DataListener)(dataListeners.elementAt(i))).dataOccurred(dataEvent);
				}
			}
		}
		
		@Override
		public void fireDirectIOEvent(DirectIOEvent directIOEvent)
		{
			synchronized(directIOListeners)
			{
				for( int i = 0; i < directIOListeners.size(); i++ )
				{
					((DirectIOListener)(directIOListeners.elementAt(i))).directIOOccurred(directIOEvent);
				}
			}
		}
		
		@Override
		public void fireErrorEvent(ErrorEvent errorEvent)
		{
			synchronized(errorListeners)
			{
				for( int i = 0; i < errorListeners.size(); i++ )
				{
					((ErrorListener)(errorListeners.elementAt(i))).errorOccurred(errorEvent);
				}
			}
		}
		
		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent)
		{
			synchronized(outputCompleteListeners)
			{
				for( int i = 0; i < outputCompleteListeners.size(); i++ )
				{
					((OutputCompleteListener)(outputCompleteListeners.elementAt(i))).outputCompleteOccurred(outputCompleteEvent);
				}
			}
		}
		
		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent)
		{
			synchronized(statusUpdateListeners)
			{
				for( int i = 0; i < statusUpdateListeners.size(); i++ )
				{
					((StatusUpdateListener)(statusUpdateListeners.elementAt(i))).statusUpdateOccurred(statusUpdateEvent);
				}
			}
		}
	}
	
	/**
	 * Creates the callbacks only once, then submits an InputRunnable over the static input and
	 * print queues and an EventRunnable over the event queue to the shared pool.
	 */
	public void executeRunnbles() {
		if (this.eventCallbacks == null)
			this.eventCallbacks = this.createEventCallbacks();

		this.getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		this.getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
		
	}
	
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// The pool has 4 core and 4 maximum threads and uses the static unbounded workQueue, so
		// tasks beyond four running ones wait in that queue and are not rejected.
		if (threadPoolExecutor == null && this instanceof MPosControllerDallasKey)
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, MPosControllerDallasKey.workQueue);
		return threadPoolExecutor;
	}
	
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// shutdownNow interrupts running workers; the loop then waits in slices of the timeout
			// field, or 100 ms when that is 0.
			threadPoolExecutor.shutdownNow();

			try {
				// wait until the pool has terminated or the wait is interrupted
				while (true) {
					try {
						if (threadPoolExecutor.awaitTermination(this.timeout > 0 ? this.timeout : 100, TimeUnit.MILLISECONDS)) break;
					} catch (InterruptedException e) {
						break;
					}
				}
			} finally {
				// Cleared in finally so the reference is dropped even if the wait loop throws.
				threadPoolExecutor = null;
			}

		}
		// Emptying these static queues discards pending events and tasks for every instance.
		MPosControllerDallasKey.eventQueue.clear();
		MPosControllerDallasKey.workQueue.clear();
	}
	
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}
	
	/**
	 * Overridable factory; executeRunnbles calls it only while no callbacks exist yet.
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerDallasKeyCallbacks();
	}

	/**
	 * Duplicates are allowed, so a listener added twice gets each event twice, and one
	 * removeElement call drops only its first entry.
	 */
	public void addDataListener(DataListener l)
	{
		synchronized(dataListeners)
		{
			dataListeners.addElement(l);
		}
	}
	
	public void removeDataListener(DataListener l)
	{
		synchronized(dataListeners)
		{
			dataListeners.removeElement(l);
		}
	}

	public void addDirectIOListener(DirectIOListener l)
	{
		synchronized(directIOListeners)
		{
			directIOListeners.addElement(l);
		}
	}
	
	public void removeDirectIOListener(DirectIOListener l)
	{
		synchronized(directIOListeners)
		{
			directIOListeners.removeElement(l);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener l)
	{
		synchronized(statusUpdateListeners)
		{
			statusUpdateListeners.addElement(l);
		}
	}
	
	public void removeStatusUpdateListener(StatusUpdateListener l)
	{
		synchronized(statusUpdateListeners)
		{
			statusUpdateListeners.removeElement(l);
		}
	}
	
	@Override
	public long selectForceConvertHIDInputDeviceTo(int value) {
		return 0;
	}
}
