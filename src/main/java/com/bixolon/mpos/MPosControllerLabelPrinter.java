/*
 * Drives a label printer over the connection layer inherited from MPosControllerDevices.
 * openService picks a device slot and posts a connect message to mLabelHandler, which sets
 * isConnected, starts the input, print and event runnables on a shared thread pool, and puts
 * status events on the static eventQueue. Each drawing or setup method turns its arguments into an
 * ASCII frame of comma-separated fields ending in CommandPrinter.TERMINATER and writes it through
 * the service manager's connectivity manager; most return 1006 without writing when not connected,
 * and 1000 when the service manager or its connectivity manager is null. The query methods write a
 * request and then block polling the reader queue that openService registers. The codepage, text
 * encoding, queues and thread pool are static, so every instance shares them.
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
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.print.RunLengthEncoding;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.services.runnable.PrintLabelRunnable;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.MPosProcess;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is a Class related to Label Printer  
 *
 */
public class MPosControllerLabelPrinter extends MPosControllerDevices {
	/**
	 * Log tag used by mLabelHandler when it traces incoming messages.
	 */
	private static final String TAG = "BixolonmPOSLabelPrinter";


	/**
	 * International character value stored per instance by setCharacterset and returned by
	 * getInternationalChar; unlike codepage it is not static.
	 */
	private int internationalChar = 0;

	/**
	 * Result of the most recent command method. Each method sets it to 0 on entry and overwrites
	 * it only on failure, and drawImageFile returns whatever drawImage left here.
	 */
	public long nRet = 0;
	/**
	 * Device ID of the slot this printer occupies in the connectivity manager's lists; 0 means no
	 * slot has been chosen. openService sets it, and closeService uses it to release that slot's
	 * entries.
	 */
	public int mDevID = 0;

	/**
	 * Set true only by mLabelHandler when a STATE_CONNECTED message arrives with a nonzero mDevID;
	 * cleared on STATE_NONE and by closeService. The command methods refuse to write while it is
	 * false.
	 */
	public boolean isConnected = false;

	/**
	 * Cleared to 0 by checkPrinterStatus just before its second query; no other method in this
	 * class assigns it.
	 */
	public int mPrinterStatus;


	/**
	 * Milliseconds passed to super.closeService and used as the wait slice in shutdownThreadPool,
	 * where 0 becomes 100 ms. setTimeout forwards its argument to the superclass and does not
	 * assign this field.
	 */
	private int timeout = 0;

	CountDownTimer mCountDownTimer = null;

	// Queues

	public static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();

	//To dequeue the print data sender
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();

	/**
	 * Unbounded backing queue of the shared thread pool; submitted tasks wait here while all four
	 * threads are busy, and shutdownThreadPool clears it.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Per-instance queue of latches; countDown takes the head latch from it in synchronous mode.
	 */
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	// Queue for the print data
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();

	/**
	 * Last value given to setTransactionControl; only a change from 1 to 0 queues an output ID and
	 * writes PRINTER_ID_MANUFACTURER.
	 */
	protected int transactionControl;

	//Dequeue the output id.
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	/**
	 * Core and maximum thread count of the shared pool; executeRunnbles submits three tasks each
	 * time a session connects.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;
	protected volatile int outputID;

	/**
	 * Static, so one pool serves every instance. getThreadPoolExecutor creates it lazily, and
	 * shutdownThreadPool sets it back to null once the pool has terminated.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	/**
	 * Each listener Vector is guarded by synchronizing on the Vector itself; the dispatch loops in
	 * MPosControllerLabelPrinterCallbacks hold the same lock while calling listeners.
	 */
	protected Vector directIOListeners = new Vector();
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();

	/**
	 * Created by executeRunnbles on the first connection and then reused on every later reconnect
	 * of this instance.
	 */
	private EventCallbacks eventCallbacks;


	/**
	 * The one-argument Handler constructor binds to the Looper of the thread that builds this
	 * object, so an instance must be created on a thread that has a Looper, such as the main
	 * thread. Every connection-state change below then runs on that thread, not on the caller of
	 * openService.
	 */
	private final Handler mLabelHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			Log.d(TAG, "mLabelHandler.handleMessage("+msg+")");

			switch( msg.what )
			{
				// arg1 carries the new connection state; one message may match neither of the two
				// branches below and is then ignored.
				case MPosProcess.MESSAGE_STATE_CHANGE: // connection state
				{
					// The isConnected guard sends the 2000 status event once per session. It also
					// skips the event for the STATE_NONE that the zero-device branch below posts,
					// because closeService has already cleared the flag by then.
					if(msg.arg1 == MPosProcess.STATE_NONE){ // connection lost
						if(isConnected){
							isConnected = false;
							try {
								// put on the unbounded eventQueue does not block; eventQueue is
								// the queue that executeRunnbles hands to EventRunnable.
								eventQueue.put(new StatusUpdateEvent(MPosControllerLabelPrinter.this, 2000));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					if(msg.arg1 == MPosProcess.STATE_CONNECTED){ // device ready

						// A connect message without a chosen slot closes the service at once and
						// feeds a STATE_NONE message back through this handler instead of
						// reporting a connection.
						if(mDevID == 0){
							MPosControllerLabelPrinter.this.closeService(0);
							mLabelHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_NONE, 0).sendToTarget();
						}else{
							// The runnables are submitted before isConnected becomes true, so once
							// callers see the printer as open the worker tasks are already queued
							// on the pool.
							executeRunnbles();
							isConnected = true;
							try {
								// 2001 is the status posted when a session becomes ready; 2000
								// above is posted when a connected session is lost.
								eventQueue.put(new StatusUpdateEvent(MPosControllerLabelPrinter.this, 2001));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
				case MPosProcess.MESSAGE_READ: // data read
				{

					byte[] readBuf = (byte[]) msg.obj;

					mServiceManager.getProcess();

					break;
				}

			}
			// Returning false lets the Handler's own handleMessage run after this callback, per
			// the Handler.Callback contract.
			return false;
		}
	});

	/*
	 * Return the configurated current device ID
	 * */
	public int getCurrentDeviceID(){
		return mDevID;
	}

	/*
	 * Set the timeout
	 * */
	public long setTimeout(int timeout){
		// The superclass keeps the value; this method always returns 0 and leaves the timeout
		// field untouched.
		super.setTimeout(timeout);
		return 0;
	}

	/**
	 * Opens the service and connects to the first available device.
	 * @param context
	 * @return 0 on success, 1 if already opened, otherwise an error code
	 */
	public long openService(Context context) {
		// A session that is already connected is not reopened; the method returns 1 and leaves the
		// current device in place.
		nRet = 0;

		if(isConnected) {
			nRet = 1;
		} else {

			// The superclass opens the underlying service and registers mLabelHandler for
			// connection messages. Any nonzero code is returned as is, before a device is chosen
			// or the reader queue is set.
			nRet = super.openService(context, mLabelHandler);
			if(nRet!=0){
				return nRet;
			}

			// checkPrinterStatus, getModelName and getFirmwareVersion poll getReaderQueue() for
			// replies, so the reader queue must be registered before any of them runs.
			mServiceManager.setReaderQueue(readQueue);

			// In command mode 1 no slot search is done: the device ID is parsed from the first
			// entry of Devices.DEVICE_10, and the connect message is posted whatever
			// checkInvalidHandler returns.
			if (getSelectCommandMode() == 1) {
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);// fixed device ID in this command mode
				mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
				// sendToTarget only queues the message, so isConnected becomes true when
				// mLabelHandler runs, not when this method returns; on the handler's own thread
				// isOpen() stays false until after this call.
				mLabelHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
				nRet = 0;
			}else{
				try {
					// Blocks the calling thread for 2000 ms before the device lists are read; an
					// interrupt only ends the wait early and is otherwise ignored.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// With no physically connected device a device search runs; only a null or empty
				// search result fails here, setting 1005 and closing the service.
				if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {

					int[] searchedDevices = MPosControllerConfig.searchDevices();
					if (searchedDevices != null && searchedDevices.length > 0) {
						ByteBuffer StrByte = ByteBuffer.allocate(searchedDevices.length);
						for (int i = 0; i < searchedDevices.length; i++) {
							StrByte.put((byte) searchedDevices[i]);
						}
						StrByte.array();
					} else {
						nRet = 1005;
						closeService(0);
					}
				}

				if(mServiceManager != null){

					// A physical list that is still empty falls through with nRet unchanged: 1005
					// if the search found nothing, otherwise 0.
					if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) // communication check and no device connection
					{

					}else if(mInterfaceType == 0){

						// Interface type 0 yields 1001 without choosing a device or posting a
						// connect message.
						nRet = 1001;
					}else if ( mInterfaceType != 0 ){

						// Scans slots 1 to 9 for the first one that has a physical device and a
						// connected-list entry of 0. mDevID takes the value stored in that slot,
						// not the index: if slot 1 is already marked connected and slot 2 is free,
						// mDevID becomes getPhysicallyconnectedList(2).
						for(int i=1; i<10; i++)
						{

							if (mConnectivityManager.getPhysicallyconnectedList(i) != 0 )
							{
								if ( mConnectivityManager.getConnectedList()[i] == 0 )
								{

									mDevID = mConnectivityManager.getPhysicallyconnectedList(i);
									break;
								}
							}
						}

						// No free slot found gives 1006 and closes the service.
						if(mDevID==0)
						{

							nRet = 1006;
							closeService(0);
						}else{
							// Only a 0 from checkInvalidHandler leads to the connect message; any
							// other value gives 1006 and closes the service.
							if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler) == 0){
								mLabelHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
								nRet = 0;
							}else{
								nRet = 1006;
								closeService(0);
							}
						}
					}
				}
			}

		}
		return nRet;
	}

