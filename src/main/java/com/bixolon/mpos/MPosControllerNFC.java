/*
 * Manages one reader device on a shared hub connection and turns its traffic into listener events.
 * Opening calls the superclass to start the service, picks a device ID that is physically
 * connected but not yet marked connected, checks it through the connectivity handler, and then
 * posts a connected state message to mNFCHandler. That handler sets isConnected, starts an input
 * runnable and an event runnable on a static thread pool, and queues data and status events on the
 * static eventQueue. The callbacks object passes each event to the listeners kept in synchronized
 * Vectors. closeService undoes the device registration, so it must follow a successful open.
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

public class MPosControllerNFC extends MPosControllerDevices{
	private static final String TAG = "MPosControllerNFC";
	protected static final int MAXIMUN_POOL_SIZE = 4;

	/**
	 * Static, so one queue is shared by every instance; mNFCHandler fills it and the EventRunnable
	 * started in executeRunnbles is given it.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Static, so one pool serves every instance; it is built lazily by getThreadPoolExecutor and
	 * dropped by shutdownThreadPool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	public long nRet = 0;
	public int mDevID = 0; 	
	public boolean isConnected = false;		
	private int timeout = 0;    
	CountDownTimer mCountDownTimer = null; 
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	public long selectInterface(int iType, String sAddress){
		return super.selectInterface(iType, sAddress);
	}

	public int getCurrentDeviceID(){
		return mDevID;
	}

	/**
	 * Returns 1 if already connected and passes on a nonzero superclass result unchanged.
	 * isConnected is not set before this returns; it is set only when mNFCHandler handles the
	 * posted STATE_CONNECTED message.
	 */
	public long openService(Context context){
		nRet = 0;

		if(isConnected){
			nRet = 1;
		}else{

			nRet = super.openService(context, mNFCHandler);
			if(nRet != 0){
				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);

			// With no physically connected entries a device search runs; a null or empty result
			// closes the service and returns 1005.
			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0){
				int npDevID[] = MPosControllerConfig.searchDevices(); //search devices

				if(npDevID != null && npDevID.length > 0){
					ByteBuffer buffer = ByteBuffer.allocate(npDevID.length);
					for(int i=0; i < npDevID.length; i++){
						buffer.put((byte) npDevID[i]);
					}
				}else{
					nRet = 1005;
					closeService(0);
					return nRet;
				}
			}

			if(mConnectivityManager != null){

				if(mInterfaceType != 0){
					//search Device ID   
					for (int i=80; i < 90; i++){
						// Slots 80 to 89 are scanned in order, and the first one that is
						// physically connected and still has a zero connected-list entry is used;
						// if 81 is taken and 82 is free, mDevID becomes the value stored for slot
						// 82.
						if(mConnectivityManager.getPhysicallyconnectedList(i) != 0){
							if(mConnectivityManager.getConnectedList()[i] == 0){
								mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
								break;
							}
						}                           	                                
					}

					if(mDevID != 0){
						// A zero result accepts the device and the connected state is announced
						// through the handler; any other result, or no free slot, closes and
						// returns 1006. An interface type of 0 returns 1001 without closing.
						if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mNFCHandler) == 0){
							mNFCHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						}else{
							nRet = 1006;
							closeService(0);
						}
					}else{              	
						nRet = 1006;
						closeService(0);
					}
				}else{
					nRet = 1001;
				}
			}
		}

		return nRet;
	}

	/**
	 * Uses the given slot instead of scanning, so iDeviceID must be a valid index into the
	 * connected list. mDevID is assigned only when that slot is physically connected and free;
	 * otherwise it keeps its current value, and if that is 0 the open fails with 1006.
	 */
	public long openService(int iDeviceID, Context context){
		nRet = 0;

		if(isConnected){
			nRet = 1;
		}else{

			nRet = super.openService(context, mNFCHandler);
			if(nRet != 0){
				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);

			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0){
				int npDevID[] = MPosControllerConfig.searchDevices(); //search devices

				if(npDevID != null && npDevID.length > 0){
					ByteBuffer buffer = ByteBuffer.allocate(npDevID.length);
					for(int i=0; i < npDevID.length; i++){
						buffer.put((byte) npDevID[i]);
					}
				}else{
					nRet = 1005;
					closeService(0);
					return nRet;
				}
			}

			if(mConnectivityManager != null){

				if(mInterfaceType != 0){
					if(mInterfaceType == 0){
						nRet = 1001;  
					}else{         	 
						if(mConnectivityManager.getPhysicallyconnectedList(iDeviceID) != 0){
							if(mConnectivityManager.getConnectedList()[iDeviceID] == 0){ 
								mDevID = mConnectivityManager.getPhysicallyconnectedList(iDeviceID);
							}
						}

						if(mDevID != 0){ 
							if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mNFCHandler) == 0){
								mNFCHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
							}else{
								nRet = 1006;
								closeService(0);
							}
						}else{
							nRet = 1006;
							closeService(0);
						}           
					}
				}else{
					nRet = 1001;
				}
			}
		}                   

		return nRet;
	}

	/**
	 * Forwards to the superclass and returns 0 whatever the superclass does.
	 */
	public long setTimeout(int timeout){
		super.setTimeout(timeout);

		return 0;
	}

	public long closeService(int waitDrainOutput){
		// Read mode is changed while the device is still registered, before its connectivity
		// entries are reset below. After a failed open (mDevID 0) the hub's slot 0 is left alone.
		if(mDevID != 0){
			setReadMode(2);
		}
		
		// isOpen and directIO read this flag, so both report closed from here on.
		isConnected = false;

		if(mConnectivityManager != null){
			// Only this device's entry is cleared. The physical link is disconnected only when no
			// connected entries remain, so other devices on the same link stay up.
			mConnectivityManager.setConnectedList(0, mDevID);                
			if(mConnectivityManager.getConnectedListCnt() == 0){
				mConnectivityManager.disconnect(mNFCHandler);
			}
			if(mDevID != 0){
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);
				mConnectivityManager.setDeviceID(0, mDevID);
			}
			// Resetting to 0 makes a later open start fresh and makes a repeated close skip
			// setReadMode.
			mDevID = 0;
		}    
		
		super.closeService(timeout);
		
		return 0;
	}

	public boolean isOpen(){
		return isConnected;
	}

	public long getDeviceId(){
		return mDevID;
	}

	/**
	 * Returns 1006 without sending when not connected; otherwise it points the superclass at
	 * mDevID before sending.
	 */
	public long directIO(byte[] npSendData){
		long lresult = 0;

		if(isConnected){
			setCurrentDeviceID(mDevID);
			lresult = super.directIO(npSendData);
		}else
			lresult = 1006;

		return lresult;
	}

	public long getResult(){
		return 0;
	}

	/**
	 * Sets the current device first because the superclass call carries no device ID; closeService
	 * uses mode 2 and the connected handler uses mode 1.
	 */
	public long setReadMode(int iMode){
		setCurrentDeviceID(mDevID);
		return super.setReadMode(iMode);
	}

	public long getTransaction(){
		return super.getTransaction();
	}

	public long setTransaction(int bTransaction){
		return super.setTransaction(bTransaction);
	}
	
	public long selectForceConvertHIDInputDeviceTo(int in){
		return 0;
	}	

	/**
	 * Messages are handled on the looper of the thread that created this controller. Interruptions
	 * while queueing are only printed, so an event can be lost.
	 */
	private final Handler mNFCHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			Log.d(TAG, "mNFCHandler.handleMessage(" + msg + ")");

			switch (msg.what) {

			// The received byte array is wrapped as it is, without copying, in a DataEvent whose
			// source is this controller.
			case MPosProcess.MESSAGE_READ:		// data received
				byte[] npdata = (byte[])msg.obj;

				try {
					eventQueue.put( new DataEvent(MPosControllerNFC.this, npdata) );

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;

			case MPosProcess.MESSAGE_STATE_CHANGE:		// connectivity change

				// Status 2000 is queued only on a change from connected, so repeated STATE_NONE
				// messages produce a single event.
				if(msg.arg1 == MPosProcess.STATE_NONE){
					if(isConnected){
						isConnected = false;

						try {
							eventQueue.put( new StatusUpdateEvent(MPosControllerNFC.this, 2000) );
						} catch (InterruptedException e) {
							e.printStackTrace();
						}                	                        
					}        
				}

				if(msg.arg1 == MPosProcess.STATE_CONNECTED){

					// A connected message with no device ID (for example one that arrives after
					// closeService reset mDevID) closes again and posts STATE_NONE; because
					// isConnected is already false, that produces no status event.
					if(mDevID == 0){
						closeService(0);
						mNFCHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
					}else{                		
						// The runnables start before isConnected is set and before status 2001 is
						// queued, so the event consumer is running when that first status arrives.
						executeRunnbles();

						isConnected = true;

						try {
							eventQueue.put( new StatusUpdateEvent(MPosControllerNFC.this, 2001) );
						} catch (InterruptedException e) {
							e.printStackTrace();
						}                	                        

						setReadMode(1);                	
					}
				}         
				break;	
			}

			return false;
		}
	});  

	/**
	 * Each call submits one InputRunnable and one EventRunnable to the shared pool; the callbacks
	 * object is created only on the first call.
	 */
	public void executeRunnbles() {

		if( eventCallbacks == null )
			eventCallbacks = createEventCallbacks();

		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));

		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Core and maximum size are both MAXIMUN_POOL_SIZE with zero keep-alive, so tasks beyond four
	 * wait in the unbounded workQueue.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {

		if (this.threadPoolExecutor == null) {

			if( this instanceof MPosControllerNFC) {

				this.threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
						MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, this.workQueue);

			}
		}
		return this.threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts running tasks, then the loop waits in slices of timeout milliseconds,
	 * or 100 ms when timeout is 0, until the pool has terminated. An interrupt ends the wait, and
	 * the finally block clears the field so the next getThreadPoolExecutor builds a new pool.
	 */
	protected void shutdownThreadPool() {

		if (this.threadPoolExecutor != null) {

			this.threadPoolExecutor.shutdownNow();

			try {
				while (!this.threadPoolExecutor.awaitTermination((this.timeout > 0 ? this.timeout : 100), TimeUnit.MILLISECONDS))
					;

			} catch(InterruptedException e){

			} finally {

				this.threadPoolExecutor = null;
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
		return this.new MPosControllerNFCCallbacks();
	}

	/**
	 * Each fire method calls its listeners in registration order while holding that Vector's lock,
	 * so add and remove calls block until dispatch ends. An exception thrown by one listener skips
	 * the listeners after it.
	 */
	protected class MPosControllerNFCCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerNFC.this;
		}

		public void fireDataEvent(DataEvent e) {

			synchronized (dataListeners) {

				DataListener dataListener;

				for (int i = 0; i < dataListeners.size(); i++) {

					dataListener = (DataListener) dataListeners.elementAt(i);

					dataListener.dataOccurred(e);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent e) {

			synchronized (directIOListeners) {

				DirectIOListener directIOListener;

				for (int i = 0; i < directIOListeners.size(); i++) {

					directIOListener = (DirectIOListener) directIOListeners.elementAt(i);

					directIOListener.directIOOccurred(e);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent e) {

			synchronized (errorListeners) {

				ErrorListener errorListener;

				for (int i = 0; i < errorListeners.size(); i++) {

					errorListener = (ErrorListener) errorListeners.elementAt(i);

					errorListener.errorOccurred(e);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent e) {

			synchronized (outputCompleteListeners) {

				OutputCompleteListener outputCompleteListener;

				for (int i = 0; i < outputCompleteListeners.size(); i++) {

					outputCompleteListener = (OutputCompleteListener) outputCompleteListeners.elementAt(i);

					outputCompleteListener.outputCompleteOccurred(e);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent e) {

			synchronized (statusUpdateListeners) {

				StatusUpdateListener statusUpdateListener;

				for (int i = 0; i < statusUpdateListeners.size(); i++) {

					statusUpdateListener = (StatusUpdateListener) statusUpdateListeners.elementAt(i);

					statusUpdateListener.statusUpdateOccurred(e);
				}
			}
		}
	}

	/**
	 * Raw Vectors of listeners; each one is also used as the lock for its own add, remove and fire
	 * calls.
	 */
	protected Vector dataListeners = new java.util.Vector();
	protected Vector directIOListeners = new java.util.Vector();
	protected Vector errorListeners = new java.util.Vector();
	protected Vector outputCompleteListeners = new java.util.Vector();
	protected Vector statusUpdateListeners = new java.util.Vector();

	/**
	 * Duplicates are allowed, so a listener added twice is called twice, and removeElement drops
	 * only the first match.
	 */
	public void addDataListener(DataListener lst) {

		synchronized (this.dataListeners) {

			this.dataListeners.addElement(lst);
		}
	}

	public void removeDataListener(DataListener lst) {

		synchronized (this.dataListeners) {

			this.dataListeners.removeElement(lst);
		}
	}

	public void addDirectIOListener(DirectIOListener lst) {

		synchronized (this.directIOListeners) {

			this.directIOListeners.addElement(lst);
		}
	}

	public void removeDirectIOListener(DirectIOListener lst) {

		synchronized (this.directIOListeners) {

			this.directIOListeners.removeElement(lst);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener lst) {

		synchronized (this.statusUpdateListeners) {

			this.statusUpdateListeners.addElement(lst);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener lst) {

		synchronized (this.statusUpdateListeners) {

			this.statusUpdateListeners.removeElement(lst);
		}
	}
}
