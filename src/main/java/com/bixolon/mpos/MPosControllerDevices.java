/*
 * Holds the connection settings for a controller and drives a shared service manager with them.
 * selectInterface parses an address into static fields, openService creates or reuses the static
 * ServiceManager and connects with those fields, and closeService releases it once nothing is left
 * connected. Interface type, address, port and command mode are static, so every instance reads
 * and overwrites the same values; device ID, transaction state and page mode belong to each
 * instance. Methods that write to the device need openService to have run first, because they
 * reach the connection through mServiceManager. Page transactions and read mode build short frames
 * tagged with the current device ID and write them to device 0, in command mode 0 only.
 */
package com.bixolon.mpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.config.util.MPosControllerLookup;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.MPosProcess;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class MPosControllerDevices {

    public static boolean DF;

    private static final String TAG = MPosControllerDevices.class.getSimpleName();

    public static ServiceManager mServiceManager;
    protected static final BlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<>();
    /**
     * Passed to every connect call in openService and shared by all instances.
     */
    protected static final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<>();
    /**
     * Static, so selecting an interface on one instance changes it for all. 0 means none is
     * selected, which makes openService return 1001.
     */
    public static int mInterfaceType;
    public static String mAddress;
    public static int mPort;
    private static int mCommandMode;
    /**
     * Page transaction state used by setTransaction: 1 after a start-page frame is sent, 0 after a
     * finish-page frame.
     */
    protected int transaction;
    /**
     * Passed to connect only for interface types 1 and 2.
     */
    private int timeout = 0;
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
    public ConnectivityHandler mConnectivityHandler;
    public ConnectivityManager mConnectivityManager;
    public MPosControllerConfig mMPosControllerConfig;
    public MPosControllerConfig mPosControllerConfig;
    protected volatile int outputID;
    private int mCurDevID = 0;
    private boolean isPrinterPageMode = false;
    public boolean asyncMode;

    public void initInterface() {
        mInterfaceType = 0;
    }

    /**
     * Copies the device names and addresses into parallel arrays, then returns the address of the
     * first device whose name equals deviceName exactly. Returns null if the list is null, nothing
     * matches, or an IllegalStateException is caught.
     */
    private String getBluetoothAddress(String deviceName){
        String address = null;
        Set<BluetoothDevice> bluetoothDevicesList;
        bluetoothDevicesList = MPosControllerLookup.getBluetoothDevicesList();
        try {
            if (bluetoothDevicesList != null) {
                String[] bluetoothName = new String[bluetoothDevicesList.size()];
                String[] bluetoothAddress = new String[bluetoothDevicesList.size()];

                int i = 0;
                for (BluetoothDevice device : bluetoothDevicesList) {
                    bluetoothName[i] = device.getName();
                    bluetoothAddress[i] = device.getAddress();
                    i++;
                }

                for (i = 0; i < bluetoothName.length; i++) {
                    if (deviceName.equals(bluetoothName[i])) {
                        address = bluetoothAddress[i];
                        break;
                    }
                }
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        return address;
    }

    public long selectInterface(int type, String address) {
        // The type is stored before the address is checked, so it stays selected even when 1004 is
        // returned.
        mInterfaceType = type;
        if (type == 4) {
            // indexOf matches any of the five substrings anywhere in the text, not only at its
            // start. An address containing one of them is stored as given.
            if( (address.indexOf("74:F0:7D") >= 0) || (address.indexOf("00:06") >= 0) || (address.indexOf("00:10") >= 0) ||
                (address.indexOf("00:15") >= 0) || (address.indexOf("00:19") >= 0)) {
                mAddress = address;
            } else {
                // Not a known address prefix: treat it as a paired device name
                String returnAddress;
                returnAddress = getBluetoothAddress(address);
                mAddress = returnAddress;
                if (returnAddress == null) {
                    return 1004L;
                }
            }

        } else if (type == 1) {
            String[] addrsplit;
            addrsplit = address.split("[:]");
            if (addrsplit.length == 2) {
                mAddress = addrsplit[0];
                mPort = Integer.parseInt(addrsplit[1]);
            } else if(addrsplit.length == 1) {
                addrsplit = address.split("[.]");
                if (addrsplit.length == 4) {
                    mAddress = address;
                    mPort = 9100;
                } else {
                    return 1004L;
                }
            } else {
                return 1004L;
            }
        }else if (type == 2) {
            String[] addrsplit;
            // Parsed by exactly the same rules as type 1.
            addrsplit = address.split("[:]");
            if (addrsplit.length == 2) {
                mAddress = addrsplit[0];
                mPort = Integer.parseInt(addrsplit[1]);
            } else if(addrsplit.length == 1) {
                addrsplit = address.split("[.]");
                if (addrsplit.length == 4) {
                    mAddress = address;
                    mPort = 9100;
                } else {
                    return 1004L;
                }
            }else {
                return 1004L;
            }
        }
        else if (type == 8) {
            // Stored as given, with no parsing and no port.
            mAddress = address;
        }
        // Any other type, 0 included, leaves mAddress and mPort unchanged and still returns 0.
        return 0L;
    }

    public int getCurrentDeviceID() {
        return mCurDevID ;
    }

    public void setCurrentDeviceID(int ID) {
        mCurDevID = ID;
    }

    public void countDown()
    {
    }

    public long getResult()
    {
        return 0L;
    }
    public boolean isOpen()
    {
        return false;
    }
    public int getSelectCommandMode() {
        return mCommandMode;
    }

    public long selectCommandMode(int mode) {
        mCommandMode = mode;
        return 0L;
    }

    public boolean getPrinterPageMode() {
        return isPrinterPageMode;
    }

    public void setPrinterPageMode(boolean mode) {
        isPrinterPageMode = mode;
    }

    public long selectForceConvertHIDInputDeviceTo(int model)
    {
        return 0L;
    }

    public long setTimeout(int timeout)
    {
        this.timeout = timeout;
        return 0L;
    }


    public void setOutputID(int outputID) {
        this.outputID = outputID;
    }

    /**
     * Pre-increments the current value: after setOutputID(5), this returns 6 and leaves outputID
     * at 6.
     */
    public int increateAndGetOutputID()
    {
        ++outputID;
        return outputID;
    }


    public static ServiceManager getServiceManager()
    {
        return mServiceManager;
    }

    public long openService(Context context, Handler handler)
    {
        // The manager is static and created only once, so later calls from any instance reuse it
        // and ignore their context and handler.
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(context, handler);
        }
        // The command mode is pushed to the connectivity manager on every open, before the
        // interface check, so it is sent even when 1001 is returned.
        mServiceManager.getConnectivityManager().selectCommandMode(mCommandMode);

        mConnectivityHandler = mServiceManager.getConnectivityHandler();
        mConnectivityManager = mServiceManager.getConnectivityManager();
        long state = 0L;
        if (mInterfaceType == 0)
        {
            state = 1001L;
            return state;
        }
        // The config is created and registered with the manager once; closeService clears it so
        // the next open builds a new one.
        if (mMPosControllerConfig == null) {
            mMPosControllerConfig = new MPosControllerConfig();
            mServiceManager.setMPosControllerConfig(mMPosControllerConfig);
        }
        byte[] list = mServiceManager.getConnectivityManager().getConnectedList();
        boolean isExist = false;
        // Skip connecting if a device on the same interface/address is already connected
        for(int i = 0; i < list.length; i++)
        {
            // Each nonzero entry is masked to an unsigned ID. For interfaces other than 16 the
            // entry matches when its address equals mAddress. For interface 16 it matches when its
            // address is null.
            if ((list[i] != 0) && ( mServiceManager.getConnectivityManager().getInterface(list[i] & 0xFF)!= 16? mServiceManager.getConnectivityManager().getInterfaceAddress(list[i] & 0xFF).equals(mAddress):mServiceManager.getConnectivityManager().getInterfaceAddress(list[i] & 0xFF) == null))
            {
                isExist = true;
            }
        }
        // Only a type 4 connect reports its result as the return value; types 1, 2 and 16 return 0
        // whatever connect does, and type 8 is not connected here.
        if (!isExist) {
            switch (mInterfaceType)
            {
                case 1:
                    mConnectivityManager.connect(mAddress,mPort,timeout,readQueue);
                    break;
                case 2:
                    mConnectivityManager.connect(mAddress,mPort,timeout,readQueue);
                    break;
                case 4:
                    state = mConnectivityManager.connect(mAddress,readQueue);
                    break;
                case 16:
                    mConnectivityManager.connect(readQueue);
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    public long openService(int interfaceType, Context context, Handler handler)
    {
        return openService(context,handler);
    }

    public long closeService(int timeout)
    {
        if (mConnectivityManager != null) {
            // Teardown runs only while the connected list count is 0. It nulls each reference and
            // hands the null to the manager, then drops the static manager so the next openService
            // creates a fresh one.
            if (mConnectivityManager.getConnectedListCnt()== 0) {
                if (mConnectivityManager != null) {
                    mConnectivityManager = null;
                    if (mServiceManager != null) {
                        mServiceManager.setConnectivityManager(mConnectivityManager);
                    }
                }
                if (mConnectivityHandler != null) {
                    mConnectivityHandler = null;
                    if (mServiceManager != null) {
                        mServiceManager.setConnectivityHandler(mConnectivityHandler);
                    }
                }
                if (mMPosControllerConfig != null) {
                    mMPosControllerConfig = null;
                    if (mServiceManager != null) {
                        mServiceManager.setMPosControllerConfig(mMPosControllerConfig);
                    }
                }
                mServiceManager = null;
            }
        }
        return 0L;
    }

    public long directIO(byte[] data)
    {
        mServiceManager.setProcess(MPosProcess.PROCESS_EXECUTE_DIRECT_IO);
        // A one-byte command from the ranges in isMposCommand is written to device 0; anything
        // else goes to the current device ID. mServiceManager must be set by openService first.
        if (isMposCommand(data)) {
            mServiceManager.getConnectivityManager().write(0, data);
        } else {
            mServiceManager.getConnectivityManager().write(getCurrentDeviceID(), data);
        }

        return 0L;
    }


    public long setReadMode(int mode) {
        if ((mServiceManager == null) || (mServiceManager.getConnectivityManager() == null)) {
            return 1000L;
        }
        if(getSelectCommandMode() == 0) {
            // Frame layout: the READ_DEVICE_INFO bytes, one device ID byte, then one mode byte.
            // ByteBuffer.allocate zero-fills, so a mode outside 0 to 2 leaves the last byte 0x00
            // and acts like mode 0.
            ByteBuffer bb = ByteBuffer.allocate(Command.READ_DEVICE_INFO.length + 1 + 1);
            bb.put(Command.READ_DEVICE_INFO);
            bb.put((byte) getCurrentDeviceID());
            switch (mode) {
                case 0:
                    bb.put((byte) 0x00);
                    break;
                case 1:
                    bb.put((byte) 0x01);
                    break;
                case 2:
                    bb.put((byte) 0x02);
                    break;
            }
            mServiceManager.getConnectivityManager().write(0, bb.array());
        }
        return 0L;
    }

    private boolean isMposCommand(byte[] data){
        boolean isMposCommand = false;

        // True only for a one-byte array whose byte lies in 0x02 to 0x2F or 0x40 to 0x7F. {0x12}
        // is true; {0x35}, {0x01}, and (byte)0x90 (-112 as a signed byte) are false, as is any
        // longer array.
        if(data.length == 1 && ((data[0] >= 0x02 && data[0] <= 0x0F) || (data[0] >= 0x10 && data[0] <= 0x1F)
                || (data[0] >= 0x20 && data[0] <= 0x2F) || (data[0] >= 0x40 && data[0] <= 0x4F)
                || (data[0] >= 0x50 && data[0] <= 0x5F) || (data[0] >= 0x60 && data[0] <= 0x6F)
                || (data[0] >= 0x70 && data[0] <= 0x7F))) {
            isMposCommand = true;
        }
        return isMposCommand;
    }

    public long setTransaction(int transaction) {
        if ((mServiceManager == null) || (mServiceManager.getConnectivityManager() == null)) {
            return 1000L;
        }
        if(getSelectCommandMode() == 0) {
            // In page mode, a page transaction request is refused with 1004 and nothing is sent.
            if (isPrinterPageMode) {
                return 1004L;
            }
            ByteBuffer bb = ByteBuffer.allocate(Command.START_PAGE.length + 1);
            // From state 1, a request of 0 finishes the page; from any other state, a request of 1
            // starts a page and the state becomes 1.
            if (getTransaction() == 1) {
                if (transaction == 0) {
                    this.transaction = 0;
                    bb.put(Command.FINISH_PAGE);
                    bb.put((byte)getCurrentDeviceID());
                }
            } else if (transaction == 1) {
                this.transaction = 1;
                bb.put(Command.START_PAGE);
                bb.put((byte)getCurrentDeviceID());
            }
            // a second start while a page is open sends nothing
            if (bb.position() > 0) {
                mServiceManager.getConnectivityManager().write(0, bb.array());
            }
        }else{
            // In other command modes nothing is written and the stored transaction state stays as
            // it was.
            getTransaction();
        }
        return 0L;
    }

    public long getTransaction() {
        return this.transaction;
    }

    public boolean isAsyncMode() {
        return asyncMode;
    }

    public void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }
}