	/**
	 * Return codes match openService(Context): 1 when already connected, the superclass code on
	 * failure to open, 1001 for interface type 0, 1005 from an empty device search, and 1006 when
	 * the slot cannot be used.
	 */
	public long openService(int printerID, Context context) {
		// Follows the same flow as openService(Context), but considers only the slot at printerID.
		// printerID indexes getConnectedList() directly, so it must lie within that array.
		nRet = 0;

		if(isConnected) {
			nRet = 1;
		} else {

			nRet = super.openService(context, mLabelHandler);
			if(nRet!=0){
				return nRet;
			}

			mServiceManager.setReaderQueue(readQueue);

			if (getSelectCommandMode() == 1) {
				mDevID = Integer.parseInt(Devices.DEVICE_10[0]);// fixed device ID in this command mode
				mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler);
				mLabelHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
				nRet = 0;
			}else{
				try {
					// The same 2000 ms blocking wait as the other overload precedes the slot
					// check.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) {

					int[] searchedDevices = MPosControllerConfig.searchDevices();
					if (searchedDevices != null && searchedDevices.length > 0) {
						ByteBuffer StrByte = ByteBuffer.allocate(searchedDevices.length);
						for (int i = 0; i < searchedDevices.length; i++) {
							StrByte.put((byte) searchedDevices[i]);
						}
						StrByte.array();
					} else {
						nRet = 1005;
						closeService(0);
					}
				}

				if(mServiceManager != null){

					if(mServiceManager.getConnectivityManager().getCntPhysicallyconnectedList() == 0) // communication check and no device connection
					{

					}else if(mInterfaceType == 0){

						nRet = 1001;
					}else{

						// The requested slot is used only when it has a physical device and its
						// connected-list entry is 0; otherwise this step does not assign mDevID,
						// and a zero mDevID then leads to 1006.
						if (mConnectivityManager.getPhysicallyconnectedList(printerID) != 0 )
						{
							if ( mConnectivityManager.getConnectedList()[printerID] == 0 )
							{

								mDevID = mConnectivityManager.getPhysicallyconnectedList(printerID);
							}
						}

						if(mDevID != 0)
						{
							if(mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType, mAddress, mLabelHandler) == 0){
								mLabelHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, MPosProcess.STATE_CONNECTED, 0).sendToTarget();
								nRet = 0;
							}else{
								nRet = 1006;
								closeService(0);
							}
						}else{
							nRet = 1006;
							closeService(0);
						}
					}
				}
			}
		}
		return nRet;
	}

	/*
	 * Releases the device and closes the service.
	 * */
	public long closeService(int delay){

		// Cleared first so the command methods stop writing even while the slot is still being
		// released.
		isConnected = false;


		if(mConnectivityManager != null){
			// The slot is marked free before counting, so the shared transport is disconnected
			// only when no other slot is still marked connected.
			mConnectivityManager.setConnectedList(0, mDevID);
			if(mConnectivityManager.getConnectedListCnt() == 0){
				mConnectivityManager.disconnect(mLabelHandler);
			}

			// Clears the interface type, address, handler and device ID recorded for mDevID;
			// mDevID itself keeps its value.
			mConnectivityHandler.setInterface(0, mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0, mDevID);

		}
		super.closeService(timeout);
		return 0;
	}

	/*
	 * Checks whether the device is connected.
	 * */
	public boolean isOpen(){
		return isConnected;
	}

	/*
	 * Return the ID of the printer currently attached
	 * */
	public long getDeviceId(){
		return mDevID;
	}

	/*
	 * Send raw binary escape sequences
	 * */
	public long directIO(byte[] value){
		long result;
		if(isConnected){
			// Retargets the superclass to this printer's slot before the bytes are written; the
			// bytes are passed on unchanged, and no terminator is added here.
			setCurrentDeviceID(mDevID);
			result = super.directIO(value);
		}else{
			// 1006 when not connected, the same code the command methods use.
			result = 1006;
		}
		return result;
	}

	/*
	 * Set the read mode for the current device.
	 * */
	public long setReadMode(int readMode){
		// Unlike directIO this does not check isConnected; it only retargets the superclass to
		// mDevID before setting the read mode.
		setCurrentDeviceID(mDevID);
		return super.setReadMode(readMode);
	}

	public long getTransaction(){
		return super.getTransaction();
	}

	/**
	 * This method performs the Setter process.
	 *
	 * @param isUseTransaction
	 * @return
	 */
	public long setTransaction(int isUseTransaction){
		// checkPrinterStatus, getModelName and getFirmwareVersion wrap their query writes with
		// setTransaction(1) and setTransaction(0).
		return super.setTransaction(isUseTransaction);
	}

	/*
	 * Send the @ printer command
	 * */

	public long initializePrinter() {
		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}

			String strCommand = "@";

			// The buffer holds exactly the command bytes plus the terminator bytes, so array()
			// returns only the frame that is written.
			ByteBuffer StrByte = ByteBuffer.allocate(strCommand.getBytes().length+CommandPrinter.TERMINATER.getBytes().length);
			StrByte.put(strCommand.getBytes());
			StrByte.put(CommandPrinter.TERMINATER.getBytes());
			mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);

		} else {
			nRet = 1006;
		}
		return nRet;
	}


	/*
	 * Send the PI printer command to get Printer information
	 * */
	public long printerInformation(byte[] value) {
		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// The PI frame is written, but no reply is read here; getModelName and
			// getFirmwareVersion are the methods that poll the reader queue.
			String strCommand = "PI";

			ByteBuffer StrByte = ByteBuffer.allocate(strCommand.getBytes().length+CommandPrinter.TERMINATER.getBytes().length);
			StrByte.put(strCommand.getBytes());
			StrByte.put(CommandPrinter.TERMINATER.getBytes());
			mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);

		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/*
	 * Send the CB printer command for buffer clear
	 * */
	public long bufferClear(byte[] value) {
		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// The CB frame is built exactly like the initializePrinter frame, with only the
			// command text changed.
			String strCommand = "CB";
			ByteBuffer StrByte = ByteBuffer.allocate(strCommand.getBytes().length+CommandPrinter.TERMINATER.getBytes().length);
			StrByte.put(strCommand.getBytes());
			StrByte.put(CommandPrinter.TERMINATER.getBytes());
			mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);

		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/*
	 * Stores the character set and international character set values.
	 * */
	protected static int codepage;

	/**
	 * Only records the values and sends nothing; the method still needs a connection and returns
	 * 1006 without one. codepage is static and shared by all instances, while internationalChar
	 * belongs to this one. setCharacterSet, with a capital S, writes a CS command instead.
	 */
	public long setCharacterset(int codepage, int internationalChar){
		long result;
		if(isConnected){
			MPosControllerLabelPrinter.codepage = codepage;
			this.internationalChar = internationalChar;
			result = 0;
		}else{
			result = 1006;
		}
		return result;
	}

	public int getCharacterset() {
		return codepage;
	}

	public int getInternationalChar() {
		return internationalChar;
	}



	/*
	 * Sets the value that is used to encode text sent to the printer for printing
	 * */

	protected static int encoding = 437;
	/**
	 * encoding is static, starting at 437, and every text and barcode method hands it to
	 * FontAttribute to turn its text into bytes, so a change here alters the text bytes sent by
	 * all instances.
	 */
	public long setTextEncoding(int encoding){
		long result;
		if(isConnected){
			MPosControllerLabelPrinter.encoding = encoding;
			result = 0;
		}else{
			result = 1006;
		}
		return result;
	}

	public int getTextEncoding(){
		return encoding;
	}


	/*
	 * Prints a text string using the printer's internal device fonts.
	 * x, y			coordinates on the printer
	 * deviceFont		device font, sent as a raw byte
	 * multH			horizontal font multiplier (1~6)
	 * multV			vertical font multiplier (1~6)
	 * space			character spacing; positive values are prefixed with 'C', negative values with 'E'
	 * rotation			rotation of the text (0~3)
	 * inverse			reverse white and black
	 * bold				bold text
	 * alignment		0 = full, 1 = left, 2 = right; other values send no alignment
	 * text 			data string to be printed
	 * */
	public long drawTextDeviceFont(String text, int x, int y, int deviceFont,
								   int multH, int multV, int space, int rotation,
								   boolean inverse, boolean bold, int alignment) {

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// The text is converted with the static encoding before validation; the quoted payload
			// uses these bytes, so its size in the frame is sendText.length, not text.length().
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Empty text or an out-of-range multiplier or rotation skips the write; nRet keeps its
			// 0.
			if( text != null && text.length() > 0 && multH >= 1 && multH <= 6 && multV >= 1 && multV <= 6 && rotation >= 0 && rotation <= 3)
			{
				// This sum must equal the bytes put below, field for field: a shortfall makes put
				// throw BufferOverflowException, and a surplus leaves zero bytes at the end of the
				// array that is sent. The lone 1 counts the raw deviceFont byte.
				int bufferLength = "T".getBytes().length +Integer.toString(x).getBytes().length+",".getBytes().length+Integer.toString(y).getBytes().length+",".getBytes().length+1+",".getBytes().length+Integer.toString(multH).getBytes().length+",".getBytes().length+Integer.toString(multV).getBytes().length+",".getBytes().length+Integer.toString(space).getBytes().length+",".getBytes().length+Integer.toString(rotation).getBytes().length
						+",".getBytes().length+"R".getBytes().length+",".getBytes().length+"B".getBytes().length+",".getBytes().length+"'".getBytes().length + sendText.length + "'".getBytes().length+CommandPrinter.TERMINATER.getBytes().length;
				if(alignment==0 || alignment==1 || alignment==2 ){
					// A known alignment adds its letter and the comma that follows it.
					bufferLength += 1 + 1;
				}
				// one byte for the 'C' or 'E' spacing prefix
				if(space != 0){
					bufferLength += 1;
				}
				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);
				StrByte.put("T".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				// The font goes out as one raw byte, so only its low 8 bits survive; 48, for
				// example, is sent as the ASCII digit 0.
				StrByte.put((byte)deviceFont);
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(multH).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(multV).getBytes());
				StrByte.put(",".getBytes());
				// Spacing prefix: positive values get C, negative values get E, zero gets none.
				// The number keeps its sign, so space 2 sends C2 and space -3 sends E-3.
				if(space > 0){
					StrByte.put((byte)0x43);
				}else if(space < 0){
					StrByte.put((byte)0x45);
				}
				StrByte.put(Integer.toString(space).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				if(inverse){
					StrByte.put("R".getBytes());
				}else{
					StrByte.put("N".getBytes());
				}
				StrByte.put(",".getBytes());
				if(bold){
					StrByte.put("B".getBytes());
				}else{
					StrByte.put("N".getBytes());
				}
				StrByte.put(",".getBytes());
				// Alignments 0, 1 and 2 become F, L and R here; drawTextVectorFont maps the same
				// numbers to L, R and C.
				if(alignment==0){
					StrByte.put("F".getBytes());
				}else if(alignment==1){
					StrByte.put("L".getBytes());
				}else if(alignment==2){
					StrByte.put("R".getBytes());
				}
				if(alignment==0 || alignment==1 || alignment==2 ){
					StrByte.put(",".getBytes());
				}
				// Example: text Hi, x 10, y 20, deviceFont 48, multH and multV 1, space 2,
				// rotation 0, inverse false, bold true, alignment 1 gives
				// T10,20,0,1,1,C2,0,N,B,L,'Hi' followed by the terminator.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints a text string using the printer's vector fonts.
	 * x, y			coordinates on the printer
	 * vectorFont		vector font, sent as a raw byte
	 * multH			horizontal font multiplier
	 * multV			vertical font multiplier
	 * space			character spacing; positive values are prefixed with 'C', negative values with 'E'
	 * rotation			rotation of the text (0~3)
	 * inverse			reverse white and black
	 * bold				bold text
	 * italic			italic text
	 * proportional		proportional or non-proportional text
	 * alignment		0 = left, 1 = right, 2 = center; other values send no alignment
	 * text 			data string to be printed
	 * */
	public long drawTextVectorFont(String text, int x, int y, int vectorFont,
								   int multH, int multV, int space, int rotation,
								   boolean inverse, boolean bold, boolean italic, boolean proportional, int alignment) {

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Only the text and the rotation are checked; the multipliers and the spacing are sent
			// as given.
			if( text != null && text.length() > 0 && rotation >= 0 && rotation <= 3)
			{
				// Must match the bytes written below, with the same overflow or trailing-zero
				// consequences as in drawTextDeviceFont; the lone 1 counts the raw vectorFont
				// byte.
				int bufferLength = "V".getBytes().length +Integer.toString(x).getBytes().length+",".getBytes().length+Integer.toString(y).getBytes().length+",".getBytes().length+1+",".getBytes().length+Integer.toString(multH).getBytes().length+",".getBytes().length+Integer.toString(multV).getBytes().length+",".getBytes().length+Integer.toString(space).getBytes().length+",".getBytes().length+"B".getBytes().length+",".getBytes().length+"R".getBytes().length+",".getBytes().length+"I".getBytes().length+",".getBytes().length+Integer.toString(0).getBytes().length+",".getBytes().length+Integer.toString(48).getBytes().length+",".getBytes().length+"'".getBytes().length + sendText.length + "'".getBytes().length+CommandPrinter.TERMINATER.getBytes().length;
				// The comma after the alignment field is always sent and counted above; only
				// the letter is added here.
				if(alignment==0 || alignment==1 || alignment==2 ){
					bufferLength += 1;
				}
				if(space != 0){
					bufferLength += 1;
				}
				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);
				StrByte.put("V".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				// Sent as one raw byte, like the device font.
				StrByte.put((byte)vectorFont);
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(multH).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(multV).getBytes());
				StrByte.put(",".getBytes());
				if(space > 0){
					StrByte.put((byte)0x43);
				}else if(space < 0){
					StrByte.put((byte)0x45);
				}
				StrByte.put(Integer.toString(space).getBytes());
				StrByte.put(",".getBytes());
				// Field order here is bold, inverse, italic, then rotation, whereas the
				// device-font frame puts rotation before inverse and bold.
				if(bold){
					StrByte.put("B".getBytes());
				}else{
					StrByte.put("N".getBytes());
				}
				StrByte.put(",".getBytes());
				if(inverse){
					StrByte.put("R".getBytes());
				}else{
					StrByte.put("N".getBytes());
				}
				StrByte.put(",".getBytes());
				if(italic){
					StrByte.put("I".getBytes());
				}else{
					StrByte.put("N".getBytes());
				}
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				if(alignment==0){
					StrByte.put("L".getBytes());
				}else if(alignment==1){
					StrByte.put("R".getBytes());
				}else if(alignment==2){
					StrByte.put("C".getBytes());
				}
				StrByte.put(",".getBytes());
				// Proportional spacing is sent as the ASCII digit 1, non-proportional as 0.
				if(proportional){
					StrByte.put((byte)0x31);
				}else{
					StrByte.put((byte)0x30);
				}
				StrByte.put(",".getBytes());
				// Example: text A, x 0, y 0, vectorFont 65, multH and multV 20, space 0, rotation
				// 1, bold, inverse and italic false, proportional true, alignment 2 gives
				// V0,0,A,20,20,0,N,N,N,1,C,1,'A' plus the terminator.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints 1D barcodes.
	 * x, y				coordinates for the barcode to be printed
	 * codeType			barcode type (0~16)
	 * narrowWidth		narrow module width in dots
	 * wideWidth		wide module width in dots
	 * height			height of barcode in dots
	 * humanReadable	HRI setting (0~8)
	 * codeUPCE			optional value (0~20); other values are not sent
	 * rotation			rotation of the barcode (0~3)
	 * text				data to be encoded into the barcode
	 * */
	public long drawBarcode1D(String text, int x, int y, int codeType, int narrowWidth, int wideWidth, int height, int humanReadable, int codeUPCE, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// codeType 0..16, rotation 0..3 and humanReadable 0..8 are checked; narrowWidth,
			// wideWidth and height pass unchecked.
			if( text != null && text.length() > 0 && codeType >= 0 && codeType <= 16 && rotation >= 0 && rotation <= 3
					&& humanReadable>=0 && humanReadable<=8)
			{
				int bufferLength = "B1".getBytes().length +Integer.toString(x).getBytes().length+",".getBytes().length+Integer.toString(y).getBytes().length+",".getBytes().length+Integer.toString(codeType).getBytes().length
						+",".getBytes().length+Integer.toString(narrowWidth).getBytes().length+",".getBytes().length+Integer.toString(wideWidth).getBytes().length+",".getBytes().length+Integer.toString(height).getBytes().length
						+",".getBytes().length+Integer.toString(rotation).getBytes().length+",".getBytes().length+Integer.toString(humanReadable).getBytes().length
						+",".getBytes().length+"'".getBytes().length + sendText.length + "'".getBytes().length+CommandPrinter.TERMINATER.getBytes().length;
				// A codeUPCE outside 0..20 drops that field and its comma from both the length and
				// the frame.
				if(codeUPCE >=0 && codeUPCE <=20){
					bufferLength += Integer.toString(codeUPCE).getBytes().length +",".getBytes().length;
				}
				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);
				// The command letters run straight into x with no separator, so B1 and x 50 go out
				// as B150.
				StrByte.put("B1".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(codeType).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(narrowWidth).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(wideWidth).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(height).getBytes());
				StrByte.put(",".getBytes());
				// In the frame rotation comes before humanReadable, the reverse of the parameter
				// order.
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(humanReadable).getBytes());
				StrByte.put(",".getBytes());
				if(codeUPCE >= 0 && codeUPCE <=20){
					StrByte.put(Integer.toString(codeUPCE).getBytes());
					StrByte.put(",".getBytes());
				}
				// Example: text 123, x 50, y 100, codeType 1, narrowWidth 2, wideWidth 6, height
				// 80, humanReadable 0, codeUPCE -1, rotation 0 gives B150,100,1,2,6,80,0,0,'123'
				// plus the terminator.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints the MaxiCode barcode symbol.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * mode				encoding mode (0, 2, 3 or 4)
	 * text				data to be encoded into the barcode
	 * */
	public long drawBarcodeMaxiCode(String text, int x, int y, int mode){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Modes 0, 2, 3 and 4 pass; mode 1 or any other value sends nothing.
			if( text != null && text.length() > 0 &&(mode==0||mode==2||mode==3||mode==4))
			{
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "M".getBytes().length + ",".getBytes().length
						+ Integer.toString(mode).getBytes().length + ",".getBytes().length
						+ "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("M".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(mode).getBytes());
				StrByte.put(",".getBytes());
				// Example: text data, x 10, y 10, mode 2 gives B210,10,M,2,'data' plus the
				// terminator.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints the PDF417 barcode symbol.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * rows				number of rows (3~90)
	 * columns			number of columns (1~30)
	 * ECLevel			error correction level (0~8)
	 * compaction		compaction mode (0~2)
	 * reversed			0 = not reversed, 1 = reversed
	 * truncated		0 = not truncated, 1 = truncated
	 * xDimension		size of each dot of the symbol (2~9)
	 * yDimension		Y direction magnification (4~99)
	 * rotation			rotation direction (0~3)
	 * text				data to be encoded into the barcode
	 * */
	public long drawBarcodePDF417(String text, int x, int y, int rows, int columns, int ECLevel, int compaction, int reversed, int truncated, int xDimension, int yDimension, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Every numeric parameter except x and y is range-checked here; a single failure sends
			// nothing.
			if( text != null && text.length() > 0 && rows>=3&&rows<=90 && columns>=1 && columns <=30
					&& ECLevel >= 0 && ECLevel <= 8 && compaction >= 0 && compaction <= 2 && (reversed == 0 || reversed == 1)
					&& truncated >=0 && truncated <=1 && xDimension >=2 && xDimension <=9 && yDimension >= 4 && yDimension <= 99
					&& rotation>=0 && rotation<=3)
			{
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "P".getBytes().length
						+ ",".getBytes().length + Integer.toString(rows).getBytes().length + ",".getBytes().length + Integer.toString(columns).getBytes().length
						+ ",".getBytes().length + Integer.toString(ECLevel).getBytes().length +",".getBytes().length + Integer.toString(compaction).getBytes().length
						+ ",".getBytes().length + Integer.toString(reversed).getBytes().length + "," .getBytes().length + Integer.toString(truncated).getBytes().length
						+ ",".getBytes().length + Integer.toString(xDimension).getBytes().length + ",".getBytes().length + Integer.toString(yDimension).getBytes().length
						+ ",".getBytes().length + Integer.toString(rotation).getBytes().length
						+ ",".getBytes().length + "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer  StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				// Selector P marks this B2 frame as PDF417; fields follow in parameter order, from
				// rows through rotation.
				StrByte.put("P".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rows).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(columns).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(ECLevel).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(compaction).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(reversed).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(truncated).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(xDimension).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(yDimension).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints the QR code barcode symbol.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * cellSize			magnification (1~4)
	 * model			1 = Model1, 2 = Model2
	 * ECLevel			error correction level: 'L', 'M', 'Q' or 'H'
	 * rotation			rotation direction (0~3)
	 * text				data to be encoded into the barcode
	 * */
	public long drawBarcodeQRCode(String text, int x, int y, int cellSize, int model, int ECLevel, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// ECLevel must be 76, 77, 81 or 72, the ASCII codes of L, M, Q and H. It is written as
			// that single byte, which the lone 1 in the length accounts for.
			if( text != null && text.length() > 0 && model >= 1 && model <= 2 && (ECLevel==76||ECLevel==77||ECLevel==81||ECLevel==72)
					&& cellSize >= 1 && cellSize <= 4 && rotation >= 0 && rotation <= 3)
			{
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "Q".getBytes().length + ",".getBytes().length
						+ Integer.toString(model).getBytes().length + ",".getBytes().length + 1 + ",".getBytes().length
						+ Integer.toString(cellSize).getBytes().length + ",".getBytes().length + Integer.toString(rotation).getBytes().length
						+ ",".getBytes().length + "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer  StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("Q".getBytes());
				StrByte.put(",".getBytes());
				// The frame order is model, error level, cell size, rotation, while cellSize comes
				// first among the parameters. Example: text abc, x 20, y 30, cellSize 3, model 2,
				// ECLevel 77, rotation 0 gives B220,30,Q,2,M,3,0,'abc'.
				StrByte.put(Integer.toString(model).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put((byte)ECLevel);
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(cellSize).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints the 2D data matrix barcode symbol.
	 *
	 * x, y			coordinates for the barcode to be printed
	 * cellSize		magnification (1~4)
	 * inverse		reverse white and black
	 * rotation 	rotation angle (0~3)
	 * text		 	data to be encoded into the barcode
	 * */
	public long drawBarcodeDataMatrix(String text, int x, int y, int cellSize, boolean inverse, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// inverse needs no check; it is always sent as R or N and is counted as one byte
			// through the "R" term in the length.
			if( text != null && text.length() > 0 && cellSize >= 1 && cellSize <= 4
					&& rotation >= 0 && rotation <= 3)
			{
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "D".getBytes().length + ",".getBytes().length
						+ Integer.toString(cellSize).getBytes().length + ",".getBytes().length + "R".getBytes().length + ",".getBytes().length
						+ Integer.toString(rotation).getBytes().length + ",".getBytes().length
						+ "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("D".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(cellSize).getBytes());
				StrByte.put(",".getBytes());
				if(inverse){
					StrByte.put("R".getBytes());
				}else{
					StrByte.put("N".getBytes());
				}
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				// Example: text AB, x 0, y 0, cellSize 2, inverse false, rotation 1 gives
				// B20,0,D,2,N,1,'AB' plus the terminator.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints the 2D Aztec code.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * cellSize			magnification (1~10)
	 * mode				compaction mode (0~1)
	 * type				0~99, 101~104, 201~204 or 300
	 * option			used with type 300 (0~1)
	 * layers			used with type 300 (1~26)
	 * status			status string, 1~24 characters when type is 300
	 * rotation			rotation direction (0~3)
	 * data				data marked by the barcode
	 * */
	public long drawBarcodeAztec(String data, int x, int y, int cellSize, int mode, int type, int option, int layers, String status, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(data);

			// status must not be null, because its length is read before any other check.
			int statusLen = status.length();
			// Types 0..99, 101..104 and 201..204 pass on their own; type 300 also needs option
			// 0..1, layers 1..26 and a status of 1 to 24 characters. option, layers and status are
			// written for every accepted type.
			if(data != null && data.length() > 0 && cellSize >= 1 && cellSize <= 10 && mode >= 0 && mode <= 1
					&& ((type >= 0 && type <= 99)||(type >= 101 && type <= 104)||(type >= 201 && type <= 204)
					||(type == 300 && option >= 0 && option <= 1 && layers >= 1 && layers <= 26 && statusLen >= 1 && statusLen <= 24))
						&& rotation >= 0 && rotation <= 3){
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "A".getBytes().length + ",".getBytes().length
						+ Integer.toString(cellSize).getBytes().length + ",".getBytes().length + Integer.toString(mode).getBytes().length
						+ ",".getBytes().length + Integer.toString(type).getBytes().length + ",".getBytes().length
						+ Integer.toString(option).getBytes().length + ",".getBytes().length + Integer.toString(layers).getBytes().length
						+ ",".getBytes().length + status.getBytes().length + ",".getBytes().length
						+ Integer.toString(rotation).getBytes().length + ",".getBytes().length + "'".getBytes().length
						+ sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("A".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(cellSize).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(mode).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(type).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(option).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(layers).getBytes());
				StrByte.put(",".getBytes());
				// status is converted with String.getBytes() in the platform default charset, not
				// through FontAttribute as data is.
				StrByte.put(status.getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				// Example: data X, x 0, y 0, cellSize 4, mode 0, type 0, option 0, layers 1,
				// status S, rotation 0 gives B20,0,A,4,0,0,0,1,S,0,'X'.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints the code49 barcode symbol.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * minEncodeAreaH	minimum width of the encoding area
	 * minEncodeAreaV	minimum height of the encoding area
	 * start			start value
	 * flag				0~2
	 * magnification	0~7
	 * rotation			rotation direction (0~3)
	 * */
	public long drawBarcodeCode49(String text, int x, int y, int minEncodeAreaH, int minEncodeAreaV, int start, int flag, int magnification, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Only flag 0..2, magnification 0..7 and rotation are checked; the encode-area sizes
			// and start go out as given.
			if( text != null && text.length() > 0 && flag >= 0 && flag <= 2 && magnification >= 0 && magnification <= 7
					&& rotation >= 0 && rotation <= 3)
			{
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "F".getBytes().length + ",".getBytes().length
						+ Integer.toString(minEncodeAreaH).getBytes().length + ",".getBytes().length + Integer.toString(minEncodeAreaV).getBytes().length
						+ ",".getBytes().length + Integer.toString(start).getBytes().length + ",".getBytes().length
						+ Integer.toString(flag).getBytes().length + ",".getBytes().length + Integer.toString(magnification).getBytes().length
						+ ",".getBytes().length + Integer.toString(rotation).getBytes().length + ",".getBytes().length
						+ "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("F".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(minEncodeAreaH).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(minEncodeAreaV).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(start).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(flag).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(magnification).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints the Coda Block barcode symbol.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * minEncodeAreaH 	minimum width of the encoding area
	 * minEncodeAreaV	minimum height of the encoding area
	 * start			start value
	 * flag				0~1
	 * rows				number of rows (2~62)
	 * variant			65, 69 or 70
	 * columns			1~18 for variant 65, 2~4 for variants 69 and 70
	 * rotation			must be 0
	 * */
	public long drawBarcodeCodaBlock(String text, int x, int y, int minEncodeAreaH, int minEncodeAreaV, int start, int flag, int rows, int variant, int columns, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			if( text != null && text.length() > 0 && flag >= 0 && flag <= 1 && rows >= 2 && rows <= 62
					&& (variant == 65 || variant == 69 || variant == 70) && rotation == 0 ){
				// validParam stays false when columns is outside the range for the chosen variant;
				// variant 69 with columns 5, for example, sends nothing.
				boolean validParam = false;

				if( variant == 65 && columns >= 1 && columns <= 18 ){
					validParam = true;
				}
				else if((variant == 69 || variant == 70 ) && (columns >= 2 && columns <= 4))
				{
					validParam = true;
				}

				if( validParam ) {
					int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
							+ ",".getBytes().length + "C".getBytes().length + ",".getBytes().length
							+ Integer.toString(minEncodeAreaH).getBytes().length + ",".getBytes().length + Integer.toString(minEncodeAreaV).getBytes().length
							+ ",".getBytes().length + Integer.toString(start).getBytes().length + ",".getBytes().length
							+ Integer.toString(flag).getBytes().length + ",".getBytes().length
							+ Integer.toString(rows).getBytes().length + ",".getBytes().length + Integer.toString(variant).getBytes().length
							+ ",".getBytes().length + Integer.toString(columns).getBytes().length + ",".getBytes().length
							+ Integer.toString(rotation).getBytes().length + ",".getBytes().length + "'".getBytes().length
							+ sendText.length + "'".getBytes().length
							+ CommandPrinter.TERMINATER.getBytes().length;

					ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

					StrByte.put("B2".getBytes());
					StrByte.put(Integer.toString(x).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(y).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put("C".getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(minEncodeAreaH).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(minEncodeAreaV).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(start).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(flag).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(rows).getBytes());
					StrByte.put(",".getBytes());
					// variant is written as decimal digits, so 65 goes out as the two characters 6
					// and 5, unlike the QR error level, which is sent as a single byte.
					StrByte.put(Integer.toString(variant).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(columns).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put(Integer.toString(rotation).getBytes());
					StrByte.put(",".getBytes());
					StrByte.put("'".getBytes());
					StrByte.put(sendText);
					StrByte.put("'".getBytes());
					StrByte.put(CommandPrinter.TERMINATER.getBytes());

					mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
				}
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}



	/*
	 * Prints the Micro PDF417 barcode symbol.
	 *
	 * x, y				coordinates for the barcode to be printed
	 * columns 			number of columns (2~8)
	 * rows				number of rows (1~99)
	 * compaction		compaction mode control (0~33)
	 * rotation			rotation direction (0~3)
	 * text				data to be encoded into the barcode
	 * */
	public long drawBarcodeMicroPDF(String text, int x, int y, int columns, int rows, int compaction, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Only columns 2..8, rows 1..99, compaction 0..33 and rotation 0..3 are checked; x and
			// y pass unchecked.
			if( text != null && text.length() > 0	&& columns>=2 && columns<=8
					&& rows >= 1 && rows <= 99 && compaction >=0 && compaction <=33
					&& rotation >=0 && rotation <=3)
			{
				int bufferLength =  "B2".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "B".getBytes().length
						+ ",".getBytes().length + Integer.toString(columns).getBytes().length + ",".getBytes().length + Integer.toString(rows).getBytes().length
						+ ",".getBytes().length + Integer.toString(compaction).getBytes().length +",".getBytes().length + Integer.toString(rotation).getBytes().length
						+ ",".getBytes().length + "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B2".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				// Selector B marks this B2 frame as Micro PDF417; columns are written before rows.
				StrByte.put("B".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(columns).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rows).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(compaction).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints an Intelligent Mail Barcode.
	 *
	 * x, y				coordinates of the barcode
	 * flag				0~1
	 * rotation			rotation direction (0~3)
	 * text				barcode data string
	 * */
	public long drawBarcodeIMB(String text, int x, int y, int flag, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			if( text != null && text.length() > 0	&& flag>=0 && flag<=1
					&& rotation >= 0 && rotation <= 3)
			{
				int bufferLength =  "B3".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "I".getBytes().length
						+ ",".getBytes().length + Integer.toString(rotation).getBytes().length + ",".getBytes().length + Integer.toString(flag).getBytes().length
						+ ",".getBytes().length + "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer  StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B3".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("I".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(flag).getBytes());
				StrByte.put(",".getBytes());
				// Example: text 01234, x 5, y 5, flag 1, rotation 0 gives B35,5,I,0,1,'01234' plus
				// the terminator.
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints the MSI barcode symbol.
	 *
	 * x, y				coordinates of the barcode
	 * height			height of barcode
	 * ratio
	 * minEncodeAreaH
	 * option			0~3
	 * CD				check digit (0~1)
	 * flag				0~1
	 * rotation			rotation direction (0~3)
	 * text				barcode data string
	 * */
	public long drawBarcodeMSI(String text, int x, int y, int height, int ratio, int minEncodeAreaH, int option, int CD, int flag, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// height, ratio and minEncodeAreaH are not checked; option, CD, rotation and flag are.
			if( text != null && text.length() > 0	&& option>=0 && option<=3
					&& CD >= 0 && CD <= 1 && rotation >= 0 && rotation <= 3
					&& flag>=0&&flag<=1)
			{
				int bufferLength =  "B3".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "M".getBytes().length
						+ ",".getBytes().length + Integer.toString(height).getBytes().length + ",".getBytes().length + Integer.toString(ratio).getBytes().length
						+ ",".getBytes().length + Integer.toString(minEncodeAreaH).getBytes().length +",".getBytes().length + Integer.toString(option).getBytes().length
						+ ",".getBytes().length + Integer.toString(CD).getBytes().length + "," .getBytes().length + Integer.toString(rotation).getBytes().length
						+",".getBytes().length + Integer.toString(flag).getBytes().length + ",".getBytes().length
						+ "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B3".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("M".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(height).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(ratio).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(minEncodeAreaH).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(option).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(CD).getBytes());
				StrByte.put(",".getBytes());
				// Rotation precedes flag here as well, while the parameters list flag before
				// rotation.
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(flag).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints the Plessey barcode symbol.
	 *
	 * x, y				coordinates of the barcode
	 * height			height of barcode
	 * width			width of narrow bar
	 * ratio
	 * flag				0~1
	 * presetMode		0~2
	 * rotation			rotation direction (0~3)
	 * text				barcode data string
	 * */
	public long drawBarcodePlessey(String text, int x, int y, int height, int width, int ratio, int flag, int presetMode, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// height, width and ratio are unchecked; flag 0..1, rotation 0..3 and presetMode 0..2
			// are.
			if( text != null && text.length() > 0	&& flag>=0 && flag<=1
					&& rotation >= 0 && rotation <= 3 && presetMode>=0&&presetMode<=2)
			{
				int bufferLength =  "B3".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "P".getBytes().length
						+ ",".getBytes().length + Integer.toString(height).getBytes().length + ",".getBytes().length + Integer.toString(width).getBytes().length
						+ ",".getBytes().length + Integer.toString(ratio).getBytes().length +",".getBytes().length + Integer.toString(flag).getBytes().length
						+ ",".getBytes().length + Integer.toString(rotation).getBytes().length
						+",".getBytes().length + Integer.toString(presetMode).getBytes().length + ",".getBytes().length
						+ "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B3".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("P".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(height).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(width).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(ratio).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(flag).getBytes());
				StrByte.put(",".getBytes());
				// Frame order after the P selector: height, width, ratio, flag, rotation,
				// presetMode.
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(presetMode).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints the TLC39 barcode symbol.
	 *
	 * x, y				coordinates of the barcode
	 * funcMode
	 * ratio
	 * minEncodeAreaH
	 * height			height of barcode in dots (1~255)
	 * width			width of narrow bar (1~10)
	 * rotation			rotation direction (0~3)
	 * text				barcode data string
	 * */
	public long drawBarcodeTLC39(String text, int x, int y, int funcMode, int ratio, int minEncodeAreaH, int height, int width, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// funcMode, ratio and minEncodeAreaH are not checked; height 1..255, width 1..10 and
			// rotation 0..3 are.
			if(text != null && text.length() > 0
					&& height >= 1 && height <= 255 && width>=1 && width<=10
					&& rotation >= 0 && rotation <= 3)
			{
				int bufferLength =  "B3".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "T".getBytes().length
						+ ",".getBytes().length + Integer.toString(funcMode).getBytes().length + ",".getBytes().length + Integer.toString(ratio).getBytes().length
						+ ",".getBytes().length + Integer.toString(minEncodeAreaH).getBytes().length + ",".getBytes().length + Integer.toString(height).getBytes().length
						+ ",".getBytes().length + Integer.toString(width).getBytes().length + ",".getBytes().length + Integer.toString(rotation).getBytes().length
						+ ",".getBytes().length + "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B3".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("T".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(funcMode).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(ratio).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(minEncodeAreaH).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(height).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(width).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * Prints the RSS barcode symbol.
	 *
	 * x, y				coordinates of the barcode
	 * MOD				RSS type (0~11)
	 * height			height of barcode in dots
	 * width 			width of narrow bar
	 * funcMode
	 * ratio
	 * rotation			rotation direction (0~3)
	 * text				barcode data string
	 * */
	public long drawBarcodeRSS(String text, int x, int y, int MOD, int height, int width, int funcMode, int ratio, int rotation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			FontAttribute attribute = new FontAttribute();
			attribute.setTextEncoding(encoding);
			byte[] sendText = attribute.getTextEncodingValue(text);

			// Only MOD 0..11 and rotation 0..3 are checked; height, width, funcMode and ratio go
			// out as given.
			if( text != null && text.length() > 0	&& MOD>=0&&MOD<=11
					&& rotation >= 0 && rotation <= 3)
			{
				int bufferLength =  "B3".getBytes().length + Integer.toString(x).getBytes().length + ",".getBytes().length + Integer.toString(y).getBytes().length
						+ ",".getBytes().length + "R".getBytes().length
						+ ",".getBytes().length + Integer.toString(MOD).getBytes().length + ",".getBytes().length + Integer.toString(height).getBytes().length
						+ ",".getBytes().length + Integer.toString(width).getBytes().length +",".getBytes().length + Integer.toString(funcMode).getBytes().length
						+ ",".getBytes().length + Integer.toString(ratio).getBytes().length + "," .getBytes().length + Integer.toString(rotation).getBytes().length
						+",".getBytes().length+ "'".getBytes().length + sendText.length + "'".getBytes().length
						+ CommandPrinter.TERMINATER.getBytes().length;

				ByteBuffer StrByte = ByteBuffer.allocate(bufferLength);

				StrByte.put("B3".getBytes());
				StrByte.put(Integer.toString(x).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(y).getBytes());
				StrByte.put(",".getBytes());
				// Selector R marks this B3 frame as RSS. Example: text 0123, x 10, y 10, MOD 0,
				// height 50, width 2, funcMode 0, ratio 1, rotation 0 gives
				// B310,10,R,0,50,2,0,1,0,'0123'.
				StrByte.put("R".getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(MOD).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(height).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(width).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(funcMode).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(ratio).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put(Integer.toString(rotation).getBytes());
				StrByte.put(",".getBytes());
				StrByte.put("'".getBytes());
				StrByte.put(sendText);
				StrByte.put("'".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Draws a block.
	 *
	 * x, y				start coordinates
	 * hEnd				the horizontal end of the block
	 * vEnd				the vertical end of the block
	 * flag				block type: 'O', 'E', 'D', 'S' or 'B'
	 * shade			sent only when flag is 'S' or 'B'
	 * */
	public long drawBlock(int x, int y, int hEnd, int vEnd, int flag, int shade){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			if(flag==79 //"O"
					||flag==69 //"E"
					||flag==68 //"D"
					||flag==83 //"S"
					||flag==66 //"B"
			){
				// StringBuffer appends ints as decimal text, so these frames need no precomputed
				// buffer length.
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("BD");

				strCommand.append(x);
				strCommand.append(",");
				strCommand.append(y);
				strCommand.append(",");
				strCommand.append(hEnd);
				strCommand.append(",");
				strCommand.append(vEnd);
				strCommand.append(",");
				// Character.toChars turns the code into its character, so flag 83 appends S.
				strCommand.append(Character.toChars(flag));
				// Only 'S' and 'B' carry a shade value.
				if(flag==83 /*"S"*/ ||flag==66 /*"B"*/ ){
					strCommand.append(",");
					strCommand.append(shade);
				}
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Draws a circle.
	 *
	 * x, y				coordinates of the circle
	 * diameter			the diameter of the circle (1~6)
	 * lineThickness	the thickness of the outline (1~4)
	 * */
	public long drawCircle(int x, int y, int diameter, int lineThickness){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			if(1 <= diameter && diameter <= 6
					&& 1 <= lineThickness && lineThickness <= 4 )
			{
				// Example: drawCircle(100, 100, 3, 2) sends CD100,100,3,2 plus the terminator.
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("CD");
				strCommand.append(x);
				strCommand.append(",");
				strCommand.append(y);
				strCommand.append(",");
				strCommand.append(diameter);
				strCommand.append(",");
				strCommand.append(lineThickness);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Prints the data in the printer buffer.
	 * count		number of labels to be printed (1~65535)
	 * */
	public long printBuffer(int count){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// A count of 0 or above 65535 sends nothing and still returns 0.
			if(1 <= count && count <= 65535 )
			{
				// count is written twice, so printBuffer(3) sends P3,3 plus the terminator.
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("P");
				strCommand.append(count);
				strCommand.append(",");
				strCommand.append(count);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Sends the character set and international character set to the printer.
	 * */
	public long setCharacterSet(int characterSet, int internationalCharacter){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// Unlike setCharacterset this writes a command and stores nothing; setCharacterSet(1,
			// 0) sends CS1,0.
			if(0 <= characterSet && characterSet <= 15 && 0 <= internationalCharacter &&  internationalCharacter <= 22 )
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("CS");
				strCommand.append(characterSet);
				strCommand.append(",");
				strCommand.append(internationalCharacter);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Sets the printing type: 'd' or 't'.
	 * */
	public long setPrintingType(int type){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// Only 100 and 116, the ASCII codes of d and t, pass; setPrintingType(116) sends STt.
			if(type==100 /*"d"*/ || type==116 /*"t"*/)
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("ST");
				strCommand.append(Character.toChars(type));
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Sends the SM margin command.
	 * */
	public long setMarginValue(int increaseDistance, int tphMemory){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}

			// No range check is made; both values go out as signed decimals, so setMarginValue(-5,
			// 0) sends SM-5,0.
			StringBuffer strCommand = new StringBuffer();
			strCommand.append("SM");
			strCommand.append(increaseDistance);
			strCommand.append(",");
			strCommand.append(tphMemory);
			strCommand.append(CommandPrinter.TERMINATER);
			mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Sets the forward/reverse feed option.
	 *
	 * state		true: use Feed/Backfeed with the given value
	 * 				false: do not use Feed/Backfeed
	 * value 		feed/backfeed amount
	 * */
	public long setBackFeedOption(boolean state, int value) {

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			StringBuffer strCommand = new StringBuffer();
			strCommand.append("SF");
			// value is sent only when state is true: (true, 30) gives SF1,30 and (false, 30) gives
			// SF0.
			if(state){
				strCommand.append(1);
				strCommand.append(",");
				strCommand.append(value);
			}else{
				strCommand.append(0);
			}
			strCommand.append(CommandPrinter.TERMINATER);
			mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Sets the label length (0~2432), gap distance, gap type ('G', 'C' or 'B') and an optional mark value.
	 */

	public long setLength(int lblength, int gapDistance, int gapType, int mark){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// lblength 0..2432 and gap type G, C or B (ASCII 71, 67, 66) are checked; gapDistance
			// and mark are not.
			if(0 <= lblength && lblength <= 2432
					&& (gapType==71 /*"G"*/ || gapType == 67 /*"C"*/ || gapType == 66 /*"B"*/))
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("SL");
				strCommand.append(lblength);
				strCommand.append(",");
				strCommand.append(gapDistance);
				strCommand.append(",");
				strCommand.append(Character.toChars(gapType));
				// The comma before mark is always written, and mark follows only when positive, so
				// setLength(800, 24, 71, 0) sends SL800,24,G, with an empty last field.
				strCommand.append(",");

				if(mark > 0 ){
					strCommand.append(mark);
				}
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set the label width.
	 * The range is 0 to 864 dots.
	 */
	public long setWidth(int paperWidth){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// A width outside 0..864 sends nothing; setWidth(576) sends SW576.
			if( 0 <= paperWidth && paperWidth <= 864 )
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("SW");
				strCommand.append(paperWidth);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set whether the printer works in batch mode or not.
	 * */
	public long setBufferMode(boolean state){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			StringBuffer strCommand = new StringBuffer();
			strCommand.append("SB");
			// true sends SB1 and false sends SB0, followed by the terminator.
			if(state){
				strCommand.append(1);
			}else{
				strCommand.append(0);
			}
			strCommand.append(CommandPrinter.TERMINATER);
			mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set the printing speed. The range is 0 to 6.
	 */
	public long setSpeed(int speed){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// A speed outside 0..6 sends nothing; setSpeed(4) sends SS4.
			if( 0 <= speed && speed <= 6 )
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("SS");
				strCommand.append(speed);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set the darkness level. The range is 0 to 20.
	 */
	public long setDensity(int density){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// A density outside 0..20 sends nothing; setDensity(10) sends SD10.
			if( 0 <= density && density <= 20 )
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("SD");
				strCommand.append(density);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set the orientation format: 'T' or 'B'.
	 */
	public long setOrientation(int orientation){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// 84 and 66 are the ASCII codes of T and B; setOrientation(84) sends SOT.
			if(orientation==84 /*"T"*/ || orientation==66 /*"B"*/)
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("SO");
				strCommand.append(Character.toChars(orientation));
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set the offset position of a label (-100~100).
	 * */
	public long offsetValue(int offset){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// Negative offsets keep their minus sign, so offsetValue(-20) sends SA-20.
			if( -100 <= offset && offset <= 100 )
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("SA");
				strCommand.append(offset);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * This command is used to set the cutter cut position (-100~100).
	 * */
	public long setCutterPosition(int offset){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// Same range and formatting as offsetValue, under the TA command;
			// setCutterPosition(15) sends TA15.
			if( -100 <= offset && offset <= 100 )
			{
				StringBuffer strCommand = new StringBuffer();
				strCommand.append("TA");
				strCommand.append(offset);
				strCommand.append(CommandPrinter.TERMINATER);
				mServiceManager.getConnectivityManager().write(strCommand.toString().getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * This command is used to set the cutting method and the post - cut feed length.
	 * */
	public long setAutoCutter(boolean isFeedAfterPrinting, int feedingLength){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			// With feed, a positive length follows a comma, so (true, 40) sends CUTy,40; zero or a
			// negative length sends plain CUTy. Without feed, feedingLength is ignored and CUTn is
			// sent.
			if(isFeedAfterPrinting){
				String strCommand = "CUTy";
				if(feedingLength > 0){
					strCommand += "," + feedingLength;
				}
				strCommand += CommandPrinter.TERMINATER;
				mServiceManager.getConnectivityManager().write(strCommand.getBytes(), mLabelHandler);
			}else{
				String strCommand = "CUTn" + CommandPrinter.TERMINATER ;
				mServiceManager.getConnectivityManager().write(strCommand.getBytes(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}


	/*
	 * This command retrieves the printer status.
	 * Bits 7 to 2 of the first byte of the "^cu" reply map to 32768, 16384, 8192, 4096, 2048 and 1024;
	 * the lowest set bit wins. If none is set, "^cp" is sent and bits 7 to 5 of the second byte
	 * of a two-byte reply map to 128, 64 and 32.
	 * */

	public long checkPrinterStatus(){

		String sendString = "^cu";

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}

			// Selects the one-byte status process on the service manager before writing; the end
			// of the try block sets PROCESS_NONE once the queries are done.
			mServiceManager.setProcess(MPosProcess.PROCESS_LABEL_GET_STATUS_1BYTE);

			// Read mode and a transaction surround the write, and this query goes through
			// write(mDevID, bytes) with no terminator appended, unlike the command methods.
			setReadMode(1);
			setTransaction(1);
			mServiceManager.getConnectivityManager().write(mDevID, sendString.getBytes());
			setTransaction(0);

			try {
				// A fixed 500 ms pause is followed by up to 3000 ms waiting for a reply, so one
				// query can block about 3.5 s and the two-query path about 7 s.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {
				byte[] readData = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);

				// A null reply, meaning the poll timed out, leaves nRet at 0, which leads on to
				// the second query.
				if(readData!=null)
				{
					// Each matching bit overwrites nRet in turn; bits 0x02 and 0x01 are ignored.
					// Example: a first byte of 0x0C sets 2048 and then 1024, so 1024 is returned.
					if((readData[0] & 0x80) == 0x80)
					{
						nRet = 32768;
					}
					if((readData[0] & 0x40) == 0x40)
					{
						nRet = 16384;
					}
					if((readData[0] & 0x20) == 0x20)
					{
						nRet = 8192;
					}
					if((readData[0] & 0x10) == 0x10)
					{
						nRet = 4096;
					}
					if((readData[0] & 0x08) == 0x08)
					{
						nRet = 2048;
					}
					if((readData[0] & 0x04) == 0x04)
					{
						nRet = 1024;
					}
				}

				// The two-byte ^cp query is sent only when the first reply set none of the tested
				// bits or did not arrive.
				if(nRet == 0)
				{
					mPrinterStatus = 0;
					mServiceManager.setProcess(MPosProcess.PROCESS_LABEL_GET_STATUS_2BYTE);
					setReadMode(1);
					setTransaction(1);
					mServiceManager.getConnectivityManager().write(mDevID, "^cp".getBytes());
					setTransaction(0);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					readData = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);

					if(readData != null )
					{
						// A reply of any length other than 2 is ignored and leaves the result 0.
						// Example: a second byte of 0xA0 sets 128 and then 32, so 32 is returned.
						if(readData.length == 2)
						{
							if((readData[1] & 0x80) == 0x80)
							{
								nRet  = 128;
							}
							if((readData[1] & 0x40) == 0x40)
							{
								nRet  = 64;
							}
							if((readData[1] & 0x20) == 0x20)
							{
								nRet  = 32;
							}
						}
					}
				}
				// Puts the service manager back to PROCESS_NONE for later reads.
				mServiceManager.setProcess(MPosProcess.PROCESS_NONE);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/**
	 * This command prints the specified file image onto a label.
	 *
	 * parameter		description
	 * fileName			filename with full path
	 * x, y				Specifies the upper/left corner of the image
	 * width			Specifies the width of the image
	 */
	public long drawImageFile(String fileName, int x, int y, int width){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}

			// A null or empty file name sends nothing and returns 0.
			if(fileName != null && fileName.length() > 0)
			{
				// inJustDecodeBounds false makes decodeFile return pixels, and RGB_565 stores two
				// bytes per pixel, half the memory of ARGB_8888.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				try{
					// decodeFile returns null for a file it cannot decode, and drawImage then
					// sends nothing.
					Bitmap printBMP = BitmapFactory.decodeFile(fileName, options);
					drawImage(printBMP, x, y, width);
				} catch (OutOfMemoryError e){
					// After OutOfMemoryError the file is decoded again at half width and half
					// height, a quarter of the pixels; an error on this retry is not caught.
					options.inSampleSize = 2;
					Bitmap printBMP = BitmapFactory.decodeFile(fileName, options);
					// drawImage sets nRet, so its result is the value this method returns.
					drawImage(printBMP, x, y, width);
				}
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/**
	 * This command prints the given bitmap onto a label.
	 *
	 * parameter		description
	 * image			the bitmap to print
	 * x, y				Specifies the upper/left corner of the image
	 * width			Specifies the width of the image
	 */
	public long drawImage(Bitmap image, int x, int y, int width){

		nRet = 0;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return 1000;
			}
			if(image != null){
				// BitmapManager converts the bitmap into monochrome printer rows for the given
				// width, and the same width with BitmapManager's height is passed to the
				// run-length encoder.
				byte[] monoData = BitmapManager.bitmap2printerData(image, width, 20, false);
				int height = BitmapManager.getBitmapHeight(image, width);
				byte[] encodedData = RunLengthEncoding.encodeforLabel(monoData, width, height);

				// Bytes per row are rounded up: width 203 gives 25 full bytes and a remainder of
				// 3, so widthByte becomes 26.
				int widthRemainder = width%8;
				int widthByte = width/8;
				if(widthRemainder != 0){
					widthByte = widthByte+1;
				}
				// Header size is 2 for LC, 1 for R, 1 for the zero byte, then two bytes each for
				// x, y, widthByte and height, 12 bytes before the encoded data and the terminator.
				int dataSize = "LC".getBytes().length+"R".getBytes().length+1+2+2+2+2;
				dataSize += encodedData.length;
				dataSize += CommandPrinter.TERMINATER.getBytes().length;
				ByteBuffer bb = ByteBuffer.allocate(dataSize);
				bb.put("LC".getBytes());
				bb.put("R".getBytes());
				bb.put((byte)0);
				// Each value goes out low byte first, so x 300 is sent as 44 and then 1. Only two
				// bytes are written, so x, y, widthByte and height must lie in 0..65535.
				bb.put((byte)(x%256));
				bb.put((byte)(x/256));
				bb.put((byte)(y%256));
				bb.put((byte)(y/256));
				bb.put((byte)(widthByte%256));
				bb.put((byte)(widthByte/256));
				bb.put((byte)(height%256));
				bb.put((byte)(height/256));
				bb.put(encodedData);
				bb.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(bb.array(), mLabelHandler);
			}
		} else {
			nRet = 1006;
		}

		return nRet;

	}

	/*
	 * Return the model name of the printer currently attached.
	 * */
	public String getModelName()
	{

		// null is returned when not connected, when the service manager or its connectivity
		// manager is null, or when no reply arrives within 3000 ms.
		String readData = null;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return null;
			}
			// In command mode 1 the query waits 2000 ms first and sets no read mode or
			// transaction; otherwise read mode 1 and a transaction surround the write, followed by
			// a 500 ms pause before polling.
			if(getSelectCommandMode() == 1){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The model process is selected before the write so that the reply can be
				// delivered to the reader queue polled below.
				mServiceManager.setProcess(MPosProcess.PROCESS_GET_LABEL_PRINTER_MODEL);
				ByteBuffer StrByte = ByteBuffer.allocate(("^PI0"+ CommandPrinter.TERMINATER).length());
				StrByte.put(("^PI0").getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);

				byte[] read = null;
				try {
					read = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(read!=null) {
					// The reply bytes are returned as a hex string from Utility.toHexString, not
					// as decoded text.
					readData = Utility.toHexString(read);
				}
			}else{
				mServiceManager.setProcess(MPosProcess.PROCESS_GET_LABEL_PRINTER_MODEL);
				setReadMode(1);

				setTransaction(1);
				ByteBuffer StrByte = ByteBuffer.allocate(("^PI0"+ CommandPrinter.TERMINATER).length());
				StrByte.put("^PI0".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
				setTransaction(0);

				try
				{
					Thread.sleep(500);
				}
				catch (java.lang.InterruptedException e) {
					e.printStackTrace();
				}

				byte[] read = null;
				try {
					read = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(read!=null) {
					readData = Utility.toHexString(read);
				}
			}
		}
		return readData;
	}

	/*
	 * Return the firmware version of the printer currently attached
	 * */
	public String getFirmwareVersion()
	{
		String readData = null;
		if(isConnected) {
			if(mServiceManager == null || mServiceManager.getConnectivityManager() == null){
				return null;
			}
			// Same flow as getModelName, using the ^PI2 query and the firmware process value; a
			// missing reply also gives null.
			if(getSelectCommandMode() == 1){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mServiceManager.setProcess(MPosProcess.PROCESS_GET_LABEL_PRINTER_FIRMWARE);

				ByteBuffer StrByte = ByteBuffer.allocate(("^PI2"+ CommandPrinter.TERMINATER).length());
				StrByte.put("^PI2".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());
				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);

				byte[] read = null;
				try {
					read = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(read!=null) {
					readData = Utility.toHexString(read);
				}
			}else{
				mServiceManager.setProcess(MPosProcess.PROCESS_GET_LABEL_PRINTER_FIRMWARE);
				setReadMode(1);

				setTransaction(1);
				ByteBuffer StrByte = ByteBuffer.allocate(("^PI2"+ CommandPrinter.TERMINATER).length());
				StrByte.put("^PI2".getBytes());
				StrByte.put(CommandPrinter.TERMINATER.getBytes());

				mServiceManager.getConnectivityManager().write(StrByte.array(), mLabelHandler);
				setTransaction(0);

				try
				{
					Thread.sleep(500);
				}
				catch (java.lang.InterruptedException e) {
					e.printStackTrace();
				}

				byte[] read = null;
				try {
					read = mServiceManager.getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if(read!=null) {
					readData = Utility.toHexString(read);
				}
			}
		}

		return readData;
	}




	/**
	 * Counts down the latch for the response.
	 */
	public void countDown() {
		// Acts only when asyncMode, a superclass field, is false. take blocks until a latch is
		// queued, and an interrupt ends the wait without counting anything down.
		if(!asyncMode){
			try {
				latchQueue.take().countDown();
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * Sets the output ID for serialized datas.
	 *
	 * @param outputID
	 *            The output ID class can have.
	 */
	public void setOutputID(int outputID) {
		super.setOutputID(outputID);
	}

	/**
	 * Increases the output ID class has.
	 * @return
	 */
	public int increateAndGetOutputID() {
		return super.increateAndGetOutputID();
	}



	/**
	 * {@inheritDoc}
	 */
	public long getTransactionControl() {
		return transactionControl;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTransactionControl(int value) {

		// Only a change from 1 to 0 acts: the next output ID goes onto outputIDQueue, the queue
		// PrintLabelRunnable receives, before PRINTER_ID_MANUFACTURER is written. Any other change
		// just records the value, and mServiceManager must be non-null on the acting path.
		if ((transactionControl == 1) && (value == 0)) {
			try {
				outputIDQueue.put(increateAndGetOutputID());
			} catch (InterruptedException e) {

			}

			mServiceManager.getConnectivityManager().write(CommandPrinter.PRINTER_ID_MANUFACTURER, mLabelHandler);
		}
		transactionControl = value;
	}

	public void executeRunnbles() {

				// The callbacks are created once and reused on every reconnect of this instance.
				if (eventCallbacks == null) {
					eventCallbacks = createEventCallbacks();
				}


				// Each call submits three tasks to the shared pool: InputRunnable with inputQueue
				// and printQueue; PrintLabelRunnable with printQueue, eventQueue, outputIDQueue
				// and the current connectivity manager; and EventRunnable with eventQueue. Tasks
				// beyond the four running threads wait in workQueue.
				getThreadPoolExecutor().execute(new InputRunnable(inputQueue, printQueue));
				getThreadPoolExecutor().execute(
						new PrintLabelRunnable(MPosControllerLabelPrinter.this, printQueue, eventQueue, outputIDQueue, mServiceManager.getConnectivityManager()));
				getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Returns new or existing {@link ThreadPoolExecutor}.
	 *
	 * @return
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// The pool has core and maximum size MAXIMUN_POOL_SIZE, a keep-alive of 0 and the
		// unbounded workQueue, so it never grows past four threads.
		if (threadPoolExecutor == null) {
			if (this instanceof MPosControllerLabelPrinter) {
				threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0,
						TimeUnit.MILLISECONDS, workQueue);
			}
		}
		return threadPoolExecutor;
	}

	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {
			// shutdownNow interrupts running tasks and removes queued ones from workQueue.
			threadPoolExecutor.shutdownNow();
			// Waits until the thread pool is terminated or the wait is interrupted.
			while (true) {
				boolean terminated = true;
				try {
					// Waits in slices of timeout ms, or 100 ms when timeout is 0, until the pool
					// terminates; an interrupt only starts another slice, so this returns only
					// after every task has ended.
					terminated = threadPoolExecutor.awaitTermination((timeout > 0) ? timeout : 100,
							TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {

				} catch (RuntimeException | Error e) {
					// A failure while waiting clears the reference before rethrowing, so the next
					// getThreadPoolExecutor call builds a fresh pool.
					threadPoolExecutor = null;
					throw e;
				}

				if (terminated) {
					threadPoolExecutor = null;
					break;
				}
			}
		}
		// Pending events are discarded after the pool stops; both queues are static, so this
		// empties them for every instance.
		eventQueue.clear();
		workQueue.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	public long getResult() {
		return 0;
	}

	/**
	 * Returns the {@link EventCallbacks} set to this <code>MPosController</code>.
	 *
	 * @return
	 */
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	/**
	 * Creates the default {@link EventCallbacks} for <code>MPosController</code>.
	 *
	 * @return
	 */
	protected EventCallbacks createEventCallbacks() {
		// The callbacks are an inner class, so they dispatch to this instance's listener vectors.
		return new MPosControllerLabelPrinterCallbacks();
	}


	/**
	 * {@inheritDoc}
	 */
	public void addDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			// addElement does not check for duplicates, so a listener added twice is called twice
			// for each event.
			directIOListeners.addElement(listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeDirectIOListener(DirectIOListener listener) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (statusUpdateListeners) {
			// Same locking and duplicate rule as the direct-IO listeners.
			statusUpdateListeners.addElement(listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public long selectForceConvertHIDInputDeviceTo(int force) {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public long selectInterface(int interfaceID, String address){
		return super.selectInterface(interfaceID, address);
	}

	/**
	 * Default implementation for <code>MPosController</code>.
	 */
	protected class MPosControllerLabelPrinterCallbacks implements EventCallbacks {

		public MPosControllerDevices getEventSource() {
			// Events report this controller as their source.
			return MPosControllerLabelPrinter.this;
		}

		public void fireDataEvent(DataEvent event) {
			// Not Used
		}

		public void fireDirectIOEvent(DirectIOEvent event) {
			synchronized (directIOListeners) {
				// Listeners are called in registration order while the Vector's lock is held, so
				// add and remove calls from other threads wait until dispatch ends, and an
				// exception from one listener stops the ones after it.
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener listener = (DirectIOListener) directIOListeners.elementAt(i);
					listener.directIOOccurred(event);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent event) {
			synchronized (errorListeners) {
				// Same locked, in-order dispatch, applied to errorListeners.
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener listener = (ErrorListener) errorListeners.elementAt(i);
					listener.errorOccurred(event);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent event) {
			synchronized (outputCompleteListeners) {
				// Same locked, in-order dispatch, applied to outputCompleteListeners.
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener listener = (OutputCompleteListener) outputCompleteListeners.elementAt(i);
					listener.outputCompleteOccurred(event);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent event) {
			synchronized (statusUpdateListeners) {
				// Same locked, in-order dispatch, applied to statusUpdateListeners, which receive
				// the 2000 and 2001 events posted by mLabelHandler once EventRunnable passes them
				// on here.
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener listener = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
					listener.statusUpdateOccurred(event);
				}
			}
		}


	}

}
