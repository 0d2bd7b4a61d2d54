/*
 * Runs a card reader attached through a shared device hub, with openService claiming a device slot
 * and messages posted to mMSRHandler completing the connection. On STATE_CONNECTED with a nonzero
 * mDevID, the handler starts the input and event runnables on a static thread pool, queues status
 * 2001 and sets read mode 1. STATE_NONE after a connection queues status 2000. Card bytes from
 * MESSAGE_READ become DataEvents on the static eventQueue, which is handed to EventRunnable.
 * MPosControllerMSRCallbacks passes events to registered listeners, and closeService undoes the
 * slot bookkeeping while mDevID still holds the claimed ID.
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

public class MPosControllerMSR extends MPosControllerDevices {

	/**
	 * Used as both core and maximum size, so the pool keeps exactly this many threads and extra
	 * tasks wait in workQueue.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;
	private static final String TAG = "MPosControllerMSR";
	/**
	 * Static, so every instance shares one pool; getThreadPoolExecutor creates it lazily and
	 * shutdownThreadPool sets it back to null.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * These queues are static and shared by all instances; the handler puts status and data events
	 * on eventQueue.
	 */
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();
	private EventCallbacks eventCallbacks;

	/**
	 * Result of the last openService call: 1 when already connected, 1005 when the device search
	 * finds nothing, 1006 when no slot is usable or the handler check fails, 1001 when the
	 * interface type is 0.
	 */
	public long nRet = 0;
	/**
	 * 0 means no device slot is claimed; open and close reset it to 0 on failure.
	 */
	public int mDevID = 0;
	public boolean isConnected = false;
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	
	/**
	 * Built with no Looper argument, so messages run on the Looper of the thread that constructs
	 * this object.
	 */
	private final Handler mMSRHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			Log.d(TAG, "mMSRHandler.handleMessage(" + msg + ")");

			switch (msg.what) {

			// connection state changes
			case MPosProcess.MESSAGE_STATE_CHANGE:

				// Status 2000 is queued only on a change from connected, so repeated STATE_NONE
				// messages add no duplicate events.
				if (msg.arg1 == MPosProcess.STATE_NONE) {

					if (isConnected) {
						isConnected = false;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerMSR.this, 2000));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (msg.arg1 == MPosProcess.STATE_CONNECTED) {

					// A connect message with no claimed device closes the service and reposts
					// STATE_NONE; isConnected is already false then, so no 2000 event is queued.
					if (mDevID == 0) {
						closeService(0);
						mMSRHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0)
								.sendToTarget();
					} else {

						// The runnables are submitted before the 2001 event is queued, and
						// isConnected is set before setReadMode, which targets mDevID.
						executeRunnbles();

						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerMSR.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						setReadMode(1);
					}
				}

				break;

				// card data read by the MSR
				case MPosProcess.MESSAGE_READ:
					byte[] data = (byte[]) msg.obj;
					try {
						eventQueue.put(new DataEvent(MPosControllerMSR.this, data));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;

				}

				return false;
			}
	});

	@Override
	public long selectInterface(int type, String address) {

		return super.selectInterface(type, address);
	}

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * Succeeds only asynchronously: a 0 return means STATE_CONNECTED was posted, and isConnected
	 * turns true only when the handler processes it.
	 */
	public long openService(Context c) {

		nRet = 0;

		if (isConnected) {

			nRet = 1;
			return nRet;
		}

		nRet = super.openService(c, mMSRHandler);

		if (nRet != 0) {
			return nRet;
		}

		mServiceManager.setReaderQueue(readQueue);

		// When the hub reports no physically connected device, a device search runs, and an empty
		// or null result closes the service with 1005.
		if (mServiceManager.getConnectivityManager()
				.getCntPhysicallyconnectedList() == 0) {
			int[] devices = MPosControllerConfig.searchDevices();

			if (devices != null && devices.length > 0) {
				ByteBuffer bbList = ByteBuffer.allocate(devices.length);
				for (int i = 0; i < devices.length; i++) {
					bbList.put((byte) devices[i]);
				}
				bbList.array();
			} else {
				nRet = 1005;
				closeService(0);
				return nRet;
			}
		}

		// When mConnectivityManager is null, no slot is claimed and nRet stays 0.
		if (mConnectivityManager != null) {

			if (mInterfaceType != 0) {
				
				// take the first physically connected but unused device in 30..39
				for (int i = 30; i < 40; i++) {

					// mDevID takes the ID stored for the slot, not the index; for example, if slot
					// 31 holds a connected device whose connected entry is 0, its stored ID is
					// used.
					if(mConnectivityManager.getPhysicallyconnectedList(i) != 0
									&& mConnectivityManager.getConnectedList()[i] == 0) {
						mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
						break;
					}
				}

				if (mDevID != 0) {

					// A zero check posts STATE_CONNECTED to this object's own handler; any other
					// value releases the open with 1006.
					long check = mConnectivityHandler.checkInvalidHandler(
							mDevID, mInterfaceType, mAddress, mMSRHandler);

					if (check == 0) {

						mMSRHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0)
								.sendToTarget();
					} else {

						nRet = 1006;
						closeService(0);
					}

				} else {

					nRet = 1006;
					closeService(0);
				}

			} else {
				nRet = 1001;
			}
		}

		return nRet;
	}

	/**
	 * Same flow as openService(Context), but the caller names the slot; deviceID indexes
	 * getConnectedList, so it must lie within that array.
	 */
	public long openService(int deviceID, Context c) {

		nRet = 0;

		if (isConnected) {

			nRet = 1;
			return nRet;
		}

		nRet = super.openService(c, mMSRHandler);

		if (nRet != 0) {
			return nRet;
		}

		mServiceManager.setReaderQueue(readQueue);

		if (mServiceManager.getConnectivityManager()
				.getCntPhysicallyconnectedList() == 0) {
			int[] devices = MPosControllerConfig.searchDevices();

			if (devices != null && devices.length > 0) {
				ByteBuffer bbList = ByteBuffer.allocate(devices.length);
				for (int i = 0; i < devices.length; i++) {
					bbList.put((byte) devices[i]);
				}
				bbList.array();
			} else {
				nRet = 1005;
				closeService(0);
				return nRet;
			}
		}

		if (mConnectivityManager != null) {

			if (mInterfaceType == 0) {
				nRet = 1001;
			} else if (mInterfaceType == 0) {
				nRet = 1001;
			} else {

				// If the named slot is empty or already in use, mDevID keeps its earlier value,
				// which is 0 when nothing is open, and the open fails with 1006.
				if (mConnectivityManager.getPhysicallyconnectedList(deviceID) != 0
						&& mConnectivityManager.getConnectedList()[deviceID] == 0) {
					mDevID = mConnectivityManager
							.getPhysicallyconnectedList(deviceID);
				}

				if (mDevID != 0) {

					long check = mConnectivityHandler.checkInvalidHandler(
							mDevID, mInterfaceType, mAddress, mMSRHandler);

					if (check == 0) {
						mMSRHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0)
								.sendToTarget();
					} else {
						nRet = 1006;
						closeService(0);
					}

				} else {

					nRet = 1006;
					closeService(0);
				}
			}
		}

		return nRet;
	}

	/**
	 * The result of the superclass call is discarded, so this always returns 0.
	 */
	@Override
	public long setTimeout(int timeout) {

		super.setTimeout(timeout);

		return 0;
	}

	@Override
	public long closeService(int closeType) {

		// Read mode is set back to 2 before mDevID's slots are cleared, because setReadMode
		// targets mDevID. After a failed open (mDevID 0) the hub's slot 0 is left alone.
		if (mDevID != 0) {
			setReadMode(2);
		}

		isConnected = false;

		if (mConnectivityManager != null) {

			// Frees this device's connected-list entry; when mDevID is 0 the call is made with 0.
			mConnectivityManager.setConnectedList(0, mDevID);

			// The shared hub connection is dropped only when no device remains connected, so other
			// controllers on the same hub keep their link.
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mMSRHandler);
			}

			if (mDevID != 0) {
				mConnectivityHandler.setInterface(0, mDevID);
				mConnectivityHandler.setInterfaceAddress(null, mDevID);
				mConnectivityHandler.setHandler(null, mDevID);

				mConnectivityManager.setDeviceID(0, mDevID);
			}
			mDevID = 0;
		}

		// Passes this class's private timeout field, which nothing shown here changes from 0.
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

	/**
	 * Returns 1006 when not connected; otherwise the data goes to the claimed device by setting it
	 * as the current device first.
	 */
	@Override
	public long directIO(byte[] data) {
		if (isConnected) {
			setCurrentDeviceID(mDevID);
			return super.directIO(data);
		} else {
			return 1006;
		}
	}

	@Override
	public long setReadMode(int mode) {
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	@Override
	public long getTransaction() {
		return super.getTransaction();
	}

	@Override
	public long setTransaction(int type) {

		return super.setTransaction(type);
	}

	/**
	 * Returns 0 without consulting the device.
	 */
	@Override
	public long getResult() {

		return 0;
	}

	/**
	 * Returns 0 for any deviceType without doing anything.
	 */
	@Override
	public long selectForceConvertHIDInputDeviceTo(int deviceType) {

		return 0;
	}

	/**
	 * Callbacks are created once per instance, but each call submits two more runnables to the
	 * fixed pool of 4, so repeated connections can fill the pool.
	 */
	public void executeRunnbles() {

		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		getThreadPoolExecutor().execute(
				new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Synchronized on the instance while guarding a static field, so two instances can still race
	 * to create the pool.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null && (this instanceof MPosControllerMSR)) {
			threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
					MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}

		return threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts running tasks, then waiting repeats in steps of timeout ms, or 100 ms
	 * when timeout is 0, until termination. An interrupt ends the wait early; the field is then
	 * nulled so the next getThreadPoolExecutor builds a fresh pool. inputQueue and printQueue are
	 * not cleared.
	 */
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdownNow();
			try {
				while (!threadPoolExecutor.awaitTermination(
						(timeout > 0) ? timeout : 100, TimeUnit.MILLISECONDS))
					;
			} catch (InterruptedException ie) {
			} finally {
				threadPoolExecutor = null;
			}

		}

		eventQueue.clear();
		workQueue.clear();
	}

	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerMSRCallbacks();
	}

	/**
	 * Add and remove lock each Vector itself, the same lock the fire methods hold while iterating.
	 * A listener added twice is called twice, and remove drops only its first occurrence.
	 */
	protected Vector dataListeners = new Vector();
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	public void addDataListener(DataListener listener) {
		synchronized (dataListeners) {
			dataListeners.addElement(listener);
		}
	}

	public void removeDataListener(DataListener listener) {
		synchronized (dataListeners) {
			dataListeners.removeElement(listener);
		}
	}

	public void addDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(listener);
		}
	}

	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(listener);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(listener);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(listener);
		}
	}

	/**
	 * Each fire method calls listeners while holding that list's lock. A listener running long
	 * delays add and remove calls from other threads until it returns.
	 */
	protected class MPosControllerMSRCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			return MPosControllerMSR.this;
		}

		@Override
		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
				}
			}
		}

		@Override
		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					((DirectIOListener) directIOListeners.elementAt(i))
							.directIOOccurred(e);
				}
			}
		}

		@Override
		public void fireErrorEvent(ErrorEvent e) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					((ErrorListener) errorListeners.elementAt(i))
							.errorOccurred(e);
				}
			}
		}

		@Override
		public void fireOutputCompleteEvent(OutputCompleteEvent e) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					((OutputCompleteListener) outputCompleteListeners
							.elementAt(i)).outputCompleteOccurred(e);
				}
			}
		}

		@Override
		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(i))
							.statusUpdateOccurred(e);
				}
			}
		}
	}

}
