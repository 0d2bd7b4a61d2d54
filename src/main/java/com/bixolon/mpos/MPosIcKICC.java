/*
 * Drives an IC card reader reached through a shared connectivity hub. openService claims the first
 * free physically connected device in slots 10 to 19 and registers it under virtual ID 19 with
 * mKICCHandler; closeService releases that slot. Every card call checks isConnected, returning
 * 1006 when it is false, and otherwise goes through SendRecv, which frames the request, writes it
 * to port 10 and parses the reply chunks from the service manager's reader queue with the
 * KICC_STEP state machine into the caller's buffer. The handler turns connection-state messages
 * into status events on the static eventQueue and starts the input and event runnables on a static
 * thread pool. The frame counter, reply length and parser state are instance fields, so exchanges
 * on one instance must not overlap.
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

public class MPosIcKICC extends MPosControllerDevices {

    private static final String TAG = "MPosIcKICC";

    /**
     * Result of the last openService or card call; every such call overwrites it.
     */
    public long                nRet   = 0;
    /**
     * Physical device ID taken from the hub's connected list; 0 until openService claims one.
     * directIO and setReadMode pass it to setCurrentDeviceID.
     */
    public int                 mDevID = 0;
    /**
     * Set to 19 once a reader is claimed and left at 0 otherwise; closeService and the handler's
     * connect branch both test it against 0.
     */
    public int                 mVirtualDevID = 0;
    public boolean             isConnected = false;
    
    /**
     * Not assigned in this class, so closeService passes 0 on and shutdownThreadPool waits in 100
     * ms rounds.
     */
    private int                timeout = 0;
    CountDownTimer mCountDownTimer = null;
    int nTimeOut;
      
    /**
     * Current parser state of SendRecv, reset to STEP_INI at the start of each exchange.
     */
    KICC_STEP nStep = KICC_STEP.STEP_INI;
    /**
     * Count of data bytes SendRecv copied into its output buffer; callers copy exactly this many
     * into OutData.
     */
    private int                m_nRxSize = 0; 
    public  byte[] mbyRxBuffer;

    long 					   lStartTime = 0;
    long 					   lEndTime = 0;
    
    private boolean			   bResponse = false;
    
    /**
     * Frame counter put into each request and advanced after a reply's data is complete. It runs 1
     * to 256 and then wraps to 1; 256 goes into the frame as byte 0x00, since only the low eight
     * bits are kept.
     */
    private int mICCnt = 1;
    private byte STX   	 = 0x02;
    /**
     * CMD and GroupCode go into every request and must appear, in that order, in the reply before
     * the parser accepts data.
     */
    private byte CMD   	 = (byte)0xfb;
    private byte GroupCode	= (byte)0x11;
    private byte FunctionCode	= (byte)0x20;
    private byte ETX 	 = 0x03;
    
    private EventCallbacks eventCallbacks;
    /**
     * Static, so one pool serves every instance; getThreadPoolExecutor creates it and
     * shutdownThreadPool clears it.
     */
    private static ThreadPoolExecutor threadPoolExecutor;
    protected static final int MAXIMUN_POOL_SIZE = 4;
    /**
     * Static and shared by all instances; the handler puts status events here for EventRunnable.
     */
    public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
    protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
    protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

    private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();
    
    /**
     * Each add, remove and fire method locks the vector itself, so listener changes from another
     * thread wait until a dispatch has finished.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector outputCompleteListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();
    
    @Override
    public long selectInterface(int nInter , String sAddress) {
    	return super.selectInterface(nInter, sAddress);
    }

	@Override
	public long selectForceConvertHIDInputDeviceTo(int nForceConvertPrint) {
		// Does nothing and reports 0.
		return 0;
	}

	@Override
	public int getCurrentDeviceID() {
    	return mDevID;
    }
	
	/**
	 * If already connected, returns 1 without touching the hub. Otherwise it opens the base
	 * service with mKICCHandler, installs the reader queue, and claims a reader. It returns 0 on
	 * success, the base result if that fails, 1005 if no USB device is found, 1006 if no free slot
	 * exists or registration fails, and 1001 when mInterfaceType is 0.
	 */
	public long openService(Context c) {
		
		nRet = 0;
		if(isConnected) {
			nRet = 1;
		}
		else {
			nRet = super.openService(c,mKICCHandler);
		}
		
		if( nRet != 0 ) {
			return nRet;
		}   
		// SendRecv polls this queue for reply chunks, so it has to be installed before any card
		// call.
		mServiceManager.setReaderQueue(readQueue);
		
		// With nothing physically connected yet, a USB search decides whether to go on or close
		// with 1005.
		if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {
			int[] nUsbPortList = MPosControllerConfig.searchDevices();
			if((nUsbPortList != null) && (nUsbPortList.length > 0) ){

				ByteBuffer byteBuffer = ByteBuffer.allocate(nUsbPortList.length);
				for (int i = 0; i < nUsbPortList.length; i++) {
					byteBuffer.put( (byte)nUsbPortList[i]);
				}
				byteBuffer.array();
				
			}
			else
			{
				// The service is closed, and the block below only runs if the hub now reports a
				// device.
				nRet = 1005;
				closeService(0);
			}

		}
		
		if(mServiceManager!=null && mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList()!=0)
		{
			if( mInterfaceType != 0 )
			{
				// take the first free physically connected device in slots 10 to 19
				for(int i=10; i<20; i++) {
					
					// A slot counts as free when its connected-list entry is 0 or 10.
					if( (mConnectivityManager.getPhysicallyconnectedList(i) != 0) && (mConnectivityManager.getConnectedList()[i]==0 || mConnectivityManager.getConnectedList()[i] ==10))
					{
						mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
						// The reader is registered under virtual ID 19 whatever slot it came from.
						mVirtualDevID = 19;
						break;
					}
				}
				
				if(mDevID != 0) {
					// A result of 0 marks the reader connected; any other value gives 1006 and
					// closes the service.
					if (mConnectivityHandler.checkInvalidHandler(mVirtualDevID, mInterfaceType,mAddress, mKICCHandler) == 0L) {
						// Connected at once, so a request may follow this call. The 1002 posted to
						// this handler starts the runnables and raises 2001.
						isConnected = true;
						mKICCHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
						mServiceManager.setProcess(1000);
					} else {
						nRet = 1006;
						closeService(0);
					}
				} else {
					// No free slot was found in 10 to 19.
					nRet = 1006;
					closeService(0);
				}	
			}
			else
			{
				nRet = 1001;
			}		
						
		}

		return nRet;
	}

	@Override
	public long setTimeout(int timeout) {
		// Only the base class gets the value; the local timeout field is left unchanged, and 0 is
		// always returned.
		super.setTimeout(timeout);
		
		return 0;
	}
	
	@Override
	public long closeService(int timeout) {

		// Cleared first so card calls made during teardown return 1006.
		isConnected = false;

		if (mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mVirtualDevID);
		    // The hub connection is dropped only when no other connected entry remains.
		    if(mConnectivityManager.getConnectedListCnt() == 0 ) {
		        mConnectivityManager.disconnect(mKICCHandler);
		    }	

			// After a failed open (mVirtualDevID 0) the hub's slot 0 is left alone.
			if (mVirtualDevID != 0) {
				mConnectivityHandler.setInterface(0 , mVirtualDevID);
				mConnectivityHandler.setInterfaceAddress(null , mVirtualDevID);
				mConnectivityHandler.setHandler(null, mVirtualDevID);
				mConnectivityManager.setDeviceID(0 , mVirtualDevID);
			}
		}
		
		// The field, not the timeout argument, is passed on; the method always reports 0.
		super.closeService(this.timeout);   
		return 0;
	}

	/**
	 * Dispatches events to the listener vectors of the enclosing instance; each fire method calls
	 * its listeners in order of registration while holding that vector's lock.
	 */
	protected class MPosIcKICCCallbacks implements EventCallbacks {

        public MPosControllerDevices getEventSource() {
            return MPosIcKICC.this;
        }

        public void fireDataEvent(DataEvent e) {
            synchronized (dataListeners) {
                for (int i = 0; i < dataListeners.size(); i++) {
                    DataListener l = (DataListener) dataListeners.elementAt(i);
                    l.dataOccurred(e);
                }
            }
        }

        public void fireDirectIOEvent(DirectIOEvent e) {
            synchronized (directIOListeners) {
                for (int i = 0; i < directIOListeners.size(); i++) {
                    DirectIOListener d = (DirectIOListener) directIOListeners.elementAt(i);
                    d.directIOOccurred(e);
                }
            }
        }

        public void fireErrorEvent(ErrorEvent e) {
            synchronized (errorListeners) {
                for (int i = 0; i < errorListeners.size(); i++) {
                    ErrorListener l = (ErrorListener) errorListeners.elementAt(i);
                    l.errorOccurred(e);
                }
            }
        }

        public void fireOutputCompleteEvent(OutputCompleteEvent e) {
            synchronized (outputCompleteListeners) {
                for (int i = 0; i < outputCompleteListeners.size(); i++) {
                    OutputCompleteListener o = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
                    o.outputCompleteOccurred(e);
                }
            }
        }

        public void fireStatusUpdateEvent(StatusUpdateEvent e) {
            synchronized (statusUpdateListeners) {
                for (int i = 0; i < statusUpdateListeners.size(); i++) {
                    StatusUpdateListener s = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
                    s.statusUpdateOccurred(e);
                }
            }
        }
        
	}

	@Override
	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		
		return mDevID;
	}
	/**
	 * Points the base class at the claimed reader before sending raw bytes; returns 1006 when not
	 * connected.
	 */
	@Override
	public long directIO(byte[] cmd) {
		if(isConnected)
		{
			 setCurrentDeviceID(mDevID);
			 return super.directIO(cmd);
		}
		else
		{
			return 1006;
		}
	}
	@Override
	public long setReadMode(int nMode) {
		// Unlike directIO, this does not check isConnected first.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(nMode);
	}
	@Override
	public long getTransaction() {
		return super.getTransaction();
	}
	@Override
	public long setTransaction(int nVal) {
		return super.setTransaction(nVal);
	}
	@Override
	public long getResult() {
		
		// Always 0 here.
		return 0;
	}
	
	/**
	 * Parser states of SendRecv. By the code, STEP_GCD waits for CMD, STEP_FCD for GroupCode and
	 * STEP_CID for the function code; STEP_INI, STEP_LEN, STEP_CNT, STEP_DAT and STEP_ETX follow
	 * the frame in order.
	 */
	public enum KICC_STEP {

		STEP_INI,
		STEP_NAK,
		STEP_LEN,
		STEP_CNT,
		STEP_CID,
		STEP_GCD,
		STEP_FCD,
		STEP_DAT,
		STEP_ETX,
		STEP_CRC,
		STEP_END,
	}



	/**
	 * Sends function code 0x18 with InData and waits up to 5000 ms. On 0 the reply data goes to
	 * OutData, which must hold m_nRxSize bytes or arraycopy throws; a null InData throws
	 * NullPointerException at InData.length.
	 */
	public long secondGenerate(byte[] InData, byte[] OutData) {
		if(isConnected)
		{
			byte[] temp = new byte[1024];
			m_nRxSize = 0;
			if( (nRet = SendRecv(
					(byte) 0x18, // Function Code
					InData, // Input Param
					InData.length, // Input Param Length
					temp, //Output Param
					true, // Wait Pmd Response
					5000, //nTimeOut
					false // (Direct Output)
					)) ==0  )
			{
				System.arraycopy(temp,0,OutData,0,m_nRxSize);
				
				// The working copy of the reply is overwritten twice and a collection is
				// requested; OutData keeps the result.
				java.util.Arrays.fill(temp, (byte) 0xFFFFFFFF);
				java.util.Arrays.fill(temp, (byte) 0x0);
				
				System.gc();
				Runtime.getRuntime().gc();	
			}
			return nRet;
		}
		else
		{
			nRet = 1006;
			return nRet;
		}
	}
	
	/**
	 * Any empty string returns 1004 without sending. Otherwise the strings are packed into a
	 * 52-byte block and sent as function code 0x20, and the wait is nTimeout seconds plus one,
	 * e.g. 30 gives 31000 ms.
	 */
	public long creditTransaction(String sWorkingKeyIndex, String sCardType, String sEncKey,String sCardData,String sAvailCardPW,String sExpireDate,String sEncType,String sEncCVC,String sAmount,int nTimeout, byte[] OutData) {
		if(isConnected)
		{
			if (sWorkingKeyIndex.length()==0 || sCardType.length()==0 || sEncKey.length() ==0 ||
					sCardData.length() == 0 || sAvailCardPW.length()==0 || sExpireDate.length() == 0 || sEncType.length() ==0 
					|| sEncCVC.length() == 0 || sAmount.length() == 0)
			{
				return 1004;
			}
			else
			{
				byte[] InData = new byte[52];
				byte[] temp = new byte[1024];
				
				// Fixed-width layout at offsets 0,1,2,16,25,33,34,35,36 with widths
				// 1,1,14,9,8,1,1,1,16. Each copy takes exactly that many bytes of the string's
				// default-charset encoding, so a shorter string throws IndexOutOfBoundsException
				// and a longer one is cut off.
				System.arraycopy(sWorkingKeyIndex.getBytes(),  0, InData, 0, 1);
				System.arraycopy(sCardType.getBytes(), 0, InData, 1, 1);
				System.arraycopy(sEncKey.getBytes(),   0, InData, 2, 14);
				System.arraycopy(sCardData.getBytes(), 0, InData, 16, 9);
				System.arraycopy(sAvailCardPW.getBytes(), 0, InData, 25,8);
				System.arraycopy(sExpireDate.getBytes(), 0, InData, 33,1);
				System.arraycopy(sEncType.getBytes(), 0, InData, 34,1);
				System.arraycopy(sEncCVC.getBytes(), 0, InData, 35,1);
				System.arraycopy(sAmount.getBytes(), 0, InData, 36,16);

				m_nRxSize = 0;

				if( (nRet = SendRecv(
						(byte) 0x20, // Function Code
						InData, // Input Param
						InData.length, // Input Param Length
						temp, //Output Param
						true, // Wait Pmd Response
						(nTimeout * 1000) + 1000, //nTimeOut
						false // (Direct Output)
						)) ==0  )
				{
					System.arraycopy(temp,0,OutData,0,m_nRxSize);
					
					java.util.Arrays.fill(temp, (byte) 0xFFFFFFFF);
					java.util.Arrays.fill(temp, (byte) 0x0);
					
					System.gc();
					Runtime.getRuntime().gc();	
				}
				
				return nRet;
			}
		}
		else
		{
			nRet = 1006;
			return nRet;
		}
	}
	
	/**
	 * With direct output nothing is written: it only listens, up to 31000 ms, for a reply carrying
	 * function code 0x20, e.g. one still pending from an earlier request.
	 */
	public long fallbackTransaction(byte[] OutData) {
		if(isConnected)
		{
			byte[] temp = new byte[1024];

			if( (nRet = SendRecv(
			   	(byte) 0x20, // Function Code
			   	null, // Input Param
			   	0, // Input Param Length
			   	temp, //Output Param
			   	true, // Wait Pmd Response
				31000, //nTimeOut
				true // (Direct Output)
				)) ==0  )
			{
				System.arraycopy(temp,0,OutData,0,m_nRxSize);
				
				java.util.Arrays.fill(temp, (byte) 0xFFFFFFFF);
				java.util.Arrays.fill(temp, (byte) 0x0);
				
				System.gc();
				Runtime.getRuntime().gc();	
			}
	
			return nRet;
		}
		else
		{
			nRet = 1006;
			return nRet;
		}
	}

	/**
	 * The 3-byte buffer means a reply with more than 3 data bytes ends in 1017 from SendRecv.
	 */
	public long checkIntegrity(byte[] OutData) {
		if(isConnected)
		{
			
			byte[] temp = new byte[3];
			m_nRxSize = 0;
			if( (nRet = SendRecv(
					(byte) 0x30, // Function Code
					null, // Input Param
					0, // Input Param Length
					temp, //Output Param
					true, // Wait Pmd Response
					5000, //nTimeOut
					false // (Direct Output)
					)) ==0 )
			{
				System.arraycopy(temp,0,OutData,0,m_nRxSize);
				
				java.util.Arrays.fill(temp, (byte) 0xFFFFFFFF);
				java.util.Arrays.fill(temp, (byte) 0x0);
				
				System.gc();
				Runtime.getRuntime().gc();

			}
			return nRet;
		}
		else
		{
			nRet = 1006;
			return nRet;
		}
	}

	/**
	 * Replies with more than 30 data bytes make SendRecv return 1017.
	 */
	public long getDeviceInformation(byte[] OutData) {
		if(isConnected)
		{

			byte[] temp = new byte[30];
			m_nRxSize = 0;

			if( (nRet = SendRecv(
					(byte) 0x40, // Function Code
					null, // Input Param
					0, // Input Param Length
					temp, //Output Param
					true, // Wait Pmd Response
					5000, //nTimeOut
					false // (Direct Output)
					)) == 0 )
			{
				System.arraycopy(temp,0,OutData,0,m_nRxSize);
				
				java.util.Arrays.fill(temp, (byte) 0xFFFFFFFF);
				java.util.Arrays.fill(temp, (byte) 0x0);
				
				System.gc();
				Runtime.getRuntime().gc();
			}

			return nRet;
		}
		else
		{
			nRet = 1006;
			return nRet;
		}
	}
	
	/**
	 * While true, an ACK byte does not drop the rest of a reply chunk in SendRecv; the public
	 * field is read by whichever exchange is running.
	 */
	public boolean isCancel = false;
	public boolean getCancelReadICCard() {
		return isCancel;
	}

	public void setCancelReadICCard(boolean cancel) {
		this.isCancel = cancel;
	}

	/**
	 * Raises the cancel flag for its own exchange of function code 0x50 and lowers it afterwards
	 * whatever the result.
	 */
	public long cancelTransaction(byte[] OutData) {
		if(isConnected)
		{
			setCancelReadICCard(true);
			
			byte[] temp = new byte[1024];
			m_nRxSize = 0;
			if( (nRet = SendRecv(
					(byte) 0x50, // Function Code
					null, // Input Param
					0, // Input Param Length
					temp, //Output Param
					true, // Wait Pmd Response
					5000, //nTimeOut
					false // (Direct Output)
					)) ==0  )
			{
				System.arraycopy(temp,0,OutData,0,m_nRxSize);
				
				java.util.Arrays.fill(temp, (byte) 0xFFFFFFFF);
				java.util.Arrays.fill(temp, (byte) 0x0);
				
				System.gc();
				Runtime.getRuntime().gc();
			}
			
			setCancelReadICCard(false);
			
			return nRet;
		}
		else
		{
			nRet = 1006;
			return nRet;
		}
	}
	
	public void setResponse(boolean response) {
		this.bResponse = response;
	}
	
	public boolean getResponse() {
		return bResponse;
	}
	
	/**
	 * Returns the data length plus 6 as two bytes, high first; the counter argument is not used.
	 * For example, 52 data bytes give 58, that is {0x00, 0x3A}, and 0 bytes give {0x00, 0x06}.
	 */
	public byte[] getLenICPacket(int mICCnt, int Datalen) {
		byte[] LenPacket = new byte[2];
		LenPacket[0] = (byte) ((Datalen + 6) / 256);
		LenPacket[1] = (byte) ((Datalen + 6) % 256);
		return LenPacket;
	}
	
	/**
	 * Returns 0 when a full reply for fCmd has been parsed, 1004 on NAK, and 1017 on a malformed
	 * chunk, output overflow, timeout or interruption. The whole wait for a reply happens on the
	 * calling thread.
	 */
	public long SendRecv(byte fCmd, byte[] InBuf, int InLen, byte[] OutBuf, boolean extWait, int nTimeOut, boolean bDirect)
	{
		long result = 0;
		// Five hub header bytes plus STX, two length bytes, counter, CMD, group, function code,
		// data, ETX and two CRC bytes: InLen + 15. Example: 52 data bytes give 67.
		int Dlen = 5 + InLen + 10;
	 	byte[] SndBuf = new byte[Dlen];
	 	byte[] crcInput = new byte[InLen+9];
	 	// Frame size after the hub header, written low byte first; 52 data bytes give 62, sent as
	 	// 0x3E 0x00.
	 	int packetlen = InLen+6+4;

		byte  rxByte;

	 	nStep = KICC_STEP.STEP_INI;
	 	// Stale chunks from an earlier exchange would otherwise be parsed as this reply.
	 	mServiceManager.getReaderQueue().clear();
		for(int i=0; i<OutBuf.length; i++){
			OutBuf[i] = 0;
		}
		try {
			int start = 0;
			if( bDirect == false){
				SndBuf[start ++] = 0x1F;
				SndBuf[start ++] = 0x54;
				SndBuf[start ++] = 0x00;
				SndBuf[start ++] = (byte)(packetlen & 0xFF);
				SndBuf[start ++] = (byte)((packetlen >> 8)&0xFF);

			  	SndBuf[start ++] = STX;
			  	SndBuf[start ++] = getLenICPacket(mICCnt, InLen)[0];
			  	SndBuf[start ++] = getLenICPacket(mICCnt, InLen)[1];
			  	SndBuf[start ++] = (byte) mICCnt;
			  	SndBuf[start ++] = CMD;
			  	SndBuf[start ++] = GroupCode;
			  	SndBuf[start ++] = fCmd;

				for(int  cnt = 0; cnt < InLen; cnt ++){
			 		SndBuf[start ++] = InBuf[cnt];
				}
				SndBuf[start ++] = ETX;

				// checksum input: length, counter, command, group, function code, data, ETX
				crcInput[0] = getLenICPacket(mICCnt, InLen)[0];
				crcInput[1] = getLenICPacket(mICCnt, InLen)[1];
				crcInput[2] = (byte) mICCnt;
				crcInput[3] = CMD;
				crcInput[4] = GroupCode;
				crcInput[5] = fCmd;

				int crcIndex = 6;
				for(int  cnt = 0; cnt < InLen; cnt ++){
					crcInput[crcIndex ++] = InBuf[cnt];
				}
				crcInput[crcIndex ++] = ETX;

				// Equals InLen + 7, which is exactly the bytes filled into crcInput: 2 length
				// bytes, counter, CMD, group, function code, data and ETX.
				int crcnum = Dlen - 6 - 2;
			  	SndBuf[start ++] = getCheckSum(crcInput, crcnum)[0];
				SndBuf[start ++] = getCheckSum(crcInput, crcnum)[1];

				// The request always goes to hub port 10.
				mServiceManager.getConnectivityManager().write(10, SndBuf);

			}

			this.m_nRxSize = 0;

			long startTime = System.currentTimeMillis();
			int datalen = 0;
			// wait for the response packet
			while(true)
			{
			   // Each poll waits at most one second, so the overall wait can run up to about a
			   // second past nTimeOut; a null chunk just loops again.
			   byte buffer[] = mServiceManager.getReaderQueue().poll(1000L, TimeUnit.MILLISECONDS);

				// The first five bytes of every chunk are the hub header and are skipped.
				int nIndex=5;
				while(buffer != null && nIndex < buffer.length )
				{
			    	rxByte = buffer[nIndex];
			    	
					if(nStep==KICC_STEP.STEP_INI){
						
						if( rxByte == STX ) {
			    			nStep = KICC_STEP.STEP_LEN;
						}
						// ACK: drop the rest of this chunk and keep waiting
						if( rxByte == 0x06  && (!getCancelReadICCard())) {
			    			break;
						}
						// 21 is NAK; the check further down turns it into 1004 in the same step.
						if( rxByte == (byte)21 )
						{
			    			nStep = KICC_STEP.STEP_NAK;							
						}
					}
					else if(nStep==KICC_STEP.STEP_LEN){
						// The whole frame must arrive in one chunk: the length field plus 9 (5
						// header, STX, 2 length bytes, ETX) must equal the chunk size. For
						// example, length 58 needs a 67-byte chunk.
						if(nIndex + 1 >= buffer.length)
						{
							result = 1017;
							break;
						}
						datalen = (buffer[nIndex] & 0xFF) * 256 + (buffer[nIndex+1] & 0xFF);
						
						if(datalen+9 != buffer.length)
						{
							result = 1017;
							break;
						}
				    	nStep = KICC_STEP.STEP_CNT;
				    	this.m_nRxSize = 0;
					}
					else if(nStep==KICC_STEP.STEP_CNT){
				    	// This step consumes the second length byte; the counter byte is then
				    	// skipped by the CMD search below.
				    	nStep = KICC_STEP.STEP_GCD;
					}
					else if( nStep == KICC_STEP.STEP_GCD )
					{
						// In this and the next two states a non-matching byte is skipped and the
						// state stays, so the parser scans forward for CMD, then GroupCode, then
						// fCmd.
						if(buffer[nIndex] == CMD)
						{
							nStep = KICC_STEP.STEP_FCD;
						}
					}
					else if( nStep == KICC_STEP.STEP_FCD )
					{
						if(buffer[nIndex] == GroupCode)
						{
							nStep = KICC_STEP.STEP_CID;
						}
					}
					else if( nStep == KICC_STEP.STEP_CID )
					{
						if(buffer[nIndex] == fCmd)
						{
							nStep = KICC_STEP.STEP_DAT;
						}
					}
			    	else if(nStep == KICC_STEP.STEP_DAT )
			    	{
			    		if(m_nRxSize >= OutBuf.length)
			    		{
			    			result = 1017;
			    			break;
			    		}
			    		OutBuf[m_nRxSize ++] = buffer[nIndex];
			    		// Data ends after length minus 6 bytes, e.g. 52 for length 58; only then
			    		// does the counter advance.
			    		if(m_nRxSize == datalen -6)
			    		{
			    			nStep = KICC_STEP.STEP_ETX;
			    				
							if (mICCnt > 255)
							{
								mICCnt = 1;
							}
							else
							{
								mICCnt++;
							}							
						}
			    	}
			    	else if(nStep == KICC_STEP.STEP_ETX){
			    		nStep = KICC_STEP.STEP_END;
			    		break;
			    	}
					if(nStep == KICC_STEP.STEP_NAK)	// NACK
					{
						result = 1004;	
						break;
					}
					nIndex++;
				}

				if(buffer != null)
				{	
					java.util.Arrays.fill(buffer, (byte) 0xFFFFFFFF);
					java.util.Arrays.fill(buffer, (byte) 0x0);
					
					System.gc();
					Runtime.getRuntime().gc();
				}

				if( nStep == KICC_STEP.STEP_END)
					return result;
				// Checked before result, so an error that coincides with the timeout is reported
				// as 1017.
				if( (System.currentTimeMillis()-startTime) > nTimeOut)
					break;
				if(result != 0)
				{
					return result;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}

		return 1017;
        
	}

	/**
	 * 16-bit checksum over the first datalen bytes, bits taken lowest first. When the low bit of
	 * crc XOR the data bit is 1, crc is shifted right and XORed with 0x8005; otherwise it is only
	 * shifted. The do-while reads at least one byte even when datalen is 0.
	 */
	public byte[] getCheckSum(byte[] data, int datalen) {
		long crc, updcrc;

		byte  ch;
		int   index = 0;
		long  bits;
		long  temp;

		crc = 0xFFFF;    // crc = 1111 1111 1111 1111b
		do    {
			ch = data[index++];
			temp = ch & 0xFF;
			for(bits=0 ; bits < 8 ; bits ++)        {
				if((((crc & 1) ^ (temp&1)) & 0xFFFF) != 0){
					crc = (( crc>>1)^0x8005 ) & 0xFFFF;
  				}
				else{
					crc = (crc >> 1) & 0xFFFF;
				}
				temp >>= 1;
			}
		} while(--datalen > 0);

		updcrc = crc;

		// The result is inverted and its bytes swapped. For example, an inverted value of 0x1234
		// becomes 0x3412 and is returned as {0x34, 0x12}, so the frame carries the inverted CRC's
		// low byte first.
		updcrc = ((~updcrc) & 0xFFFF);

		//swap high & low byte
		updcrc = (((updcrc<<8) &0xFF00) | (((updcrc & 0xFFFF) >>8)&0xFF))& 0x0000ffff;

		byte high = (byte)((updcrc & 0xFF00) >> 8);
		byte low = (byte)(updcrc & 0xFF);
		return new byte[]{high, low};
	}

	/**
	 * XOR of bytes 5 to datalen-1, skipping the five hub header bytes; a datalen of 5 or less
	 * gives 0.
	 */
	public static byte getLRC(byte[] data, int datalen) {
		int nindex = 5;
		byte byLRC = 0;
		while(nindex < datalen)
		{
			byLRC ^= data[nindex];
			nindex++;
		}
		return byLRC;
	}

	/**
	 * Turns pairs of ASCII hex digits into bytes, e.g. "3A" gives 0x3A. An odd-length input throws
	 * ArrayIndexOutOfBoundsException when it reads past the last character.
	 */
	public static byte[] convertHexaToInteger( byte[] InBuf )
	{
		byte[] OutBuf = new byte[InBuf.length/2];
		for( int i = 0 ; i < InBuf.length ; i++)
		{
			OutBuf[i/2] = (byte)((CONVERTINT(InBuf[i]) << 4) + (CONVERTINT(InBuf[i+1]) & 0xF) );
			i ++;
		}
		return OutBuf;
	}

	/**
	 * Anything above '9' (57) is treated as a letter counted from 'A', so 'A' gives 10 and 'F'
	 * gives 15; digits give 0 to 9.
	 */
	public static byte CONVERTINT(byte byInput)
	{
		if(byInput > 57)
			return (byte)((byInput - 'A') + 10);
		else
			return (byte) (byInput - '0');
	}
	
	/**
	 * Creates the callbacks once, then submits one InputRunnable and one EventRunnable. Each 1002
	 * message calls this again, so every reconnect adds two more tasks to the four-thread pool.
	 */
	public void executeRunnbles() {
		if(eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}
		getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));	
	}

    /**
     * Built lazily with four core and four maximum threads and the shared unbounded workQueue, so
     * tasks beyond four wait in that queue.
     */
    protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
        if(threadPoolExecutor == null) {
            if(this instanceof MPosIcKICC) {
                threadPoolExecutor =
                    new ThreadPoolExecutor(
                            MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
            }
        }
        return threadPoolExecutor;
    }
    
    /**
     * Interrupts the pool's threads and waits for them in rounds of timeout or 100 ms. An
     * interrupt ends the wait, the reference is still cleared so the next use builds a fresh pool,
     * and pending events and tasks are discarded.
     */
    protected void shutdownThreadPool() {
        if(threadPoolExecutor != null) {
            threadPoolExecutor.shutdownNow();
            try {
                while(!threadPoolExecutor.awaitTermination(timeout > 0 ? timeout : 100, TimeUnit.MILLISECONDS)) {}
            } catch(InterruptedException e) {    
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
        return eventCallbacks;
    }

    
    protected EventCallbacks createEventCallbacks() {
        return new MPosIcKICCCallbacks();
    }
    
    public void addDataListener(DataListener l) {
        synchronized (dataListeners) {
            dataListeners.addElement(l);
        }
    }

    public void removeDataListener(DataListener l) {
        synchronized (dataListeners) {
            dataListeners.removeElement(l);
        }
    }

    public void addDirectIOListener(DirectIOListener d) {
        synchronized (directIOListeners) {
            directIOListeners.addElement(d);
        }
    }

    public void removeDirectIOListener(DirectIOListener d) {
        synchronized (directIOListeners) {
            directIOListeners.removeElement(d);
        }
    }

    public void addStatusUpdateListener(StatusUpdateListener s) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.addElement(s);
        }
    }

    public void removeStatusUpdateListener(StatusUpdateListener s) {
        synchronized (statusUpdateListeners) {
            statusUpdateListeners.removeElement(s);
        }
    }

    /**
     * Built with the Looper of the thread that creates the instance, which must have one;
     * messages, including the one openService posts, run on that thread.
     */
    private final Handler mKICCHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.d(TAG, "mKICCHandler.handleMessage("+message+")");
            switch (message.what) {
                case MPosProcess.MESSAGE_STATE_CHANGE:
                {
                    int nEventCode = message.arg1;

                    // 1000: disconnected
                    if((message.arg1 == MPosProcess.STATE_NONE)&&(isConnected == true)) {
                        isConnected = false;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcKICC.this, 2000));
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // 1002: connected, unless the open found no reader
                    if(nEventCode == 1002 && mVirtualDevID != 0) {
                        executeRunnbles();
                        isConnected = true;
                        try {
                            eventQueue.put(new StatusUpdateEvent(MPosIcKICC.this, 2001));
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

}
