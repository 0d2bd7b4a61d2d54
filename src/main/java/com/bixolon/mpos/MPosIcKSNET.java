/*
 * Drives a reader reached through the controller hub over a shared link: openService claims an
 * attached device in physical slots 10 to 19 under virtual slot 19, and closeService releases that
 * slot. Each transaction method packs a payload and calls SendRecv, which frames it, writes it to
 * device 10, then parses reply chunks from the reader queue with the KS_NET_STEP state machine
 * into the caller's buffer, leaving the payload length in m_nRxSize. Separately, mKSNETHandler
 * receives link state changes and raw chunks; chunks carrying command byte 0xD6 are gathered in
 * byRead and turned into status events. Status events go to the static eventQueue, which is handed
 * to the EventRunnable that executeRunnbles starts on a shared pool, and MPosIcKSNETCallbacks fans
 * events out to registered listeners. Transactions need isConnected, which openService sets and
 * closeService or a link drop clears.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPosIcKSNET extends MPosControllerDevices {
    private static final String TAG = "MPosIcKSNET";
    /**
     * Result of the last openService or transaction call; each transaction method writes it and
     * also returns it, so calls overlapping on one instance overwrite each other's value.
     */
    public long nRet = 0;
    /**
     * Physical device ID claimed by openService, 0 when none was found; directIO and setReadMode
     * select it as the parent's current device before delegating.
     */
    public int mDevID = 0;
    /**
     * Virtual slot the link is registered under: 19 after a successful scan, otherwise 0, which
     * the handler and closeService treat as no reader claimed.
     */
    public int mVirtualDevID = 0;
    /**
     * Every transaction method returns 1006 while this is false.
     */
    public boolean isConnected = false;
    private int timeout = 0;
    CountDownTimer mCountDownTimer = null;
    /**
     * Payload byte count of the last parsed reply, written by SendRecv and read by the transaction
     * methods to size the copy into the caller's buffer.
     */
    private int m_nRxSize= 0;
    /**
     * SendRecv resets this to STEP_INI before each request and reports success only if it reaches
     * STEP_END.
     */
    KS_NET_STEP nStep = KS_NET_STEP.STEP_INI;
    private boolean m_bReceiveData = true;
    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
    /**
     * Accumulates one 14-byte 0xD6 frame across MESSAGE_READ calls; isDetectedIcCard examines it
     * once full and clears it.
     */
    private ByteBuffer byRead = ByteBuffer.allocate(14);

    /**
     * Reply parser states in the order the bytes arrive: wait for STX 0x02, two length bytes,
     * command byte, payload, ETX, LRC. STEP_MISMATCH is transient: SendRecv turns it straight back
     * into STEP_INI.
     */
    public enum KS_NET_STEP
    {
        STEP_INI,
        STEP_LEN,
        STEP_CID,
        STEP_DAT,
        STEP_ETX,
        STEP_LRC,
        STEP_END,
        STEP_MISMATCH
    }

    /**
     * Built with the Handler(Callback) constructor, so it runs on the looper of the thread that
     * created this object; it receives the state changes and raw chunks for the registered link.
     */
    private final Handler mKSNETHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "mKSNETHandler.handleMessage(" + msg + ")");
            switch (msg.what) {
                case MPosProcess.MESSAGE_STATE_CHANGE:
                    // A drop raises 2000 only while this instance is marked connected, so repeated
                    // STATE_NONE messages yield one event.
                    if (msg.arg1 == MPosProcess.STATE_NONE) {
                        if (isConnected) {
                            isConnected = false;
                            try {
                                eventQueue.put(new StatusUpdateEvent(MPosIcKSNET.this, 2000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // 1002: connected, unless the open found no reader
                    if (msg.arg1 == MPosProcess.STATE_CONNECTED && mVirtualDevID != 0) {
                        executeRunnbles();
                        isConnected = true;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcKSNET.this, 2001));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Every raw chunk is screened for unsolicited 0xD6 frames, whether or not a
                // SendRecv is waiting.
                case MPosProcess.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    isDetectedIcCard(readBuf);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which this plain Handler
            // leaves empty.
            return false;
        }
    });

    @Override
    public long selectInterface(int InterfaceType, String Address) {
        return super.selectInterface(InterfaceType, Address);
    }

    @Override
    public int getCurrentDeviceID() {
        return mDevID;
    }

    /**
     * Returns 0 on success, 1 if already connected, 1001 with no interface selected, 1005 when no
     * device is attached, 1006 when no free slot is found or the link check fails, or the parent's
     * nonzero code. The 1005 and 1006 paths call closeService(0) before returning.
     */
    public long openService(Context mContext){
        nRet = 0;
        // A second open on a connected instance returns 1 and leaves the link as it is.
        if(isConnected) {
            nRet = 1;
        }else{
            nRet = super.openService(mContext, mKSNETHandler);
            if ( nRet != 0 ) {
                return nRet;
            }
            // SendRecv polls reply chunks from this queue.
            mServiceManager.setReaderQueue(readQueue);

            // With nothing attached the device list is searched once; an empty result ends the
            // open with 1005.
            if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0 ) {
                int mDev[] = MPosControllerConfig.searchDevices();
                if(mDev != null && mDev.length > 0) {
                    ByteBuffer byRead = ByteBuffer.allocate(mDev.length);
                    for(int i=0; i<mDev.length; i++) {
                        byRead.put((byte)mDev[i]);
                    }
                    byRead.array();
                }else {
                    nRet = 1005;
                    closeService(0);
                }
            }

            if ( mServiceManager == null || mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0 ) {
                return nRet;
            }

            if ( mInterfaceType == 0 ) {
                nRet = 1001;
                return nRet;
            }

            // Takes the first slot from 10 to 19 that has an attached device and a connected-list
            // entry of 0 or 10, and claims it under virtual slot 19. Example: a device in slot 12
            // with entry 0 sets mDevID to that device's ID and mVirtualDevID to 19; a device in
            // slot 11 whose entry is neither 0 nor 10 is passed over.
            for(int i=10; i<20; i++)
            {
                if(mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
                    if(mConnectivityManager.getConnectedList()[i] == 0 || mConnectivityManager.getConnectedList()[i] == 10) {
                        mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
                        mVirtualDevID = 19;
                        break;
                    }
                }
            }
            if(mDevID == 0) {
                nRet = 1006;
                closeService(0);
                return nRet;
            }


            // Registers mKSNETHandler for virtual slot 19 with the selected interface and address;
            // any nonzero result is treated as a failed link and ends the open with 1006.
            if(mConnectivityHandler.checkInvalidHandler(mVirtualDevID, mInterfaceType, mAddress, mKSNETHandler) == 0) {
                // Connected at once, so a request may follow this call. The runnables start, and
                // 2001 is raised, when the handler processes this message, which may be later.
                isConnected = true;
                mKSNETHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
                mServiceManager.setProcess(1000);
            }else{
                nRet = 1006;
                closeService(0);
                return nRet;
            }
        }

        return nRet;
    }

    @Override
    public long setTimeout(int nTimeout) {

        super.setTimeout(nTimeout);
        return 0;
    }

    @Override
    public long closeService(int nTimeout) {
        // Clearing this first makes transactions return 1006 from here on and keeps a later
        // STATE_NONE message from raising 2000.
        isConnected = false;
        // Releases only this instance's virtual slot. The shared link is disconnected once no slot
        // is in use. After a failed open (mVirtualDevID 0) the hub's slot 0 is left alone.
        if(mConnectivityManager != null) {
            mConnectivityManager.setConnectedList(0, mVirtualDevID);

            if(mConnectivityManager.getConnectedListCnt() == 0) {
                mConnectivityManager.disconnect(mKSNETHandler);
            }

            if(mVirtualDevID != 0) {
                mConnectivityHandler.setInterface(0, mVirtualDevID);
                mConnectivityHandler.setInterfaceAddress(null, mVirtualDevID);
                mConnectivityHandler.setHandler(null, mVirtualDevID);
                mConnectivityManager.setDeviceID(0, mVirtualDevID);
            }
        }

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
    public long directIO(final byte[] DATA) {

        if (isConnected) {
            setCurrentDeviceID(mDevID);
            return super.directIO(DATA);
        } else {
            return 1006;
        }
    }

    @Override
    public long setReadMode (int nMode){
        setCurrentDeviceID(mDevID);
        return super.setReadMode(nMode);
    }

    @Override
    public long getResult() {
        return 0;
    }

    @Override
    public long selectForceConvertHIDInputDeviceTo(int DeviceID) {
        return 0;
    }

    @Override
    public long getTransaction() {
        return super.getTransaction();
    }

    @Override
    public long setTransaction(int lv) {
        return super.setTransaction(lv);
    }

    /**
     * Sends command 0xC0 with the first two bytes of bInDate and ASCII '1'. This and the other
     * transaction methods return the SendRecv result, or 1006 when not connected.
     */
    public long getDeviceInformation (byte[] bInDate, byte[] bOutData)
    {
        if ( isConnected ) {
            // bInDate needs at least two bytes; the reply, up to 128 bytes, is copied whole into
            // bOutData, which must be large enough to take it.
            byte[] sendData = new byte[3];
            byte[] rxBuffer = new byte[128];
            m_nRxSize = 0;

            sendData[0] = bInDate[0];
            sendData[1] = bInDate[1];
            sendData[2] = (byte) '1';

            if ((nRet = SendRecv( ((byte) 0xC0), sendData, sendData.length, rxBuffer, true, 3000)) == 0) {
                System.arraycopy(rxBuffer, 0, bOutData, 0, m_nRxSize);

                // The local reply buffer is overwritten with 0xFF and then 0x00 before a
                // collection is requested, so the reply bytes do not stay in it.
                Arrays.fill(rxBuffer, (byte) 0xFF);
                Arrays.fill(rxBuffer, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        }else {
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * Sends command 0xC2 with 12 merchant bytes, 9 terminal bytes and the wait time as two ASCII
     * digits, 23 bytes in all. The reply wait is the wait time plus 5 s: 30 becomes "30" and 35000
     * ms. nSize, if given, receives the reply length; bOutData must hold up to 2048 bytes.
     */
    public long creditTransaction(byte[] bMerchantNumber, byte[] bTerminalNumber, int nCreatePayWaitTime, byte[] bOutData, int[] nSize)
    {
        if ( isConnected ) {
            byte[] sendData = new byte[64];
            byte[] rxBuffer = new byte[2048];
            m_nRxSize = 0;

            int i, nTotIdx = 0;

            for(i=0;i< 12;i++) sendData[nTotIdx++] = bMerchantNumber[i];
            for(i=0;i < 9;i++) sendData[nTotIdx++] = bTerminalNumber[i];
            // %02d pads one digit to two, so 5 becomes "05"; 100 or more yields three digits, of
            // which only the first two are sent while the reply wait still uses the full value.
            byte []WaitTIme = String.format("%02d", nCreatePayWaitTime).getBytes();
            sendData[nTotIdx++] = WaitTIme[0];
            sendData[nTotIdx++] = WaitTIme[1];

            if ((nRet = SendRecv(((byte) 0xC2), sendData, nTotIdx, rxBuffer, true, (nCreatePayWaitTime * 1000) + 5000)) == 0) {
                System.arraycopy(rxBuffer, 0, bOutData, 0,m_nRxSize);
                if(nSize != null) nSize[0] = m_nRxSize;

                Arrays.fill(rxBuffer, (byte) 0xFF);
                Arrays.fill(rxBuffer, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        }else {
            nRet = 1006;
        }

        return nRet;
    }

    /**
     * Sends command 0xC3 with 12 merchant, 9 terminal, 2 currency and 3 amount bytes followed by
     * all of bSrcIC, so bSrcIC may hold at most 486 bytes of the 512-byte buffer. The reply, up to
     * 128 bytes, goes into bStremOut within a 5 s wait.
     */
    public long secondGenerate(byte[] bMerchantNumber, byte[] bTerminalNumber, byte[] bCurrencyCode,byte[] bAmount, byte[] bSrcIC, byte[] bStremOut)
    {
        int i, nTotIdx = 0;

        if ( isConnected ) {
            byte[] sendData = new byte[512];
            byte[] rxBuffer = new byte[128];
            m_nRxSize = 0;

            for (i = 0; i < 12; i++)
                sendData[nTotIdx++] = bMerchantNumber[i];
            for (i = 0; i < 9; i++)
                sendData[nTotIdx++] = bTerminalNumber[i];
            for (i = 0; i < 2; i++)
                sendData[nTotIdx++] = bCurrencyCode[i];
            for (i = 0; i < 3; i++)
                sendData[nTotIdx++] = bAmount[i];
            for (i = 0; i < bSrcIC.length; i++)
                sendData[nTotIdx++] = bSrcIC[i];

            if ((nRet = SendRecv(((byte) 0xC3), sendData, nTotIdx, rxBuffer, true, 5000)) == 0) {
                System.arraycopy(rxBuffer, 0, bStremOut, 0,m_nRxSize);

                Arrays.fill(rxBuffer, (byte) 0xFF);
                Arrays.fill(rxBuffer, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        }else {
            nRet = 1006;
        }
        return nRet;
    }


    /**
     * Sends 0xC4 twice with the 16-byte bAIP, tagged 'K' and then 'S'; 'S' only once 'K' has been
     * answered, else the 'K' failure is returned. The second reply replaces bOutData only when the
     * first reply began with ASCII '0'.
     */
    public long checkIntegrity(byte[] bAIP, byte[] bOutData)
    {
        if ( isConnected ) {

            byte[] sendData = new byte[17];
            byte[] rxBuffer = new byte[128];
            int i, nTotIdx = 0;
            m_nRxSize = 0;

            for(i=0;i < 16;i++) sendData[nTotIdx++] = bAIP[i];
            sendData[nTotIdx++] = (byte) 'K';

            if ((nRet = SendRecv(((byte) 0xC4), sendData, nTotIdx, rxBuffer, true, 3000)) == 0) {
                System.arraycopy(rxBuffer, 0, bOutData, 0,m_nRxSize);
            }

            // Rebuilds the same 17 bytes in place; only the tag at index 16 changes.
            m_nRxSize = 0;
            nTotIdx = 0;

            for(i=0;i < 16;i++) sendData[nTotIdx++] = bAIP[i];
            sendData[nTotIdx++] = (byte) 'S';

            if (nRet == 0 && (nRet = SendRecv(((byte) 0xC4), sendData, nTotIdx, rxBuffer, true, 3000)) == 0) {
                if(bOutData[0] == 0x30 && bOutData[0] == 0x30) {
                    System.arraycopy(rxBuffer, 0, bOutData, 0,m_nRxSize);
                }

                Arrays.fill(rxBuffer, (byte) 0xFF);
                Arrays.fill(rxBuffer, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        }else {
            nRet = 1006;
        }
        return nRet;
    }

    /**
     * Payload is 12 merchant bytes, 7 spaces, the amount as two big-endian bytes and the wait as
     * two ASCII digits: 1000 becomes 0x03 0xE8. An amount outside 0 to 65535 does not fit and
     * returns 1004 with nothing sent.
     */
    public long fallbackTransaction(byte[] bMerchantNumber, int nAmount, int nCreatePayWaitTime, byte[] bOutData, int[] nSize)
    {
        if ( isConnected ) {
            if (nAmount < 0 || nAmount > 0xFFFF) {
                return 1004;
            }

            byte[] sendData = new byte[64];
            byte[] rxBuffer = new byte[2048];
            m_nRxSize = 0;

            int i, nTotIdx = 0;

            for(i=0;i < 12;i++) sendData[nTotIdx++] = bMerchantNumber[i];

            for(i=0;i < 7;i++) sendData[nTotIdx++] = 0x20;

            sendData[nTotIdx++] = (byte)((nAmount >>> 8) & 0xFF);
            sendData[nTotIdx++] = (byte) (nAmount & 0xFF);

            byte []WaitTIme = String.format("%02d", nCreatePayWaitTime).getBytes();
            sendData[nTotIdx++] = WaitTIme[0];
            sendData[nTotIdx++] = WaitTIme[1];

            // Reply wait and reply handling match creditTransaction, here with command 0xC5.
            if ((nRet = SendRecv(((byte) 0xC5), sendData, nTotIdx, rxBuffer, true, (nCreatePayWaitTime * 1000) + 5000)) == 0) {
                System.arraycopy(rxBuffer, 0, bOutData, 0, m_nRxSize);
                if(nSize != null) nSize[0] = m_nRxSize;

                Arrays.fill(rxBuffer, (byte) 0xFF);
                Arrays.fill(rxBuffer, (byte) 0x00);
                System.gc();
                Runtime.getRuntime().gc();
            }
        }else {
            nRet = 1006;
        }
        return nRet;
    }

    /**
     * Sends 0xC0, the command getDeviceInformation also uses, with an empty payload; the whole
     * frame is 1F 54 00 06 00 02 00 02 C0 03 C1. A reply of up to 1024 bytes is copied into
     * bOutData within 3 s.
     */
    public long cancelTransaction(byte[] bOutData)
    {
        if ( isConnected ) {

            byte[] rxBuffer = new byte[1024];
            m_nRxSize = 0;


            if ((nRet = SendRecv(((byte) 0xC0), null, 0, rxBuffer, true, 3000)) == 0) {
                System.arraycopy(rxBuffer, 0, bOutData, 0, m_nRxSize);
            }
        }else {
            nRet = 1006;
        }
        return nRet;
    }


    //-------------------------- Part Data Receive ----------------------------

    public long SendRecv(byte bCmdID, byte[] bSendData, int nSendLen, byte[] bRcvData, boolean bRcvFlag, int Timeout)
    {
        byte[] bTxBuffer = new byte[nSendLen + 11];
        int nTotLen = nSendLen + 2 + 4;
        nStep = KS_NET_STEP.STEP_INI;

        // Stale chunks are dropped and the receive buffer zeroed so the parser sees only data that
        // arrives after this request.
        mServiceManager.getReaderQueue().clear();
        if(bRcvData != null) Arrays.fill(bRcvData, (byte) 0x00);

        try {
            //Data staff
            bTxBuffer[0] = 0x1F;                        //STX 1
            bTxBuffer[1] = 0x54;                        //STX 2
            bTxBuffer[2] = 0x00;                        //id 2
            bTxBuffer[3] = (byte)(nTotLen & 0xFF);      //Length 2
            bTxBuffer[4] = (byte)((nTotLen >> 8) & 0xFF);

            bTxBuffer[5] = 0x02;                        //stx 3
            // nTotLen is reused for the inner length: 3 payload bytes give 0x0009 in the hub
            // header and 0x0005 here.
            nTotLen = nSendLen + 2;
            bTxBuffer[6] = (byte)(nTotLen >> 8);        //length 3
            bTxBuffer[7] = (byte)(nTotLen & 0xFF);
            bTxBuffer[8] = bCmdID;                      //CmdID 3
            int nIdx = 9;
            int i;

            for(i=0; i < nSendLen; i++)  bTxBuffer[nIdx++] = bSendData[i];

            bTxBuffer[nIdx++] = (byte) 0x03;             //ETX
            // Java evaluates the target index first, so nIdx already equals the full frame length
            // when getLRC runs, and the XOR covers byte 6 through the ETX: inner length, command,
            // payload and ETX, without the STX.
            bTxBuffer[nIdx++] = getLRC(bTxBuffer, nIdx);  // LRC
            mServiceManager.getConnectivityManager().write(10, bTxBuffer);

            // Without a reply wanted, the call returns 0 right after the write.
            if(bRcvFlag == false) {
                return 0;
            }

            m_nRxSize = 0;
            long start_time = System.currentTimeMillis();
            m_bReceiveData = true;
            int nRdaCnt = 1, len=0, fLen=0;

            do {
                // Each poll waits up to 1 s and the time check follows it, so the whole wait can
                // run about 1 s past Timeout.
                byte[] bReadBuffer = mServiceManager.getReaderQueue().poll(1000, TimeUnit.MILLISECONDS);

                // Each chunk is read from index 5, skipping its own five-byte hub header; parser
                // state carries over between chunks, so a reply split across chunks resumes where
                // it stopped.
                i = 5;
                while(bReadBuffer != null && i < bReadBuffer.length) {
                    int b = bReadBuffer[i];

                    if(nStep == KS_NET_STEP.STEP_INI) {
                        if(b == 0x02) {
                            nStep = KS_NET_STEP.STEP_LEN;
                        }
                    }else if(nStep == KS_NET_STEP.STEP_LEN) {
                        // nRdaCnt counts down from 1: the first length byte is the high byte and
                        // the second completes the value, so 0x00 0x05 gives fLen 5, meaning
                        // command, 3 payload bytes and ETX.
                        if(nRdaCnt-- != 0) {
                            if(b < 0) b += 0x100;
                            len = b;//byte to int
                        }else{
                            if(b < 0) b += 0x100;
                            len = (len << 8) | b;
                            fLen = len;
                            nStep = KS_NET_STEP.STEP_CID;
                            m_nRxSize = 0;
                        }
                    }else if(nStep == KS_NET_STEP.STEP_CID) {
                        int nCmdId = 0;

                        if(bCmdID < 0) nCmdId = bCmdID + 0x100;
                        else nCmdId = bCmdID;

                        if(b < 0) b += 0x100;

                        // A reply carries the request command with bit 0x10 set, so 0xC2 expects
                        // 0xD2. A 0xD6 frame is unsolicited and skipped by waiting for the next
                        // STX; any other command is a mismatch.
                        if((nCmdId | 0x10) == b) {      //resend normal
                            nStep = KS_NET_STEP.STEP_DAT;
                        }else{
                            if(b == 0xD6) {
                                nStep = KS_NET_STEP.STEP_INI;
                                nRdaCnt = 1;
                            }else{
                                nStep = KS_NET_STEP.STEP_MISMATCH;
                            }
                        }
                    }else if(nStep == KS_NET_STEP.STEP_DAT) {
                        // A payload longer than bRcvData is dropped as a mismatch before it can
                        // run past the buffer; the parser then waits for a new frame.
                        if(m_nRxSize >= bRcvData.length) {
                            nStep = KS_NET_STEP.STEP_MISMATCH;
                        }else{
                            bRcvData[m_nRxSize++] = (byte)b;
                            // The payload ends after fLen - 2 bytes; the ETX and LRC bytes that
                            // follow only advance the state.
                            if(m_nRxSize == fLen - 2) nStep = KS_NET_STEP.STEP_ETX;
                        }
                    }else if(nStep == KS_NET_STEP.STEP_ETX) {
                        nStep = KS_NET_STEP.STEP_LRC;
                    }else if(nStep == KS_NET_STEP.STEP_LRC) {
                        nStep = KS_NET_STEP.STEP_END;
                        // Leaving the loop here drops any bytes after the LRC in this chunk.
                        break;
                    }

                    // A mismatch discards the partial reply and the rest of this chunk, then waits
                    // for a new STX.
                    if(nStep == KS_NET_STEP.STEP_MISMATCH) {
                        nStep = KS_NET_STEP.STEP_INI;
                        m_nRxSize = 0;
                        nRdaCnt = 1;
                        fLen = len =0;
                        break;
                    }
                    i++;
                }

                // Each consumed chunk is overwritten in place, then a collection is requested.
                if(bReadBuffer != null) {
                    Arrays.fill(bReadBuffer, (byte) 0xFF);
                    Arrays.fill(bReadBuffer, (byte) 0x00);
                    System.gc();
                    Runtime.getRuntime().gc();
                }
                if(nStep == KS_NET_STEP.STEP_END) break;
                if(m_bReceiveData == false) return 1018;
            }while(System.currentTimeMillis() - start_time <= Timeout);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }catch(NullPointerException e) {
            e.printStackTrace();
        }

        // Any end other than a completed frame returns 1017: a timeout, an interrupt, or a
        // NullPointerException such as from a null bRcvData with bRcvFlag set.
        if(nStep == KS_NET_STEP.STEP_END) {
            return 0;
        }else{
            return  1017;
        }
    }

    /**
     * XORs data[6] through data[nLen - 2], the bytes after the inner STX up to the slot the LRC
     * will take. For the cancel frame: 00 ^ 02 ^ C0 ^ 03 = C1.
     */
    public byte getLRC(byte[] data, int nLen)
    {

        int lrc =0;
        for (int i=0; i< nLen-7; i++) lrc ^= (data[i+6] & 0xFF);
        return (byte)(lrc&0xFF);
    }

    /**
     * Maps an ASCII hex digit to its value: '7' gives 7, 'C' gives 12. Only '0' to '9' and
     * uppercase 'A' to 'F' give a value from 0 to 15.
     */
    public byte CONVERTINT(byte n)
    {
        return ((byte)((n > '9') ? (n - 'A' + 10) : (n - '0')));
    }

    /**
     * Turns pairs of hex digits into bytes, high digit first: "3F" gives 3 << 4 = 48 plus 15, so
     * 0x3F. An odd-length input throws ArrayIndexOutOfBoundsException on its last digit.
     */
    public byte[] convertHexaToInteger(byte[] nums) {
        byte[] bBuffer = new byte[nums.length / 2];

        int nIdx = 0, i = 0;

        while(i < nums.length) {

            bBuffer[nIdx++] = (byte) ((CONVERTINT(nums[i++]) << 4) + (CONVERTINT(nums[i++]) & 0x0F));
        }
        return bBuffer;
    }


    /**
     * Copies chunks with hub header 1F 54 00 and command byte 0xD6 at index 8 into byRead; any
     * other chunk adds nothing. The frame size is the little-endian length in bytes 3 and 4 plus
     * the 5-byte header: a longer chunk gives only its frame, a shorter one all its bytes, both
     * capped by what byRead can still take. Example: a 20-byte chunk with length 9 copies 14 bytes
     * and fills byRead at once; a frame shorter than 14 bytes is completed from the start of the
     * next matching chunk.
     */
    public void isDetectedIcCard(byte[] rcBuffer) {
        try {
            if(rcBuffer.length > 8 && (rcBuffer[0] & 0xFF) == 0x1F && (rcBuffer[1] & 0xFF) == 0x54 && (rcBuffer[2] & 0xFF) == 0x00 && rcBuffer[8] == (byte) 0xD6) {
                int nOffset = ((rcBuffer[3] & 0xFF) + ((rcBuffer[4] & 0xFF) * 256));

                if(rcBuffer.length > nOffset + 5) {
                    for(int i=0; i<nOffset + 5 && byRead.hasRemaining(); i++) {
                        byRead.put(rcBuffer[i]);
                    }
                }else{
                    byRead.put(rcBuffer, 0, Math.min(rcBuffer.length, byRead.remaining()));
                }
            }

            // Once 14 bytes are held, bytes 9-11 are matched against two three-byte markers,
            // raising status 1003 or 1002. byRead is then cleared, matched or not, for the next
            // frame.
            if(byRead.position() == byRead.capacity()) {
                if(byRead.get(8) == (byte)0xD6) {
                    if(byRead.get(9) == (byte)0x49 && byRead.get(10) == (byte)0x4E && byRead.get(11) == (byte)0x53) {
                        eventQueue.put(new StatusUpdateEvent(this, 1003));
                    }else if(byRead.get(9) == (byte)0x44 && byRead.get(10) == (byte)0x45 && byRead.get(11) == (byte)0x4C) {
                        eventQueue.put(new StatusUpdateEvent(this, 1002));
                    }
                }
                ((Buffer) byRead).clear();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //------------------------- Part Data Process -----------------------

    private static ThreadPoolExecutor threadPoolExecutor;
    /**
     * Core and maximum sizes are both 4, so extra tasks wait in the unbounded workQueue.
     */
    protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Static and so shared by every instance; the handler and isDetectedIcCard put status events
     * here.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    /**
     * inputQueue and printQueue are handed to each InputRunnable that executeRunnbles submits.
     */
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    /**
     * Created on the first connection message and kept across reconnects.
     */
    private EventCallbacks mEventCallbacks;

    /**
     * Runs on each STATE_CONNECTED message with a claimed slot; each call submits another
     * InputRunnable and EventRunnable to the shared pool.
     */
    public void executeRunnbles() {
        if (mEventCallbacks == null) {
            mEventCallbacks = createEventCallbacks();
        }

        getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
        getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
    }

    /**
     * Creates the static pool on first use; after shutdownThreadPool sets it to null, the next
     * call builds a new one.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if (threadPoolExecutor == null && this instanceof MPosIcKSNET) {
            threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        }
        return threadPoolExecutor;
    }

    /**
     * Interrupts running tasks, then waits in steps of timeout ms, or 100 ms when timeout is 0 or
     * less, until the pool ends; an interrupt stops the wait early. Either way the field is
     * cleared and pending events and queued tasks are discarded for all instances.
     */
    protected void shutdownThreadPool() {
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();

            try {
                while(!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {}
            } catch (InterruptedException e) {
                // stop waiting and release the pool
            } finally {
                threadPoolExecutor = null;
            }
        }

        eventQueue.clear();
        workQueue.clear();
    }

    /**
     * Null until executeRunnbles has run once.
     */
    public EventCallbacks getEventCallbacks() {
        return mEventCallbacks;
    }

    /**
     * Subclasses can override this to supply their own dispatch.
     */
    protected EventCallbacks createEventCallbacks() {
        return new MPosIcKSNETCallbacks();
    }

    /**
     * Each access locks the Vector itself and dispatch holds that lock for its whole loop, so
     * adding or removing from another thread waits until the dispatch ends.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();


    public void addDataListener(DataListener l)
    {
        synchronized(dataListeners) {
            dataListeners.addElement(l);
        }
    }

    public void removeDataListener(DataListener l)
    {
        synchronized(dataListeners) {
            dataListeners.removeElement(l);
        }
    }

    public void addDirectIOListener(DirectIOListener l)
    {
        synchronized(directIOListeners) {
            directIOListeners.addElement(l);
        }
    }

    public void removeDirectIOListener(DirectIOListener l)
    {
        synchronized(directIOListeners) {
            directIOListeners.removeElement(l);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener l)
    {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.addElement(l);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener l)
    {
        synchronized(statusUpdateListeners) {
            statusUpdateListeners.removeElement(l);
        }
    }


    /**
     * Delivers each event to the enclosing instance's listeners in registration order; a listener
     * that throws stops delivery to the ones after it.
     */
    protected class MPosIcKSNETCallbacks implements EventCallbacks
    {
        /**
         * Reports the enclosing reader as the event source.
         */
        public MPosControllerDevices getEventSource() {
            return MPosIcKSNET.this;
        }

        @Override
        public void fireDataEvent(DataEvent e) {
            synchronized(dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    ((DataListener)dataListeners.elementAt(i)).dataOccurred(e);
                }
            }
        }

        @Override
        public void fireDirectIOEvent(DirectIOEvent e) {
            synchronized(directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    ((DirectIOListener)directIOListeners.elementAt(i)).directIOOccurred(e);
                }
            }
        }

        @Override
        public void fireErrorEvent(ErrorEvent e) {
            synchronized(errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ((ErrorListener)errorListeners.elementAt(i)).errorOccurred(e);
                }
            }
        }

        @Override
        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
            synchronized(outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    ((OutputCompleteListener)outputCompleteListeners.elementAt(i)).outputCompleteOccurred(e);
                }
            }
        }

        @Override
        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized(statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    ((StatusUpdateListener)statusUpdateListeners.elementAt(i)).statusUpdateOccurred(e);
                }
            }
        }
    }
}
