/*
 * Configures an mPOS controller over the connection that MPosControllerDevices' service manager
 * supplies: it lists and edits custom and USB device IDs, reads the firmware version and sends
 * firmware files to the controller or to an attached printer. The static query methods write a
 * command through the shared static ConnectivityManager and then poll the service manager's reader
 * queue for up to 3 seconds, so an instance must have been constructed first to set that manager.
 * Firmware downloads check the file and write it in the order the device expects. They then post a
 * completion message to a main-thread Handler, which turns it into a StatusUpdateEvent on a static
 * event queue. A static four-thread pool runs an EventRunnable given that queue, and
 * MPosControllerConfigCallbacks forwards status updates to the registered listeners.
 */
package com.bixolon.mpos.config.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.EventCallbacks;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.MPosProcess;
import com.bixolon.mpos.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosControllerConfig {

    public static String TAG = MPosControllerConfig.class.getName();
    /**
     * Static so that the static query methods can write without an instance; every constructor
     * call overwrites it with the service manager's current ConnectivityManager.
     */
    public static ConnectivityManager mConnectivityManager;
    public ConnectivityHandler mConnectivityHandler;

    public ServiceManager mServiceManager;
    /**
     * Filled lazily by getMPosControllerConfig; it holds a second instance, not this one.
     */
    public MPosControllerConfig mPosControllerConfig;
    /**
     * Shared by all instances and created on first use by getThreadPoolExecutor;
     * shutdownThreadPool sets it back to null so that the next call builds a fresh pool.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    private EventCallbacks eventCallbacks;
    /**
     * Read only by shutdownThreadPool; while it is 0, the termination wait falls back to 100 ms
     * steps.
     */
    private int timeout = 0;

    /**
     * Core and maximum thread count of the pool; the work queue has no bound, so extra runnables
     * wait in it rather than being rejected.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Shared by every instance: mConfigHandler puts events into it, and each EventRunnable is
     * handed this same queue.
     */
    protected final static LinkedBlockingQueue<MPosEvent> eventQueue;
    protected final static LinkedBlockingQueue<Runnable> workQueue;

    static {
        eventQueue = new LinkedBlockingQueue<MPosEvent>();
        workQueue = new LinkedBlockingQueue<Runnable>();
    }

    /**
     * The interface type, address and handler are registered for both ids 0 and 255.
     * mConfigHandler is an instance field initializer, so it is already built when the constructor
     * body passes it here.
     */
    public MPosControllerConfig() {

        //Service part init serviceManager
        mServiceManager = MPosControllerDevices.getServiceManager();

        mConnectivityHandler = mServiceManager.getConnectivityHandler();
        mConnectivityManager = mServiceManager.getConnectivityManager();

        mConnectivityHandler.setInterface(MPosControllerDevices.mInterfaceType, 0);
        mConnectivityHandler.setInterfaceAddress(MPosControllerDevices.mAddress, 0);
        mConnectivityHandler.setHandler(mConfigHandler, 0);

        mConnectivityHandler.setInterface(MPosControllerDevices.mInterfaceType, 255);
        mConnectivityHandler.setInterfaceAddress(MPosControllerDevices.mAddress, 255);
        mConnectivityHandler.setHandler(mConfigHandler, 255);

        // Each new instance submits one more EventRunnable to the shared pool.
        executeRunnbles();

        // add/removeStatusUpdateListener and fireStatusUpdateEvent all lock this Vector, so it
        // must exist before any of them is called.
        statusUpdateListeners = new Vector();
    }

    /**
     * Repeated calls on the same object return the same nested instance; the first call runs the
     * full constructor again, which re-registers the handlers and submits another EventRunnable.
     */
    public MPosControllerConfig getMPosControllerConfig() {
        if (mPosControllerConfig == null) {
            mPosControllerConfig = new MPosControllerConfig();
        }

        return mPosControllerConfig;
    }

    /**
     * Returns the bytes of the controller's reply, or null when the interface type is 0 or no
     * reply arrives within 3 seconds. Each byte is widened with its sign, so a reply byte 0xFF
     * becomes -1 in the result.
     */
    public static int[] searchDevices() {

        int[] devices = null;

        if (MPosControllerDevices.mInterfaceType != 0) {
            /* Must be switched the process. */
            MPosControllerDevices.getServiceManager().setProcess(MPosProcess.PROCESS_GET_DEVICE_ID);

            /* Insert sleep for thread switching */
            try {
                // This pause plus the 3-second poll below make one call block for up to about 6
                // seconds.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            /* A reply left from before must not be taken as the device list. */
            MPosControllerDevices.getServiceManager().getReaderQueue().clear();
            // Sent on id 0; the reply is expected as one array on the reader queue.
            mConnectivityManager.write(0, Command.PNP_DISABLE);

            byte[] pnp = null;
            try {
                pnp = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (pnp != null) {
                devices = new int[pnp.length];
                for (int i = 0; i < pnp.length; i++) {
                    devices[i] = pnp[i];
                }
            }

            // Clearing the queue again and resetting the process to PROCESS_NONE keep this reply
            // and the device-ID mode from reaching the next reader of the queue.
            MPosControllerDevices.getServiceManager().getReaderQueue().clear();
            MPosControllerDevices.getServiceManager().setProcess(MPosProcess.PROCESS_NONE);
        }

        return devices;
    }

    /**
     * Sends GET_CUSTOM_DEVICE with the converted type byte, waits 3 seconds, then polls for up to
     * 3 more. The reply is read as a 2-byte prefix followed by 4-byte entries. Each entry holds
     * two big-endian 16-bit values, shown as 4-digit decimals joined by '&'. A null result means
     * no reply arrived.
     */
    public static String[] getCustomDevices(int type) {

        ByteBuffer bf = ByteBuffer.allocate(Command.GET_CUSTOM_DEVICE.length + 1);
        bf.put(Command.GET_CUSTOM_DEVICE);
        // convertCmd maps the caller's type code to a small index; unknown codes become 0.
        bf.put((byte) convertCmd(type));

        mConnectivityManager.write(0, bf.array());

        /* Insert sleep for thread switching */
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] DevicesInfo = null;
        try {
            DevicesInfo = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String[] info = null;
        if (DevicesInfo != null) {
            // The entry count skips the 2-byte prefix: a 10-byte reply gives (10 - 2) / 4 = 2
            // entries.
            info = new String[(DevicesInfo.length - 2) / 4];

            String Devices = Utility.toHexStringNoSpace(DevicesInfo);

            int j = 0;
            int start = 4;

            // Starts after the 4 prefix characters and takes 8 characters per entry; for a
            // 20-character text, i takes the values 4 and 12 and stops at 20.
            for (int i = start; i < Devices.length(); i += 8, j++) {
                String hex1 = Devices.substring(i, i + 4);
                int result1 = Integer.parseInt(hex1, 16);

                String hex2 = Devices.substring(i + 4, i + 8);
                int result2 = Integer.parseInt(hex2, 16);

                // %04d pads the decimal value, not hex. Values 0x04B8 and 0x0E03 read as 1208 and
                // 3587 and give "1208&3587"; 0x00FF gives "0255".
                info[j] = String.format("%04d", result1) + "&" + String.format("%04d", result2);
            }
        }

        return info;
    }

    /**
     * Returns 1004 when either ID is not exactly four characters; otherwise it writes the command
     * and returns 0 without waiting for a reply. Each ID is sent as two bytes parsed from its hex
     * pairs, so pid "1A2B" becomes 0x1A, 0x2B. A non-hex character makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static long addCustomDevice(int type, String pid, String vid) {

        if (pid.length() != 4) {
            return 1004L;
        }

        if (vid.length() != 4) {
            return 1004L;
        }

        int len = Command.ADD_CUSTOM_DEVICE.length + 1 + 2 + 2; // 1 byte type, 2 bytes per ID
        ByteBuffer bf = ByteBuffer.allocate(len);
        bf.put(Command.ADD_CUSTOM_DEVICE);
        bf.put((byte) convertCmd(type));

        bf.put((byte) Integer.parseInt(pid.substring(0, 2), 16));
        bf.put((byte) Integer.parseInt(pid.substring(2, 4), 16));

        bf.put((byte) Integer.parseInt(vid.substring(0, 2), 16));
        bf.put((byte) Integer.parseInt(vid.substring(2, 4), 16));

        mConnectivityManager.write(0, bf.array());

        return 0L;
    }

    /**
     * Uses the same checks and packet layout as addCustomDevice, with DEL_CUSTOM_DEVICE as the
     * command, and returns 0 as soon as the write is issued.
     */
    public static long delCustomDevice(int type, String pid, String vid) {

        if (pid.length() != 4) {
            return 1004L;
        }

        if (vid.length() != 4) {
            return 1004L;
        }

        int len = Command.DEL_CUSTOM_DEVICE.length + 1 + 2 + 2; // 1 byte type, 2 bytes per ID
        ByteBuffer bf = ByteBuffer.allocate(len);
        bf.put(Command.DEL_CUSTOM_DEVICE);
        bf.put((byte) convertCmd(type));

        bf.put((byte) Integer.parseInt(pid.substring(0, 2), 16));
        bf.put((byte) Integer.parseInt(pid.substring(2, 4), 16));

        bf.put((byte) Integer.parseInt(vid.substring(0, 2), 16));
        bf.put((byte) Integer.parseInt(vid.substring(2, 4), 16));

        mConnectivityManager.write(0, bf.array());

        return 0L;
    }

    /**
     * Writes RE_INIT_CUSTOM_DEVICE on id 0 and reports 0 without reading any reply.
     */
    public static long reInitCustomDeviceType() {
        mConnectivityManager.write(0, Command.RE_INIT_CUSTOM_DEVICE);

        return 0L;
    }


    /**
     * Parses the reply like getCustomDevices, but sends no type byte and polls straight after the
     * write, with no 3-second sleep before it.
     */
    public static String[] getUSBDevices() {

        mConnectivityManager.write(0, Command.LIST_USB_ID);

        byte[] DevicesInfo = null;
        try {
            DevicesInfo = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String[] info = null;
        if (DevicesInfo != null) {
            info = new String[(DevicesInfo.length - 2) / 4];

            String Devices = Utility.toHexStringNoSpace(DevicesInfo);

            int j = 0;
            int start = 4;

            for (int i = start; i < Devices.length(); i += 8, j++) {
                String hex1 = Devices.substring(i, i + 4);
                int result1 = Integer.parseInt(hex1, 16);

                String hex2 = Devices.substring(i + 4, i + 8);
                int result2 = Integer.parseInt(hex2, 16);

                info[j] = String.format("%04d", result1) + "&" + String.format("%04d", result2);
            }
        }

        return info;
    }

    /**
     * Unlike the custom-device methods, this sends the type as given, without convertCmd. The
     * reply's first four bytes form one pair, with no prefix skipped: first bytes 0x04 0xB8 0x0E
     * 0x03 give "1208&3587".
     */
    public static String getUSBDevice(int type) {

        int len = Command.FIND_DEVICE_MATCH_USB_VID_PID.length + 1;
        ByteBuffer bf = ByteBuffer.allocate(len);
        bf.put(Command.FIND_DEVICE_MATCH_USB_VID_PID);
        bf.put((byte) type);

        mConnectivityManager.write(0, bf.array());

        byte[] DevicesInfo = null;
        try {
            DevicesInfo = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String info = null;
        if (DevicesInfo != null) {
            String Devices = Utility.toHexStringNoSpace(DevicesInfo);

            String hex1 = Devices.substring(0, 4);
            int result1 = Integer.parseInt(hex1, 16);

            String hex2 = Devices.substring(4, 8);
            int result2 = Integer.parseInt(hex2, 16);

            info = String.format("%04d", result1) + "&" + String.format("%04d", result2);
        }

        return info;
    }

    /**
     * Returns 1008 for a file under 4 bytes and 1005 for a missing or too short version reply.
     * Otherwise it returns the result of checkFWHeader for the controller or
     * downloadPrinterFirmware for a printer. The version text needs at least 12 characters for the
     * controller and 9 for a printer.
     */
    public long downloadFirmware(String filePath, boolean isMPos, int barcodeReader) {
        byte[] readFile = getFWData(filePath);
        long returnCode = 0;

        if (readFile.length < 4) {
            return 1008L;
        }

        String strFWVersion = getFWVersion(isMPos);
        if (strFWVersion == null || strFWVersion.length() < (isMPos ? 12 : 9)) {
            return 1005L;
        }

        if (isMPos) {
            // The type number joins characters 3-4 and 6-7 of the version text and reads them as
            // decimal: "01" and "01" give 101, while "01" and "02" give 102. Non-digit characters
            // there make parseInt throw NumberFormatException.
            int mPosType = Integer.parseInt(strFWVersion.substring(3, 5) + strFWVersion.substring(6, 8));
            // Characters 9-11 become the three-character firmware type that checkFWHeader compares
            // with "BRI".
            returnCode = checkFWHeader(readFile, mPosType, strFWVersion.substring(9, 12));
        } else {
            returnCode = downloadPrinterFirmware(readFile, barcodeReader);
        }

        return returnCode;
    }

    /**
     * Clears the reader queue first so that an older reply cannot be taken as the version. The
     * controller request goes to id 0 and is accepted only if the reply's first byte equals the
     * command's first byte. The printer request goes to id 10, and any non-empty reply is
     * accepted. Returns null on timeout or rejection.
     */
    private String getFWVersion(boolean isMPos) {
        MPosControllerDevices.getServiceManager().getReaderQueue().clear();

        if (isMPos) {
            mConnectivityManager.write(0, Command.MPOS_ID_FIRMWARE_VERSION);
        } else {
            mConnectivityManager.write(10, CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
        }

        byte[] mPosFwVersion = null;
        try {
            mPosFwVersion = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String FwVersion = null;
        if (mPosFwVersion != null && mPosFwVersion.length > 0) {

            if (isMPos) {
                if (mPosFwVersion[0] == Command.MPOS_ID_FIRMWARE_VERSION[0]) {
                    // The bytes are decoded with the platform default charset.
                    FwVersion = new String(mPosFwVersion);
                }
            } else {
                FwVersion = new String(mPosFwVersion);
            }
        }

        return FwVersion;
    }

    /**
     * Sizes the buffer by available() and fills it with a single read call. An IOException from
     * available() leaves len at 0, so the result is empty and downloadFirmware returns 1008.
     */
    private byte[] getFWData(String filePath) {
        File file = new File(filePath);
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // no file: no data, which downloadFirmware reports as 1008
            return new byte[0];
        }

        int len = 0;
        try {
            len = fis.available();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException e1) {
            }
        }
        byte[] buffer = new byte[len];
        try {
            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException e1) {
            }
        }

        return buffer;
    }

    /**
     * Picks the action from the first five bytes of the file, matched against HEADER_FW or
     * HEADER_FW_BFS. rvalue starts at 1026 and is returned unchanged whenever no branch assigns
     * it, which covers files under 5 bytes and, on every model, a header that matches neither
     * pattern.
     */
    private long checkFWHeader(byte[] readFile, int mPosType, String FwType) {

        long rvalue = 1026L;

        if (readFile.length < 5) {
            return rvalue;
        }

        if (mServiceManager.getModelName() != null && mServiceManager.getModelName().indexOf("BGT") >= 0) {

            // For type 101 the firmware type decides. With "BRI", a HEADER_FW file is refused with
            // 1023, a BFS file is downloaded, and any other file returns 0 without sending.
            // Otherwise only a HEADER_FW file is downloaded, and anything else gets 1024.
            if (mPosType == 101) {
                if (FwType.equals("BRI")) {
                    if (readFile[0] == Command.HEADER_FW[0] &&
                            readFile[1] == Command.HEADER_FW[1] &&
                            readFile[2] == Command.HEADER_FW[2] &&
                            readFile[3] == Command.HEADER_FW[3] &&
                            readFile[4] == Command.HEADER_FW[4]) {

                        rvalue = 1023L;
                    } else if (readFile[0] == Command.HEADER_FW_BFS[0] &&
                            readFile[1] == Command.HEADER_FW_BFS[1] &&
                            readFile[2] == Command.HEADER_FW_BFS[2] &&
                            readFile[3] == Command.HEADER_FW_BFS[3] &&
                            readFile[4] == Command.HEADER_FW_BFS[4]) {

                        rvalue = downloadFirmwareforBGT100PBFS(readFile);
                    } else {
                        rvalue = 0L;
                    }
                } else {
                    if (readFile[0] == Command.HEADER_FW[0] &&
                            readFile[1] == Command.HEADER_FW[1] &&
                            readFile[2] == Command.HEADER_FW[2] &&
                            readFile[3] == Command.HEADER_FW[3] &&
                            readFile[4] == Command.HEADER_FW[4]) {

                        rvalue = downloadFirmwareforBGT100PFLS(readFile);
                    } else {
                        rvalue = 1024L;
                    }
                }
            } else if (mPosType >= 102) {
                // For type 102 and higher, a HEADER_FW file is refused with 1025 and only a BFS
                // file is sent.
                if (readFile[0] == Command.HEADER_FW[0] &&
                        readFile[1] == Command.HEADER_FW[1] &&
                        readFile[2] == Command.HEADER_FW[2] &&
                        readFile[3] == Command.HEADER_FW[3] &&
                        readFile[4] == Command.HEADER_FW[4]) {

                    rvalue = 1025L;
                } else if (readFile[0] == Command.HEADER_FW_BFS[0] &&
                        readFile[1] == Command.HEADER_FW_BFS[1] &&
                        readFile[2] == Command.HEADER_FW_BFS[2] &&
                        readFile[3] == Command.HEADER_FW_BFS[3] &&
                        readFile[4] == Command.HEADER_FW_BFS[4]) {

                    rvalue = downloadFirmwareforBGT100PBFS(readFile);
                }
            } else {
                // Below 101 the roles swap: HEADER_FW goes to the FLS download and a BFS file is
                // refused with 1025.
                if (readFile[0] == Command.HEADER_FW[0] &&
                        readFile[1] == Command.HEADER_FW[1] &&
                        readFile[2] == Command.HEADER_FW[2] &&
                        readFile[3] == Command.HEADER_FW[3] &&
                        readFile[4] == Command.HEADER_FW[4]) {
                    rvalue = downloadFirmwareforBGT100PFLS(readFile);
                } else if (readFile[0] == Command.HEADER_FW_BFS[0] &&
                        readFile[1] == Command.HEADER_FW_BFS[1] &&
                        readFile[2] == Command.HEADER_FW_BFS[2] &&
                        readFile[3] == Command.HEADER_FW_BFS[3] &&
                        readFile[4] == Command.HEADER_FW_BFS[4]) {

                    rvalue = 1025L;
                }
            }
        } else {
            // On models whose name is null or lacks "BGT", only a BFS file is downloaded.
            if (readFile[0] == Command.HEADER_FW_BFS[0] &&
                    readFile[1] == Command.HEADER_FW_BFS[1] &&
                    readFile[2] == Command.HEADER_FW_BFS[2] &&
                    readFile[3] == Command.HEADER_FW_BFS[3] &&
                    readFile[4] == Command.HEADER_FW_BFS[4]) {

                rvalue = downloadFirmwareforBGT100PBFS(readFile);
            }
        }

        return rvalue;
    }

    /**
     * Sends the firmware as a run of packets. Each packet is an 11-byte head, whose first four
     * bytes give the big-endian body length, followed by that many body bytes. The packet count is
     * the unsigned byte at offset 10 of the first head, so from 0 to 255. Returns 1008 before
     * anything is written if the layout does not fit the file, otherwise 0 after posting the
     * completion message.
     */
    private long downloadFirmwareforBGT100PFLS(byte[] readFile) {

        long retCode = 0;
        int total;
        int readIndex = 0;

        int fwSize;
        int packetSize;

        /* Skip firmware's header */
        readIndex = Command.HEADER_FW.length;

        // At least one full 11-byte head must follow the file header, since offset 10 is read
        // next.
        if (readFile.length - readIndex < 11) {
            return 1008L;
        }

        /* Retrieve information of firmware's packet count */
        fwSize = readFile[readIndex + 10] & 0xFF;

        total = fwSize;

        /* Make sure every packet lies within the firmware file */
        int checkIndex = readIndex;
        // This pass checks every packet before the first write, so a bad layout is rejected before
        // any byte is sent.
        for (int i = 0; i < total; i++) {
            if (readFile.length - checkIndex < 11) {
                return 1008L;
            }
            // The int sum wraps when the first byte is 0x80 or higher, which makes checkSize
            // negative; the check below rejects that.
            int checkSize = ((readFile[checkIndex] & 0xFF) * 16777216)
                    + ((readFile[checkIndex + 1] & 0xFF) * 65536)
                    + ((readFile[checkIndex + 2] & 0xFF) * 256)
                    + ((readFile[checkIndex + 3] & 0xFF));
            // Example: with a head at checkIndex 5 in a 200-byte file, a body of at most 200 - 5 -
            // 11 = 184 bytes is accepted, and the next head then starts at 5 + 11 + 184 = 200.
            if (checkSize < 0 || checkSize > readFile.length - checkIndex - 11) {
                return 1008L;
            }
            checkIndex += 11 + checkSize;
        }

        for (int i = 0; i < total; i++) {
            packetSize = ((readFile[readIndex] & 0xFF) * 16777216)
                    + ((readFile[readIndex + 1] & 0xFF) * 65536)
                    + ((readFile[readIndex + 2] & 0xFF) * 256)
                    + ((readFile[readIndex + 3] & 0xFF));

            // The copied packet includes its 11-byte head; the checking pass keeps readIndex + 11
            // + packetSize inside the file.
            ByteBuffer bf = ByteBuffer.allocate(11 + packetSize);
            for (int k = 0, max = 11 + packetSize; k < max; k++) {
                bf.put(readFile[readIndex + k]);
            }

            /* Firmware download command */
            if (i == 0) {
                // HEADER_FW goes out once, just before the first packet.
                mConnectivityManager.write(Command.HEADER_FW, true);
            }

            /* Firmware data */
            mConnectivityManager.write(bf.array(), true);

            /* Wait 60 seconds for each packet before sending the next one */
            try {
                // This blocks the caller, so three packets take about three minutes.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            readIndex += 11 + packetSize;
        }

        // Posted only after the last packet; mConfigHandler turns it into a StatusUpdateEvent
        // carrying 2000.
        mConfigHandler.obtainMessage(MPosProcess.MESSAGE_COMPLETE_DOWNLOAD_FIRMWARE).sendToTarget();

        return retCode;
    }

    /**
     * Requires the file header plus 1 + 2 + 4 + 32 + 256 = 295 bytes of fixed fields, or else
     * returns 1008. The fields are copied out in that order. Then the whole file, header included,
     * is written in one call, followed by a 20-second pause and the completion message, and 0 is
     * returned.
     */
    private long downloadFirmwareforBGT100PBFS(byte[] readFile) {

        long rvalue = 0L;

        byte[] tag = new byte[1];
        byte[] reserved = new byte[2];
        byte[] timestamp = new byte[4];
        byte[] filename = new byte[32];
        byte[] binaryData = new byte[256];

        byte all_timestamp1;
        byte all_timestamp2;
        byte all_timestamp3;
        byte all_timestamp4;
        int i;

        int readIndex = 0;

        int sbsize = Command.HEADER_FW_BFS.length;
        // This length check keeps the field copies below inside the array.
        if (readFile.length < sbsize + tag.length + reserved.length + timestamp.length
                + filename.length + binaryData.length) {
            return 1008L;
        }
        readIndex += sbsize;

        for (i = 0; i < 1; i++) {
            tag[i] = readFile[readIndex++];
        }

        for (i = 0; i < 2; i++) {
            reserved[i] = readFile[readIndex++];
        }

        for (i = 0; i < 4; i++) {
            timestamp[i] = readFile[readIndex++];
        }

        all_timestamp1 = timestamp[0];
        all_timestamp2 = timestamp[1];
        all_timestamp3 = timestamp[2];
        all_timestamp4 = timestamp[3];

        for (i = 0; i < 32; i++) {
            filename[i] = readFile[readIndex++];
        }

        for (i = 0; i < 256; i++) {
            binaryData[i] = readFile[readIndex++];
        }

        // The entire array is sent, not only the fields read above.
        mConnectivityManager.write(readFile, true);

        try {
            // Blocks the calling thread for 20 seconds before completion is reported.
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mConfigHandler.obtainMessage(MPosProcess.MESSAGE_COMPLETE_DOWNLOAD_FIRMWARE).sendToTarget();

        return rvalue;
    }

    /**
     * Accepts the file only if it has at least 6 bytes and starts with six fixed byte values;
     * otherwise it returns 1026 without writing. A matching file is sent between PRINTER_BYPASS_ON
     * with the printer byte and PRINTER_BYPASS_OFF, as three writes in that order. 0 is returned
     * right after the completion message is posted.
     */
    private long downloadPrinterFirmware(byte[] readFile, int printer) {

        long retCode = 1026L;

        if (readFile.length >= 6 &&
                readFile[0] == 8 &&
                readFile[1] == 35 &&
                readFile[2] == 109 &&
                readFile[3] == 80 &&
                readFile[4] == 79 &&
                readFile[5] == 83) {

            ByteBuffer bf1 = ByteBuffer.allocate(Command.PRINTER_BYPASS_ON.length + 1);
            bf1.put(Command.PRINTER_BYPASS_ON);
            bf1.put((byte) printer);

            mConnectivityManager.write(bf1.array(), true);

            // bf2 holds a copy of the whole file, sent as one write.
            ByteBuffer bf2 = ByteBuffer.allocate(readFile.length);
            bf2.put(readFile);

            mConnectivityManager.write(bf2.array(), true);

            ByteBuffer bf3 = ByteBuffer.allocate(Command.PRINTER_BYPASS_OFF.length);
            bf3.put(Command.PRINTER_BYPASS_OFF);

            mConnectivityManager.write(bf3.array(), true);

            mConfigHandler.obtainMessage(MPosProcess.MESSAGE_COMPLETE_DOWNLOAD_FIRMWARE).sendToTarget();

            retCode = 0;
        }

        return retCode;
    }

    /**
     * Built on the main looper, so handleMessage runs on the main thread whatever thread posts. It
     * is registered for ids 0 and 255 and also receives the completion messages that the download
     * methods post. Only MESSAGE_COMPLETE_DOWNLOAD_FIRMWARE has any effect, and true is returned
     * for every message.
     */
    private final Handler mConfigHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mConfigHandler.handleMessage(" + msg + ")");

            switch (msg.what) {
                case MPosProcess.MESSAGE_STATE_CHANGE:
                    break;

                case MPosProcess.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    break;

                /* Firmware download complete */
                case MPosProcess.MESSAGE_COMPLETE_DOWNLOAD_FIRMWARE:
                    try {
                        // The queue was built without a capacity, so put does not wait for space.
                        eventQueue.put(new StatusUpdateEvent(MPosControllerConfig.this, 2000));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Creates eventCallbacks once per instance through the overridable createEventCallbacks, then
     * submits a new EventRunnable over the shared eventQueue; every call adds one more runnable.
     */
    public void executeRunnbles() {
        if (eventCallbacks == null) {
            eventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Lazily builds a fixed pool of four threads with zero keep-alive over the static workQueue.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null && this instanceof MPosControllerConfig) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * shutdownNow interrupts running tasks, and the loop then waits in 100 ms steps (or timeout
     * steps when timeout is positive) until the pool has ended. The finally block clears the
     * static reference even on interruption. Both queues are emptied so that stale events and
     * tasks do not reach the next pool.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();

            try {
                while (!threadPoolExecutor.awaitTermination(
                        timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS))
                    ;
            } catch (InterruptedException e) {
               /* We are trying to terminate, so ignore InterruptedExceptions */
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

    /**
     * Subclasses can override this to supply other callbacks; executeRunnbles calls it at most
     * once per instance.
     */
    protected EventCallbacks createEventCallbacks() {
        return new MPosControllerConfigCallbacks();
    }

    /**
     * Raw Vector of StatusUpdateListener; every access locks the Vector itself.
     */
    protected Vector statusUpdateListeners;

    /**
     * Duplicates are kept, so a listener added twice is called twice per event.
     */
    public void addStatusUpdateListener(StatusUpdateListener listener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(listener);
        }
    }

    /**
     * removeElement drops only the first occurrence of the listener.
     */
    public void removeStatusUpdateListener(StatusUpdateListener listener) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(listener);
        }
    }

    /**
     * Event sink for this instance: status updates go to every registered listener, and the other
     * four event kinds are ignored.
     */
    protected class MPosControllerConfigCallbacks implements EventCallbacks {

        public MPosControllerConfig getEventSource() {
            return MPosControllerConfig.this;
        }

        /**
         * Listeners are called in registration order on the caller's thread while the Vector is
         * locked, so add and remove calls from other threads wait until dispatch ends.
         */
        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
                }
            }
        }

        public void fireDataEvent(DataEvent e) {
        }

        public void fireDirectIOEvent(DirectIOEvent e) {
        }

        public void fireErrorEvent(ErrorEvent e) {
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
        }
    }

    /**
     * Maps type codes to device indices: 1 and 10 both give 1, and 30, 40, 60, 70, 80, 110, 120
     * and 130 give 2 through 9. Any other value gives 0, which callers still send.
     */
    private static int convertCmd(int cmd) {
        int type = 0;

        if (cmd == 1) {
            type = 1;
        } else {
            if (cmd == 10) {
                type = 1;
            } else if (cmd == 30) {
                type = 2;
            } else if (cmd == 40) {
                type = 3;
            } else if (cmd == 60) {
                type = 4;
            } else if (cmd == 70) {
                type = 5;
            } else if (cmd == 80) {
                type = 6;
            } else if (cmd == 110) {
                type = 7;
            } else if (cmd == 120) {
                type = 8;
            } else if (cmd == 130) {
                type = 9;
            }
        }

        return type;
    }
}
