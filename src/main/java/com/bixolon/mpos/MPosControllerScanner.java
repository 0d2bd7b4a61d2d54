/*
 * Scanner controller for a mPOS hub. openService opens the base service with this class's Handler,
 * claims a device ID that is physically connected but not yet marked connected, and posts
 * STATE_CONNECTED to that Handler. The Handler then starts the input and event runnables, sets the
 * connected flag and queues status event 2001; a later STATE_NONE queues 2000, and MESSAGE_READ
 * bytes are queued as DataEvents. EventRunnable is given eventQueue, and the inner callbacks class
 * passes each event type to its listener Vector. The queues, work queue and pool are static, so
 * every instance in the process shares them.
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

public class MPosControllerScanner extends MPosControllerDevices   {
    private static final String TAG = MPosControllerScanner.class.getSimpleName();

    /**
     * Static and public: the Handler puts events here from any instance, and executeRunnbles hands
     * this same queue to EventRunnable.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<>();

    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<>();

    /**
     * Used as both core and maximum size, so the pool keeps exactly this many threads once they
     * are started.
     */
    protected static final int MAXIMUN_POOL_SIZE                    = 4;

    protected static final LinkedBlockingQueue<Runnable> workQueue  = new LinkedBlockingQueue<>();
    /**
     * Created lazily by getThreadPoolExecutor and set back to null by shutdownThreadPool, so the
     * pool can be rebuilt after a shutdown.
     */
    private static ThreadPoolExecutor threadPoolExecutor            = null;


    protected static final LinkedBlockingQueue<PrintJob> printQueue    = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Integer>  outputIDQueue = new LinkedBlockingQueue<>();

    private EventCallbacks eventCallbacks = null;

    /** variable for returned data **/
    public long nRet        = 0;
    /**
     * 0 means no device is claimed. openService sets it to a value read from the
     * physically-connected list, and closeService resets it after releasing that entry.
     */
    public int  mDevID      = 0;  //Device ID

    public boolean isConnected = false;

    /**
     * Read by shutdownThreadPool as its wait step; 0 or a negative value makes it wait in 100 ms
     * steps instead.
     */
    private int timeout = 0;
    CountDownTimer mCountDownTimer = null;

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<>();

    /**
     * Runs on the thread whose Looper this Handler was built on, so isConnected changes here
     * happen after openService has already returned.
     */
    private final Handler mScannerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            Log.d(TAG, "mScannerHandler.handleMessage(" + msg + ")");

            switch (msg.what) {
                case MPosProcess.MESSAGE_STATE_CHANGE: // device state
                    // The isConnected guard makes repeated STATE_NONE messages queue only one 2000
                    // event per connection.
                    if(msg.arg1 == MPosProcess.STATE_NONE){
                        if(isConnected){
                            isConnected = false;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerScanner.this, 2000));
                            } catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }

                    if(msg.arg1 == MPosProcess.STATE_CONNECTED) {
                        // A CONNECTED message with no claimed ID is undone: the service is closed
                        // and STATE_NONE is posted. Because closeService has already cleared
                        // isConnected, that STATE_NONE queues no 2000 event.
                        if(mDevID == 0){
                            closeService(0);
                            mScannerHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
                        }else{
                            // Order matters: the runnables are started first, then the flag and
                            // the 2001 event, and last setReadMode(1), which targets mDevID
                            // through setCurrentDeviceID.
                            executeRunnbles();
                            isConnected = true;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosControllerScanner.this, 2001));
                            } catch (InterruptedException e) { e.printStackTrace(); }
                            setReadMode(1);
                        }
                    }
                    break;

                case MPosProcess.MESSAGE_READ: // data read
                    // The message object must be a byte array; any other type throws
                    // ClassCastException here.
                    byte[] readBuf = (byte[]) msg.obj;
                    try {
                        eventQueue.put(new DataEvent(MPosControllerScanner.this, readBuf));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage after this callback.
            return false;
        }
    });

    /**
     * Raw Vectors, each guarded by synchronizing on itself in add, remove and the fire methods.
     */
    protected Vector dataListeners              = new Vector();
    protected Vector directIOListeners          = new Vector();
    protected Vector errorListeners             = new Vector();
    protected Vector outputCompleteListeners    = new Vector();
    protected Vector statusUpdateListeners      = new Vector();

    public MPosControllerScanner(){};

    @Override
    public long selectInterface(int interfaceType, String strAddress)  {
        return super.selectInterface(interfaceType, strAddress);
    }

    @Override
    public int getCurrentDeviceID() {
        return mDevID;
    }

    /**
     * Returns 1 if already connected, or the base openService result if it is non-zero. It returns
     * 1005 when no device is found, 1006 when no free slot is found or the handler check fails,
     * and 1001 when the interface type is 0. A 0 result means the connection is only completed
     * once the Handler processes STATE_CONNECTED.
     */
    public long openService (Context context){
        nRet = 0;

        if(isConnected){
            nRet = 1;
        }else{
            nRet = super.openService(context, mScannerHandler);
            if(nRet != 0)
                return nRet;

            mServiceManager.setReaderQueue(readQueue);

            // The device search runs only when the manager counts no physically connected devices.
            // A null or empty result closes the service and returns 1005.
            if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                /** search all connected devices on device**/
                int[] connectedDevs = MPosControllerConfig.searchDevices();

                if (connectedDevs != null && connectedDevs.length > 0) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(connectedDevs.length);
                    for (int i = 0; i < connectedDevs.length; i++) {
                        // The byte cast keeps only the low 8 bits of each ID.
                        byteBuffer.put((byte)connectedDevs[i]);
                    }
                    byteBuffer.array();
                }else{
                    nRet = 1005;
                    closeService(0);
                    return nRet;
                }
            }

            if(mConnectivityManager != null) {
                if (mInterfaceType != 0) {

                    /**Allocate current device ID to unconnected**/
                    for(int i = 40; i < 50; i++){
                        if((mConnectivityManager.getPhysicallyconnectedList(i) != 0) && (mConnectivityManager.getConnectedList()[i] == 0)){
                            mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                            break;
                        }
                    }

                    if(mDevID != 0){
                        // On a 0 check result, the connection is finished asynchronously by
                        // posting to this object's own Handler rather than by setting isConnected
                        // here.
                        if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScannerHandler) == 0) {
                            mScannerHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
                        }else{
                            nRet = 1006;
                            closeService(0);
                        }
                    }else{
                        nRet = 1006;
                        closeService(0);
                    }


                } else {
                    nRet = 1001;
                }
            }

        }

        return nRet;
    }

    /**
     * Works like openService(Context), but only the given ID is tried. deviceID indexes
     * getConnectedList() directly, so it must lie within that array.
     */
    public long openService (int deviceID, Context context) {
        nRet = 0;

        if(isConnected){
            nRet = 1;
        }else {

            nRet = super.openService(context, mScannerHandler);
            if(nRet != 0)
                return nRet;

            mServiceManager.setReaderQueue(readQueue);

            if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
                /** search all connected devices on device**/
                int[] connectedDevs = MPosControllerConfig.searchDevices();
                if (connectedDevs != null && connectedDevs.length > 0) {
                    ByteBuffer byteBuffer = ByteBuffer.allocate(connectedDevs.length);
                    for (int i = 0; i < connectedDevs.length; i++) {
                        byteBuffer.put((byte) connectedDevs[i]);
                    }
                    byteBuffer.array();

                } else {
                    nRet = 1005;
                    closeService(0);
                    return nRet;
                }
            }

            if (mConnectivityManager != null) {

                if (mInterfaceType != 0) {

                    /**Allocate current device ID to unconnected**/
                    if((mConnectivityManager.getPhysicallyconnectedList(deviceID) != 0) && (mConnectivityManager.getConnectedList()[deviceID] == 0)){
                        // If the given slot is absent or already taken, mDevID stays at the 0 left
                        // by construction or the last closeService, and the branch below returns
                        // 1006.
                        mDevID = mConnectivityManager.getPhysicallyconnectedList(deviceID);
                    }

                    if(mDevID != 0){
                        if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mScannerHandler) == 0) {
                            mScannerHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
                        }else{
                            nRet = 1006;
                            closeService(0);
                        }
                    }else{
                        nRet = 1006;
                        closeService(0);
                    }


                } else {
                    nRet = 1001;
                }
            }

        }

        return nRet;
    }

    public long setTimeout (final int timeout) {
        super.setTimeout(timeout);
        return 0;
    }

    /**
     * setReadMode(2) runs before the entry is released because it addresses the device through
     * mDevID. The interface is disconnected only once no connected entries remain, so other
     * devices sharing it keep their link.
     */
    public long closeService (final int timeout) {
        // After a failed open (mDevID 0) the hub's slot 0 is left alone.
        if (mDevID != 0) {
            setReadMode(2);
        }
        isConnected = false;

        if(mConnectivityManager != null) {
            // Writes 0 into this device's entry of the connected list, which frees it for the next
            // openService scan.
            mConnectivityManager.setConnectedList(0, mDevID);   //update connected list
            if (mConnectivityManager.getConnectedListCnt() == 0)
                mConnectivityManager.disconnect(mScannerHandler);            //disconnect connected device from interface

            /** Refresh Interface infomation **/
            if (mDevID != 0) {
                // Per-device interface type, address, handler and ID are cleared only for a real
                // claimed device.
                mConnectivityHandler.setInterface(0, mDevID);
                mConnectivityHandler.setInterfaceAddress(null, mDevID);
                mConnectivityHandler.setHandler(null, mDevID);
                mConnectivityManager.setDeviceID(0, mDevID);
            }
            // Reset only when a connectivity manager exists; the base closeService follows in
            // every case.
            mDevID = 0;
        }

        super.closeService(this.timeout);

        return 0;
    }

    public boolean isOpen () {
        return isConnected;
    }


    public long getDeviceId() {
        return mDevID;
    }

    public long getResult () {return 0;};

    /**
     * Fails with 1006 while not connected. Otherwise it selects this scanner's device before the
     * base call, since that call works on the current device.
     */
    public long directIO(byte[] apdu) {
        if(isConnected){
            setCurrentDeviceID(mDevID);
            return super.directIO(apdu);
        }

        return 1006;
    }

    /**
     * The current device is reset each time because the base class may have been pointed at
     * another device since.
     */
    public long setReadMode(int readMode){
        setCurrentDeviceID(mDevID);
        return super.setReadMode(readMode);
    }

    public long getTransaction() {
        return super.getTransaction();
    }

    public long setTransaction(int mode) {
        return super.setTransaction(mode);
    }

    /**
     * Returns 0 and changes nothing.
     */
    public long selectForceConvertHIDInputDeviceTo(int mode) {
        return 0;
    }


    /**
     * The callbacks object is created once and reused. Each call submits two more tasks to the
     * shared pool: an InputRunnable over inputQueue and printQueue, and an EventRunnable over
     * eventQueue.
     */
    public void executeRunnbles(){

        if (eventCallbacks == null)
            eventCallbacks = createEventCallbacks();

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Synchronized so that two first calls cannot each build a pool. With an unbounded work queue,
     * tasks beyond the thread count wait in workQueue instead of being rejected.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {

        if (threadPoolExecutor == null && this instanceof MPosControllerScanner) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts the running tasks, and the loop keeps waiting until every thread has
     * ended. An interrupt of the caller stops the wait early, and the finally block still drops
     * the pool. Afterwards only eventQueue and workQueue are emptied; inputQueue, printQueue and
     * outputIDQueue keep their contents.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                final int effectiveTimeout = (timeout > 0) ? timeout : 100;
                boolean terminated = false;
                while (!terminated) {
                    terminated = threadPoolExecutor.awaitTermination(effectiveTimeout, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException ex1) {
                // stop waiting; the pool is dropped below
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
        return new MPosControllerScannerCallbacks();
    }

    /**
     * Events queued with this scanner as source reach its listeners through this object, and
     * getEventSource returns the outer scanner.
     */
    protected class MPosControllerScannerCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosControllerScanner.this;
        }

        /**
         * The listener Vector stays locked for the whole loop, so add and remove calls from other
         * threads wait until every listener has returned. Calls from inside a listener re-enter
         * the lock.
         */
        public void fireDataEvent(DataEvent e) {
            synchronized(dataListeners) {
                for(int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener) dataListeners.elementAt(i)).dataOccurred(e);
                }
            }
        }

        public void fireDirectIOEvent(DirectIOEvent e) {
            synchronized(directIOListeners) {
                for(int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener) directIOListeners.elementAt(i)).directIOOccurred(e);
                }
            }
        }

        public void fireErrorEvent(ErrorEvent e) {
            synchronized(errorListeners) {
                for(int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener) errorListeners.elementAt(i)).errorOccurred(e);
                }
            }
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
            synchronized(outputCompleteListeners) {
                for(int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener) outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
                }
            }
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized(statusUpdateListeners) {
                for(int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
                }
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice gets each event twice. removeElement drops
     * only the first matching entry.
     */
    public void addDataListener(DataListener l) {
        synchronized(dataListeners) {
            dataListeners.addElement(l);
        }
    }

    public void removeDataListener(DataListener l) {
        synchronized(dataListeners) {
            dataListeners.removeElement(l);
        }
    }


    /**
     * Same locking and duplicate rules as the data listeners, for the Vector read by
     * fireDirectIOEvent.
     */
    public void addDirectIOListener(DirectIOListener l) {
        synchronized(directIOListeners) {
            directIOListeners.addElement(l);
        }
    }

    public void removeDirectIOListener(DirectIOListener l) {
        synchronized(directIOListeners) {
            directIOListeners.removeElement(l);
        }
    }

    /**
     * Status events 2000 and 2001 from the Handler reach listeners registered here.
     */
    public void addStatusUpdateListener(StatusUpdateListener l) {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.addElement(l);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener l) {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.removeElement(l);
        }
    }

}
