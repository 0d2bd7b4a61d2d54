/*
 * Drives a display device over a shared connection. openService picks a device ID that is
 * physically connected but not yet in use and registers mBCDHandler for it. When the handler later
 * receives the connected state, it starts an input worker and an event worker on a static thread
 * pool. Each display and directIO call first checks isConnected and returns 1006 when it is false.
 * The display calls then build a command buffer from CommandDisplay prefixes plus a payload and
 * write it with the same handler. State changes become StatusUpdateEvents on the static
 * eventQueue, and the callbacks class passes events to the listener vectors.
 */
package com.bixolon.mpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.printer.property.CodePageManager;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.utility.CommandDisplay;
import com.bixolon.mpos.utility.MPosProcess;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerBCD extends MPosControllerDevices {
	
	private static final String TAG = "MPosControllerBCD";
	//所有EVENT同步列序加入執行
	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	//接收輸入資料
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	//執行緒池
	//Runnable所有執行緒工作資料
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Given to InputRunnable together with inputQueue when the workers start.
	 */
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	
	//執行緒數
	protected static final int MAXIMUN_POOL_SIZE = 4;
	//執行緒池管理
	private static ThreadPoolExecutor threadPoolExecutor;
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	//event監聽
	private EventCallbacks eventCallbacks;
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
	
	/**
	 * Overwritten by each openService call and returned at the end, so it holds the code of the
	 * latest open attempt.
	 */
	public long nRet = 0L;				///<Result Long Type	
	/**
	 * Zero means no device has been chosen; openService fills it from the physically connected
	 * list and closeService uses it to clear that device's slots.
	 */
	public int mDevID = 0;
	/**
	 * Set true only by the handler after a connected message with a nonzero device ID; set false
	 * on message 1000 and by closeService.
	 */
	public boolean isConnected = false;
	private int timeout = 0;
	CountDownTimer mCountDownTimer = null;
	/**
	 * UPPER_LINE and LOWER_LINE are the only LineStyle values displayStringAtLine acts on.
	 */
	public final int UPPER_LINE = 0x31;
	public final int LOWER_LINE = 0x32;
	
	private final Handler mBCDHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mBCDHandler.handleMessage("+msg+")");
			switch(msg.what) {
			case MPosProcess.MESSAGE_READ:
				final byte[] readBuf = (byte[]) msg.obj;
				break;
			case MPosProcess.MESSAGE_STATE_CHANGE: {
				// The isConnected check means a run of 1000 messages queues just one 2000 status
				// event.
				if(msg.arg1==1000&&isConnected){
					isConnected = false;
					try {
						eventQueue.put(new StatusUpdateEvent(MPosControllerBCD.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// With no device chosen, the service is closed and a STATE_NONE message is posted
				// back to this same handler; otherwise the workers start before isConnected
				// becomes true, and then status 2001 is queued.
				if(msg.arg1==1002){
					if(mDevID==0){
						closeService(0);
						mBCDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
					}else{
						executeRunnbles();
						isConnected = true;
						try {
							eventQueue.put(new StatusUpdateEvent(MPosControllerBCD.this, 2001));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			}
			// Returning false from a Handler.Callback lets the Handler's own handleMessage run as
			// well.
			return false;
		}
	});
	
	/**
	 * The listener vectors are created here; every add, remove and fire method locks on them, so
	 * they must exist before any listener call.
	 */
	public MPosControllerBCD() {
		super();
		dataListeners = new Vector();
		directIOListeners = new Vector();
		errorListeners = new Vector();
		outputCompleteListeners = new Vector();
		statusUpdateListeners = new Vector();
	}
	
	public long selectInterface(int InterfaceType, String Address) {
		return super.selectInterface(InterfaceType, Address);
	}

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}
	
	/**
	 * Returns 1 at once if already connected. When the superclass open fails, its code is returned
	 * unchanged.
	 */
	public long openService(Context context){
		nRet = 0L;
		if(isConnected){
			nRet = 1L;
		}else{
			nRet = super.openService(context,mBCDHandler);
			if(nRet!=0L){return nRet;}
			mServiceManager.setReaderQueue(readQueue);
			// With nothing physically connected, a device search runs; an empty or null result
			// sets 1005 and closes the service, but the method goes on.
			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList()==0){
				int[] IDList = MPosControllerConfig.searchDevices();
	            
				if(IDList!=null && IDList.length>0){
		            ByteBuffer bb = ByteBuffer.allocate(IDList.length);
		            for(int i = 0; i < IDList.length; i++){
		                bb.put((byte)IDList[i]);
		            }
				}else{nRet = 1005L;closeService(0);}
			}
			if(mConnectivityManager!=null){
				//TYPE AND ADDRESS INCORRECT
				if(mInterfaceType==0){
					nRet = 1001L;
					return nRet;
				}else{
					// Scans IDs 0x6E through 0x77 and keeps the value listed for the first ID that
					// is physically connected and whose connected-list entry is 0.
					for(int i=0x6E;i<0x78;i++){
			    		if(mConnectivityManager.getPhysicallyconnectedList(i)!=0){
			    			if(mConnectivityManager.getConnectedList()[i]==0){
				    			mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
					    		break;
			    			}
			    		}
			    	}
					if(mDevID!=0){
						// The connected message is only queued here, so isConnected is set later
						// by the handler; isOpen can still be false right after this returns 0.
						if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress,mBCDHandler)==0L){
							mBCDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						}else{
							nRet = 1006L;
							closeService(0);
							return nRet;
						}
					}else{
						nRet = 1006L;
						closeService(0);
						return nRet;
					}
				}
			}
		}
		return nRet;
	}
	
	/**
	 * Same as the first overload except that the given DeviceID is checked directly instead of
	 * being scanned for, and the 1005 and 1006 paths do not call closeService.
	 */
	public long openService(int DeviceID,Context context){
		nRet = 0L;
		if(isConnected){
			nRet = 1L;
		}else{
			nRet = super.openService(context,mBCDHandler);
			if(nRet!=0L){return nRet;}
			mServiceManager.setReaderQueue(readQueue);
			if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList()==0){
				int[] IDList = MPosControllerConfig.searchDevices();
	            
				if(IDList!=null && IDList.length>0){
		            ByteBuffer bb = ByteBuffer.allocate(IDList.length);
		            for(int i = 0; i < IDList.length; i++){
		                bb.put((byte)IDList[i]);
		            }
				}else{nRet = 1005L;}
			}
			if(mInterfaceType==0){
				nRet = 1001L;
				return nRet;
			}else{
				if(mInterfaceType==0){
					nRet = 1001L;
					return nRet;
				}else{
		    		if(mConnectivityManager.getPhysicallyconnectedList(DeviceID)!=0){
		    			// DeviceID indexes the connected-list array directly, so it must lie
		    			// within that array's bounds.
		    			if(mConnectivityManager.getConnectedList()[DeviceID]==0){
			    			mDevID = mConnectivityManager.getPhysicallyconnectedList(DeviceID);
			    		}
		    		}
					if(mDevID!=0){
						if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress,mBCDHandler)==0L){
							mBCDHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						}else{
							nRet = 1006L;
						}
					}else{
						nRet = 1006L;
					}
				}
			}
		}
		return nRet;
	}
	
	/**
	 * Clears this device's connected slot and disconnects the shared link only once no device is
	 * still connected. It then resets the interface, address, handler and device ID for mDevID.
	 * The superclass receives the timeout field and the method always returns 0.
	 */
	public long closeService(int timeout) {
		isConnected = false;
		if(mConnectivityManager!=null){
			mConnectivityManager.setConnectedList(0, mDevID);
			if(mConnectivityManager.getConnectedListCnt()==0){
				mConnectivityManager.disconnect(mBCDHandler);
			}
			mConnectivityHandler.setInterface(0, mDevID);
    		mConnectivityHandler.setInterfaceAddress(null, mDevID);
    		mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0, mDevID);
		}
		super.closeService(this.timeout);
		return 0L;
	}
	
	public long setTimeout(int timeout){
		super.setTimeout(timeout);
		return 0L;
	}

	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		return mDevID;
	}

	public long directIO(byte[] data) {
		if(isConnected){
			// Selects this device as the current one first so that the superclass write goes to
			// it.
			setCurrentDeviceID(mDevID);
			return super.directIO(data);
		}else{
			return 1006L;
		}
	}

	/**
	 * Selects this device like directIO, but does not check isConnected.
	 */
	public long setReadMode(int readMode) {
		setCurrentDeviceID(mDevID);
		return super.setReadMode(readMode);
	}

	public long getResult() {
		return 0;
	}

	public long getTransaction() {
		return super.getTransaction();
	}

	@SuppressWarnings("static-access")
	public long setTransaction(int transactionType) {
		return super.setTransaction(transactionType);
	}
	
	public long selectForceConvertHIDInputDeviceTo(int ConversionType) {
		return 0;
    }
	
	public long clearScreen(){
		// Returns 1006 when not connected and 1000 when the service or connectivity manager is
		// absent, the same order every display method uses.
		if(!isConnected){return 1006L;}
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
			return 1000L;
		}
		mServiceManager.getConnectivityManager().write(CommandDisplay.CLEAR_DISPLAY, mBCDHandler);
		return 0L;
	}
	
	public long displayString(String string){
		if(!isConnected){return 1006L;}
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
            return 1000L;
        }

		// Uses the platform default charset, unlike displayStringAtLine which encodes through
		// CodePageManager; a null string throws here.
		byte[] stringBytes = string.getBytes();
		// Text first, then the line-feed command, so the buffer is exactly the sum of both
		// lengths.
		ByteBuffer b = ByteBuffer.allocate(CommandDisplay.LINE_FEED.length + stringBytes.length);
		b.put(stringBytes);
		b.put(CommandDisplay.LINE_FEED);
		mServiceManager.getConnectivityManager().write(b.array(), mBCDHandler);
		
		return 0L;
	}
	
	public long displayStringAtLine(int LineStyle, String inputData){
		if (!isConnected) return 1006L;
        if (mServiceManager == null || mServiceManager.getConnectivityManager() == null){
            return 1000L;
        }
        // Null or empty text, or any other LineStyle, writes nothing and still returns 0.
        if (inputData != null && inputData.length() > 0) {
            if (LineStyle == UPPER_LINE || LineStyle == LOWER_LINE) {
                final byte[] data = CodePageManager.getBytes(inputData, Locale.getDefault(),
                        mServiceManager.getCodepage());
                // The buffer is sized from the upper-line prefix, so the lower-line prefix must
                // not be longer or put overflows.
                ByteBuffer b = ByteBuffer.allocate(CommandDisplay.WRITE_STRING_TO_UPPER_LINE.length
                                + data.length + CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST.length);
                if (LineStyle == UPPER_LINE) {
                    b.put(CommandDisplay.WRITE_STRING_TO_UPPER_LINE);
                } else {
                    b.put(CommandDisplay.WRITE_STRING_TO_LOWER_LINE);
                }
                b.put(data);
                b.put(CommandDisplay.MOVE_CURSOR_TO_LEFT_MOST);
                mServiceManager.getConnectivityManager().write(b.array(), mBCDHandler);
            }
        }

		return 0L;
	}
	
	public long storeImage(String FileName, int Width, int ImageID){
		if(!isConnected){return 1006L;}
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
            return 1000L;
        }
		// Accepts only a width up to the service maximum and an ImageID of at most 5; anything
		// else writes nothing and returns 0. This overload returns 0 whatever the inner storeImage
		// returns.
		if(Width<=mServiceManager.getBCDStoreImageMaxWidth()&&ImageID<=5){
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = 1;
	        // The file is decoded at full size as RGB_565; an OutOfMemoryError is logged and the
	        // method still returns 0.
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        Bitmap bitmap = null;
	        try{
	        	bitmap = BitmapFactory.decodeFile(FileName, options);
                storeImage(bitmap, Width, ImageID);
            } catch (OutOfMemoryError e){
            	e.printStackTrace();
            }
		}
		return 0L;
	}
	
	public long storeImage(Bitmap Bitmap, int Width, int ImageID){
		if(!isConnected){return 1006L;}
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
            return 1000L;
        }
		if(Width<=mServiceManager.getBCDStoreImageMaxWidth()&&ImageID<=5){
			final byte[] imageData;
			try {
	            // Any RuntimeException during conversion, including one from a null bitmap,
	            // returns 1004 before anything is written.
	            imageData = BitmapManager.bitmap2printerData(Bitmap, Width, 80, 0);
			} catch (RuntimeException e) {
				e.printStackTrace();
	            Log.e(TAG, e.toString());
	            return 1004L;
	        }
			final int lineSize = BitmapManager.getBitmapHeight(Bitmap, Width);

			// The layout is the store prefix, then the image ID, bytes per row, row count and the
			// converted image data, which accounts for the three extra bytes.
			ByteBuffer b = ByteBuffer.allocate(imageData.length + 3 + CommandDisplay.BCD_IMAGE_STORE.length);
			b.put(CommandDisplay.BCD_IMAGE_STORE);
			b.put((byte)ImageID);
			//this is a byte-by-byte arrangement, Width must be divided by 8
			b.put((byte)(Width/8));
			// Cast to a byte, so a height above 255 wraps, for example 300 becomes 44.
			b.put((byte) lineSize);
			b.put(imageData);
			mServiceManager.getConnectivityManager().write(b.array(), mBCDHandler);
		}
		return 0L;
	}
	
	public long clearImage(boolean ClearAll, int ImageID){
		if(!isConnected){return 1006L;}
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
            return 1000L;
		}
		ByteBuffer b = ByteBuffer.allocate(1 + CommandDisplay.BCD_IMAGE_REMOVE.length);
		// Clear-all sends its prefix followed by 0x05; otherwise the single-image prefix is
		// followed by ImageID, which is not range-checked here.
		if(ClearAll){
			b.put(CommandDisplay.BCD_IMAGE_REMOVE_ALL);
			b.put((byte) 0x05);
		}else{
			b.put(CommandDisplay.BCD_IMAGE_REMOVE);
			b.put((byte) ImageID);
		}
		mServiceManager.getConnectivityManager().write(b.array(), mBCDHandler);
		return 0L;
	}

	public long displayImage(int ImageID, int nXpos, int nYpos){
		if(!isConnected){return 1006L;}
		if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
            return 1000L;
		}
		// The layout is the display prefix, then the image ID, X and Y, each cast to one byte, so
		// coordinates above 255 wrap.
		ByteBuffer b = ByteBuffer.allocate(3 + CommandDisplay.BCD_IMAGE_DISPLAY.length);
		
		b.put(CommandDisplay.BCD_IMAGE_DISPLAY);
		b.put((byte) ImageID);
		
		b.put((byte) nXpos);
		b.put((byte) nYpos);
		mServiceManager.getConnectivityManager().write(b.array(), mBCDHandler);
		return 0L;
	}
	
	/**
	 * The callbacks are created once and reused. Each call from the handler submits two more
	 * tasks, and with four threads any tasks past the fourth wait in workQueue.
	 */
	public void executeRunnbles() {
		if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }
        getThreadPoolExecutor().execute(
                new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(
                new EventRunnable(eventQueue));
    }
	
	//取得執行緒池
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        // Fixed pool: core and maximum are both four, with a keep-alive of 0 and an unbounded
        // workQueue.
        if (threadPoolExecutor == null) {
            if (this instanceof MPosControllerBCD) {
                threadPoolExecutor =
                        new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
            }
        }
        return threadPoolExecutor;
    }
    
  //重置關閉Runnable所有工作佇列，直到所有佇列清空
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                while (true) {
                    try {
                        if (threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {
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
        eventQueue.clear();
        workQueue.clear();
    }
    
	public EventCallbacks getEventCallbacks(){
        return eventCallbacks;
    }
	
	/**
	 * Factory that executeRunnbles calls once; a subclass can override it to supply its own
	 * callbacks.
	 */
	protected EventCallbacks createEventCallbacks() {
        return new MPosControllerBCDCallbacks();
    }
	/**
	 * Each fire method holds the matching vector's lock while calling the listeners in order, so
	 * an add or remove on another thread waits until that dispatch ends.
	 */
	protected class MPosControllerBCDCallbacks implements EventCallbacks{
		
		public MPosControllerDevices getEventSource(){
			return MPosControllerBCD.this;
		}
		public void fireDataEvent(DataEvent e) {
			synchronized (dataListeners){
				for (int i = 0; i < dataListeners.size(); i++){
					((DataListener)dataListeners.elementAt(i)).dataOccurred(e);}
			}
		}
		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners){
				for (int i = 0; i < directIOListeners.size(); i++){
					((DirectIOListener)directIOListeners.elementAt(i)).directIOOccurred(e);}
			}
		}
		public void fireErrorEvent(ErrorEvent e){
			synchronized (errorListeners){
				for (int i = 0; i < errorListeners.size(); i++){
					((ErrorListener)errorListeners.elementAt(i)).errorOccurred(e);}
			}
		}
		public void fireOutputCompleteEvent(OutputCompleteEvent e){
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++){
					((OutputCompleteListener)outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);}
			}
		}
		public void fireStatusUpdateEvent(StatusUpdateEvent e) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++){
					((StatusUpdateListener)statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);}
			}
		}
	}
	/** Data event listeners. */
    protected Vector dataListeners;
    /**
     * Vector does not reject duplicates, so a listener added twice is called twice, and one
     * removeElement call drops only its first entry.
     */
    public void addDataListener(final DataListener l){
        synchronized (dataListeners) {
            dataListeners.addElement(l);
        }
    }
    public void removeDataListener(final DataListener l){
        synchronized (dataListeners) {
            dataListeners.removeElement(l);
        }
    }
	
    protected Vector directIOListeners;
    public void addDirectIOListener(final DirectIOListener listener){
        synchronized (directIOListeners) {
            directIOListeners.addElement(listener);
        }
    }
    public void removeDirectIOListener(final DirectIOListener listener){
        synchronized (directIOListeners) {
            directIOListeners.removeElement(listener);
        }
    }
    
    protected Vector errorListeners;
    protected Vector outputCompleteListeners;
    
    protected Vector statusUpdateListeners;
    public void addStatusUpdateListener(final StatusUpdateListener listener){
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(listener);
        }
    }
    public void removeStatusUpdateListener(final StatusUpdateListener listener){
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(listener);
        }
    }
}
