/*
 * Drives one mPOS controller device reached over an HID interface. openService opens the inherited
 * service, picks a physically connected device ID from the connectivity manager and posts a
 * connection message to mHIDHandler. The handler turns connection-state messages into
 * StatusUpdateEvents (2001 on connect, 2000 on loss) and read messages into DataEvents, all put on
 * the static eventQueue. On connect, a shared pool of four threads is given an InputRunnable over
 * inputQueue and printQueue and an EventRunnable over eventQueue. Listeners kept in Vectors are
 * reached through MPosControllerHIDCallbacks, and closeService gives the device slot back and
 * resets mDevID to 0.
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

public class MPosControllerHID extends MPosControllerDevices{
	private static final String TAG = "MPosControllerHID";
	protected static final int MAXIMUN_POOL_SIZE = 4;
	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Static, so every instance's handler puts into the same queue; shutdownThreadPool empties it.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	/**
	 * Backing queue of the thread pool; because it is unbounded, the pool never grows past its
	 * four core threads.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
	private EventCallbacks eventCallbacks;
	public long nRet = 0;
	public int mDevID = 0;
	/**
	 * Set true only by the handler once a nonzero mDevID connects; while true, openService returns
	 * 1 at once without reopening.
	 */
	public boolean isConnected = false;
	/**
	 * Stays 0 unless changed elsewhere; shutdownThreadPool waits in slices of this many
	 * milliseconds (100 when not positive), and closeService passes this field, not its own
	 * argument, to the superclass.
	 */
	private int timeout = 0;

	
    CountDownTimer mCountDownTimer = null;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	private final Handler mHIDHandler = new Handler(new Handler.Callback()
    {
       public boolean handleMessage(Message msg)
       {
           Log.d(TAG, "mHIDHandler.handleMessage("  + msg + ")");
           
           switch (msg.what)
           {
	           // connection state callbacks: 1000 = device released, 1002 = device connected
	           case MPosProcess.MESSAGE_STATE_CHANGE:
					// The isConnected guard means a STATE_NONE that arrives after closeService has
					// already cleared the flag, such as the one posted below when no device was
					// picked, queues no second 2000 event.
					if(msg.arg1 == MPosProcess.STATE_NONE && isConnected)
					{
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerHID.this, 2000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (msg.arg1 == MPosProcess.STATE_CONNECTED) {
						// mDevID 0 means open found no device, so the service is closed and a
						// STATE_NONE is posted back to this same handler.
						if (mDevID == 0) {
							closeService(0);
							mHIDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
						} else {
		           	        // The worker runnables start before the flag is set and 2001 is
		           	        // queued; read mode 1 is set last, once mDevID is the current device.
		           	        executeRunnbles();
		           	 		isConnected = true;
							try {
								eventQueue.put(new StatusUpdateEvent(MPosControllerHID.this, 2001));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							setReadMode(1);           
						}
					}
					break;
	           // data read from the HID device
	           case MPosProcess.MESSAGE_READ:
	           {
	        	   // msg.obj must be a byte[] or this cast throws ClassCastException.
	        	   byte[] r = (byte[]) msg.obj;
					try {
						eventQueue.put(new DataEvent(MPosControllerHID.this, r));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			           }
	        	  
				break;
           }

          // Returning false from a Handler.Callback lets the Handler's own handleMessage run as
          // well.
          return false;
       }
    });
	
	@Override
	public long selectInterface(int INTERFACE_TYPE, String ADDRESS)
	{
		return super.selectInterface(INTERFACE_TYPE, ADDRESS);
	}

	@Override
	public int getCurrentDeviceID()
	{
		return mDevID;
	}

	/**
	 * Result codes: 0 when a connect message was posted (isOpen turns true only later, on the
	 * handler's thread), 1 if already connected, the superclass's nonzero code, 1005 when no
	 * device is found, 1006 when no free device or the handler check fails, 1001 when the
	 * interface type is 0. With a null connectivity manager it returns 0 without posting anything.
	 */
	public long openService(Context context)
	{
		nRet =0;
		if(isConnected) {
			nRet = 1;
		} else {
			if((nRet = super.openService(context, mHIDHandler)) != 0) {
				return nRet;
			}
			mServiceManager.setReaderQueue(readQueue);

			// Only when the manager counts no physical devices is searchDevices consulted; a null
			// or empty result closes the service and returns 1005.
			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0)
			{
				int[] searchDevicesList = MPosControllerConfig.searchDevices();
				if (searchDevicesList != null && searchDevicesList.length > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.allocate(searchDevicesList.length);
					for (int i = 0; i < searchDevicesList.length; i++)
					{
						byteBuffer.put((byte) searchDevicesList[i]);
					}
					byteBuffer.array();
				} else {
					nRet = 1005;
					closeService(0);
					return nRet;
				}
			}
			if(mConnectivityManager!=null) {				
				if(mInterfaceType != 0)
				{				
					// take the first physically connected device in slots 20..29 that is not in use yet
					for(int i=20; i<30 ; i++)
					{
						if(mConnectivityManager.getPhysicallyconnectedList(i)!=0)
						{
							if(mConnectivityManager.getConnectedList()[i]==0)
							{
								mDevID=mConnectivityManager.getPhysicallyconnectedList(i);
								break;
							}						
						}
					}					
					
					if(mDevID!=0) {
						if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mHIDHandler)==0) {
							// The connect is posted rather than handled here, so it runs on the
							// Looper of the thread that built this object, after this method
							// returns.
							mHIDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						} else {
							nRet = 1006;
							closeService(0);
						}
					} else {
						nRet = 1006;
						closeService(0);
					}
				}
				else
				{
					nRet =1001;
				}
			}
		}
		return nRet;
	}


	/**
	 * Same sequence as openService(Context), but only slot deviceId is tried; if that slot is
	 * empty or already in use, mDevID stays 0 and 1006 is returned. A deviceId outside
	 * getConnectedList() throws ArrayIndexOutOfBoundsException.
	 */
	public long openService(int deviceId, Context context) {		
		nRet =0;
		if(isConnected) {
			nRet = 1;
		} else {
			if((nRet = super.openService(context, mHIDHandler)) != 0) {
				return nRet;
			}
			mServiceManager.setReaderQueue(readQueue);

			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0)
			{
				int[] searchDevicesList = MPosControllerConfig.searchDevices();
				if (searchDevicesList != null && searchDevicesList.length > 0)
				{
					ByteBuffer byteBuffer = ByteBuffer.allocate(searchDevicesList.length);
					for (int i = 0; i < searchDevicesList.length; i++)
					{
						byteBuffer.put((byte) searchDevicesList[i]);
					}
					byteBuffer.array();
				} else {
					nRet = 1005;
					closeService(0);
					return nRet;
				}
			}
			if(mConnectivityManager!=null) {				
				if(mInterfaceType != 0)				{
					if(mConnectivityManager.getPhysicallyconnectedList(deviceId)!=0)
					{
						if(mConnectivityManager.getConnectedList()[deviceId]==0)
						{
							mDevID=mConnectivityManager.getPhysicallyconnectedList(deviceId);
						}						
					}   
					if(mDevID!=0) {
						if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mHIDHandler)==0) {
							mHIDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						} else {
							nRet = 1006;
							closeService(0);
						}
					} else {
						nRet = 1006;
						closeService(0);
					}
				}
				else
				{
					nRet=1001;
				}
			}
		}            
		return nRet;
	}

	/**
	 * The timeout goes only to the superclass; the local timeout field is left as it was, and 0 is
	 * always returned.
	 */
	@Override
	public long setTimeout(int timeout)
	{
		super.setTimeout(timeout);
		return 0;
	}

	@Override
	public long closeService(int timeout)
	{
		// Read mode 2 is set first, while mDevID and the handler are still registered for this
		// device. After a failed open (mDevID 0) the hub's slot 0 is left alone.
		if(mDevID != 0) {
			setReadMode(2);
		}
		isConnected = false;
		if(mConnectivityManager!=null) {

			// Writes 0 for mDevID into the connected list; the manager's handler is disconnected
			// only when no connected entries remain, so other open devices keep theirs.
			mConnectivityManager.setConnectedList(0, mDevID );
			if(mConnectivityManager.getConnectedListCnt()==0) {				
				mConnectivityManager.disconnect(mHIDHandler);	
			}
			if(mDevID != 0) {
				mConnectivityHandler.setInterface(0,	mDevID);
				mConnectivityHandler.setInterfaceAddress(null,	mDevID);
				mConnectivityHandler.setHandler(null,	mDevID);
				mConnectivityManager.setDeviceID(0,	mDevID);
			}
			// Resetting to 0 makes a repeated closeService skip read mode 2 and the per-device
			// handler cleanup.
			mDevID = 0;
		}
		super.closeService(this.timeout);
		return 0;
	}
	
	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId()
	{
		return mDevID;
	}

	@Override
	public long getResult()
	{
		return 0;
	}

	/**
	 * Returns 1006 unless connected; the current device ID is set first so the superclass writes
	 * to this device.
	 */
	public long directIO(byte[] data)
	{
		long result = 1006;
		if (isConnected) {
			setCurrentDeviceID(mDevID);
			
			result = super.directIO(data);
		}
		return result;
	}

	@Override
	public long setReadMode(int readMode){

		// Pins the current device to mDevID on every call; the handler uses mode 1 on connect and
		// closeService uses mode 2 on close.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(readMode);
	}

	@Override
	public long getTransaction()
	{		
		return super.getTransaction();
	}

	@Override
	public long setTransaction(int transaction)
	{		
		return super.setTransaction(transaction);
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int state)
	{		
		return 0;
	}
	
	/**
	 * Callbacks are created once and kept; each call submits one more pair of runnables to the
	 * static pool, which every instance shares.
	 */
	public void executeRunnbles()
	{
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}
		getThreadPoolExecutor()
		.execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor()
		.execute(new EventRunnable(eventQueue));
	}
	/**
	 * Builds the pool lazily with four core and four maximum threads, a keep-alive of 0 and the
	 * shared workQueue.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor()
	{
		if (threadPoolExecutor == null)
		{
			if (this instanceof MPosControllerHID)
			{
				threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS,
						workQueue);
			}
		}
		return threadPoolExecutor;
	}
	/**
	 * shutdownNow interrupts the running tasks, then termination is awaited in slices until it
	 * completes or the caller is interrupted; the field is nulled in finally so the next
	 * getThreadPoolExecutor builds a new pool. Only eventQueue and workQueue are cleared, while
	 * inputQueue and printQueue keep their jobs.
	 */
	protected void shutdownThreadPool()
	{
		if (threadPoolExecutor != null)
		{
			boolean isTerminated = false;
			threadPoolExecutor.shutdownNow();
			try
			{
				while (!isTerminated)
				{
					try
					{
						isTerminated = threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
			finally
			{
				threadPoolExecutor = null;
			}
		}

		eventQueue.clear();
		workQueue.clear();
	}
	
	/**
	 * Each fire method calls its listeners in registration order while holding that Vector's lock,
	 * so add and remove calls from other threads wait until the dispatch ends.
	 */
	protected class MPosControllerHIDCallbacks implements EventCallbacks
	{
		public MPosControllerDevices getEventSource()
		{
			return MPosControllerHID.this;
		}

		@Override
		public void fireDataEvent(DataEvent e)
		{
			synchronized (dataListeners)
			{
				for (int i = 0; i < dataListeners.size(); i++)
				{
					((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
				}
			}
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent e)
		{
			synchronized (directIOListeners)
			{
				for (int i = 0; i < directIOListeners.size(); i++)
				{
					((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
				}
			}
		}

		@Override
		public void fireErrorEvent(ErrorEvent e)
		{
			synchronized (errorListeners)
			{
				for (int i = 0; i < errorListeners.size(); i++)
				{
					((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
				}
			}
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent e)
		{
			synchronized (outputCompleteListeners)
			{
				for (int i = 0; i < outputCompleteListeners.size(); i++)
				{
					((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
				}
			}
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent e)
		{
			synchronized (statusUpdateListeners)
			{
				for (int i = 0; i < statusUpdateListeners.size(); i++)
				{
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
				}
			}
		}

	}
	
	/**
	 * Null until executeRunnbles has run once.
	 */
	public EventCallbacks getEventCallbacks()
	{
		return eventCallbacks;
	}
	
	protected EventCallbacks createEventCallbacks()
	{
		return new MPosControllerHIDCallbacks();
	}
	
	/**
	 * Vectors are synchronized on themselves both here and in the fire methods, which keeps
	 * registration and dispatch from overlapping.
	 */
	protected Vector dataListeners = new Vector();
	public void addDataListener(DataListener listener)
	{
		synchronized (dataListeners)
		{
			dataListeners.addElement(listener);
		}
	}

	public void removeDataListener(DataListener listener)
	{
		synchronized (dataListeners)
		{
			dataListeners.removeElement(listener);
		}
	}

	protected Vector directIOListeners = new Vector();
	public void addDirectIOListener(DirectIOListener listener)
	{
		synchronized (directIOListeners)
		{
			directIOListeners.addElement(listener);
		}
	}

	public void removeDirectIOListener(DirectIOListener listener)
	{
		synchronized (directIOListeners)
		{
			directIOListeners.removeElement(listener);
		}
	}


	/**
	 * These are fired through the callbacks just like the other lists.
	 */
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	public void addStatusUpdateListener(StatusUpdateListener listener)
	{
		synchronized (statusUpdateListeners)
		{
			statusUpdateListeners.addElement(listener);
		}
	}
	/**
	 * removeElement drops only the first matching entry, so a listener added twice is still called
	 * once more after a single remove.
	 */
	public void removeStatusUpdateListener(StatusUpdateListener listener)
	{
		synchronized (statusUpdateListeners)
		{
			statusUpdateListeners.removeElement(listener);
		}
	}
}
