/*
 * Controls a connected printer: opening picks a device slot and confirms it with a model query,
 * after which the private Handler marks the link connected and starts input, print and event
 * workers on a shared thread pool. Print, layout and query methods first require the connected
 * flag and a connectivity manager, usually returning 1006 when not connected and 1000 when the
 * manager is missing, then assemble a command byte array and write it through the connectivity
 * manager. Query methods set the service manager's process, send a request and wait up to 3000 ms
 * on the shared read queue for the reply. Every read delivered to the Handler also passes through
 * an automatic status back parser that latches cover, paper and battery states and queues status
 * and error events on eventQueue, which is handed to EventRunnable; listeners register in Vectors
 * that MPosControllerPrinterCallbacks walks.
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
import com.bixolon.mpos.print.BarCodeManager;
import com.bixolon.mpos.print.BitmapManager;
import com.bixolon.mpos.print.CharsetBuilder;
import com.bixolon.mpos.print.EscapeSequenceBuilder;
import com.bixolon.mpos.print.FarsiBuilder;
import com.bixolon.mpos.print.FarsiBuilderforEng;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.services.runnable.InputRunnable;
import com.bixolon.mpos.services.runnable.PrintRunnable;
import com.bixolon.mpos.services.runnable.ReaderRunnable;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.MPosProcess;

import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one printer connection per instance in mDevID and isConnected, while the queues, codepage,
 * encoding, reader and thread pool are static and therefore shared by every instance.
 */
public class MPosControllerPrinter extends MPosControllerDevices {
	public MPosControllerPrinter() {
	}

	/**
	 * Core and maximum size of the shared pool; executeRunnbles submits three workers on each
	 * connect, and once four are running any further ones wait in workQueue until a worker ends.
	 */
	protected final static int MAXIMUN_POOL_SIZE = 4; // for printer

	/**
	 * openService installs this queue as the service manager's reader queue, so replies to the
	 * model, status, battery and firmware queries are polled from here.
	 */
	protected static final LinkedBlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<byte[]>();
	/**
	 * Status and error events produced by the Handler and the status back parser; passed to
	 * EventRunnable and PrintRunnable, and cleared by shutdownThreadPool.
	 */
	protected static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	/**
	 * Given to InputRunnable together with printQueue.
	 */
	protected static final LinkedBlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>();
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * The status back parser reads only its emptiness: a cover, paper or near-end change while it
	 * holds jobs also raises an error event.
	 */
	protected static final LinkedBlockingQueue<PrintJob> printQueue = new LinkedBlockingQueue<PrintJob>();
	/**
	 * Passed to PrintRunnable along with printQueue and eventQueue.
	 */
	protected static final LinkedBlockingQueue<Integer> outputIDQueue = new LinkedBlockingQueue<Integer>();

	private static final String TAG = "MPosControllerPrinter";
	/**
	 * Static, so setCharacterset on any instance changes the codepage used by printText without a
	 * FontAttribute on every instance.
	 */
	protected static int codepage;
	/**
	 * Static like codepage; printText maps it to a charset through CharsetBuilder when no
	 * FontAttribute is given.
	 */
	protected static int encoding;
	/**
	 * Last status code recorded by setASB: reset to 0 on connect and on each cleared condition,
	 * and set to 1, 2, 4 or 128 by the status back parser; getASB returns it.
	 */
	private int asbValue;
	protected volatile int outputID;
	private EventCallbacks eventCallbacks;

	public long selectInterface(int id, String address) {
		return super.selectInterface(id, address);
	}

	/**
	 * Result of the latest openService call; public and overwritten by each call.
	 */
	public long nRet = 0;
	private int internationalChar = 0;
	private boolean mIsPageMode = false;
	/**
	 * Device slot in use; 0 means none, and the Handler closes again if a connected message
	 * arrives while it is 0.
	 */
	public int mDevID = 0;
	/**
	 * Set true only by the Handler on a connected message and cleared by closeService or a
	 * state-none message; every command method checks it first.
	 */
	public boolean isConnected = false;
	/**
	 * Milliseconds; used by closeService and as the wait slice in shutdownThreadPool, where 0 or
	 * less becomes 100.
	 */
	private int timeout = 0;
	protected static ReaderRunnable readerRunnable;
	CountDownTimer mCountDownTimer = null;
	/**
	 * Reset to 0 by checkPrinterStatus.
	 */
	public int mPrinterStatus;

	/** Used for Async Print Job */
	private final LinkedBlockingQueue<CountDownLatch> latchQueue = new LinkedBlockingQueue<CountDownLatch>();

	/**
	 * Static, so all instances share one pool; built by getThreadPoolExecutor and set back to null
	 * by shutdownThreadPool.
	 */
	private static ThreadPoolExecutor threadPoolExecutor;

	/** Prevents multiple 'onError' events while printing processing. */
	private boolean occuredErrorEvent = false;

	/** Prevents multiple printing stop while printing processing. */
	private boolean occuredErrorPrinting = false;
	/**
	 * Latched conditions from the status back parser; an event is queued only when the printer's
	 * bits differ from these flags.
	 */
	private boolean batteryLow = false;
	private boolean coverOpen = false;
	private boolean paperEmpty = false;
	private boolean nearEnd = false;

	/** Byte Buffer for the reading the Automatic Status Back. */
	private ByteBuffer readBuf = ByteBuffer.allocate(4);

	/**
	 * Created with no Looper argument, so it is bound to the looper of the thread that constructs
	 * this object and that thread must have one. Returning false from the callback lets the
	 * Handler's own handleMessage run after it.
	 */
	private final android.os.Handler mPrinterHandler = new android.os.Handler(
			new android.os.Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Log.d(TAG, "mPrinterHandler.handleMessage(" + msg + ")");
					switch (msg.what) {
					case MPosProcess.MESSAGE_STATE_CHANGE: // state change
						// Only a drop from a connected state posts StatusUpdateEvent 2000, so a
						// repeated state-none message, such as the one posted below after
						// closeService, adds no second event.
						if (msg.arg1 == MPosProcess.STATE_NONE
								&& isConnected == true) {
							isConnected = false;

							try {
								MPosControllerPrinter.eventQueue
										.put(new StatusUpdateEvent(
												MPosControllerPrinter.this,
												2000));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (msg.arg1 == MPosProcess.STATE_CONNECTED) {

							// A connection reported while no slot is chosen is undone at once;
							// closeService clears isConnected first, so the state-none message
							// posted next sends no event.
							if (mDevID == 0) {
								closeService(0);
								mPrinterHandler
										.obtainMessage(
												MPosProcess.MESSAGE_STATE_CHANGE,
												MPosProcess.STATE_NONE,
												0).sendToTarget();
							} else {
								// Workers start before isConnected is set, then event 2001 is
								// queued and the status code is reset to 0.
								executeRunnbles();

								isConnected = true;

								try {
									MPosControllerPrinter.eventQueue
											.put(new StatusUpdateEvent(
													MPosControllerPrinter.this,
													2001));
									setASB(0);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						break;
					case MPosProcess.MESSAGE_READ: // data received from the printer
						// Every read goes through the status back parser before it is routed by
						// the current process, so a status frame is parsed even while a query
						// waits for its reply.
						byte[] byData = ((byte[]) msg.obj);

						try {
							isAutomaticStatusBack(byData);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (mServiceManager == null)
							break;
						switch (mServiceManager.getProcess()) {
						// A reply during direct I/O becomes a DataEvent, and the process returns
						// to none so later reads are not reported as data.
						case MPosProcess.PROCESS_EXECUTE_DIRECT_IO: {

							try {
								MPosControllerPrinter.eventQueue
										.put(new DataEvent(
												MPosControllerPrinter.this,
												byData));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							mServiceManager.setProcess(MPosProcess.PROCESS_NONE);
						}
							break;
						case MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_CODEPAGE: // receive codepage response
						{
							// A reply not starting with 0x5F is ignored and leaves the process
							// set, so a later read can still complete the codepage query.
							if (byData[0] != 0x5f) {
								break;
							} else {
								mServiceManager.setProcess(MPosProcess.PROCESS_NONE);
							}

							String responseData = "";
							// Bytes after the marker are decoded one at a time with the default
							// charset, joined and trimmed; for example the marker followed by "AB
							// " stores "AB".
							for (int i = 1; i < (byData.length); i++) {
								responseData += new String(byData, i, 1);
							}

							responseData = responseData.trim();
							mServiceManager.setCodepage(responseData);
						}

						}

					}
					return false;
				}
			});

	@Override
	public int getCurrentDeviceID() {
		return mDevID;
	}

	/**
	 * Picks the device slot and confirms the printer, returning 0 on success, 1001 for interface
	 * type 0, 1005 when no reply or device is found, and 1006 when the handler cannot be
	 * registered or no model name results. Command mode 1 uses a fixed device id; other modes
	 * choose a slot from the connectivity manager's lists. Success is signalled by posting
	 * STATE_CONNECTED to mPrinterHandler, which finishes the connection asynchronously.
	 */
	private long checkModel(boolean isUserSelection, int nDevID) {
		byte[] val2;
		byte[] modelReply;
		int cmdmode = getSelectCommandMode();
		int cnt = 0;
		long nRet = 0;
		modelReply = new byte[30];

		// Command mode 1 waits 2 s, registers the handler for the first id in Devices.DEVICE_10
		// and writes the model request before polling for the reply.
		if (cmdmode == 1) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDevID = Integer.parseInt(Devices.DEVICE_10[0]);
			mConnectivityHandler.checkInvalidHandler(mDevID, mInterfaceType,
					mAddress, mPrinterHandler);
			mServiceManager.setProcess(MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_MODEL);

			mServiceManager.getConnectivityManager().write(
					CommandPrinter.PRINTER_ID_PRINTER_MODEL, false);
			byte[] byData = null;
			try {
				// poll returns null if nothing arrives within 3000 ms, which closes the service
				// with 1005.
				byData = mServiceManager.getReaderQueue().poll(3000,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (byData != null) {
				// A reply that starts with 0x5F and ends with 0x00 is complete. Any other reply is
				// joined with the next read, and the two reads together must fit in the 30-byte
				// modelReply.
				if ((byData[0] == 0x5F)
						&& (byData[byData.length - 1] == 0x00)) {
					// A complete single reply is stored as is, including its leading 0x5F and
					// trailing 0x00.
					mServiceManager.setPrinterModel(new String(byData));
				} else {
					for (int i = 0; i < byData.length; i++) {
						modelReply[cnt++] = byData[i];
					}
					try {
						byData = mServiceManager.getReaderQueue().poll(
								3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (byData != null) {
						for (int i = 0; i < byData.length; i++) {
							modelReply[cnt++] = byData[i];
						}
						// The joined buffer is converted whole, so the unused tail of the 30 bytes
						// is included as zero bytes.
						mServiceManager.setPrinterModel(new String(modelReply));
					}
				}
				// As in command mode 0, a model name completes the open.
				if (mServiceManager.getModelName() != null) {
					mPrinterHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE,
							MPosProcess.STATE_CONNECTED, 0).sendToTarget();
				}
				mServiceManager.setProcess(MPosProcess.PROCESS_NONE);
			} else {
				closeService(0);
				nRet = 1005;
			}
		} else {
			// With nothing physically connected yet, a device search is run; when it finds none
			// the service closes with 1005.
			if (mServiceManager.getConnectivityManager()
					.getCntPhysicallyconnectedList() == 0) {
				int[] deviceList = MPosControllerConfig.searchDevices();
				if (deviceList != null && deviceList.length > 0) {
					ByteBuffer tmp2 = ByteBuffer.allocate(deviceList.length);
					for (int i = 0; i < deviceList.length; i++) {
						tmp2.put((byte) deviceList[i]);
					}
					val2 = tmp2.array();
				} else {
					closeService(0);
					nRet = 1005;
				}
			}

			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager()
							.getCntPhysicallyconnectedList() != 0) {

				// Interface type 0 returns 1001 without choosing a slot.
				if (mInterfaceType == 0) {
					nRet = 1001;
				} else {
					// A user selection takes slot nDevID only if it is physically present and its
					// connected entry is 0 or 10; otherwise mDevID stays 0 and the service closes
					// below.
					if (isUserSelection == true) {
						if (mConnectivityManager.getPhysicallyconnectedList(nDevID) != 0) {
							if ((mConnectivityManager.getConnectedList()[nDevID] == 0)
									|| (mConnectivityManager.getConnectedList()[nDevID] == 10)) {
								mDevID = mConnectivityManager
										.getPhysicallyconnectedList(nDevID);
							}
						}
					} else {
						// mDevID gets the value stored at the first free slot found scanning from
						// 19 down to 10, free meaning a connected entry of 0 or 10; with slots 12
						// and 15 both present and free, slot 15's value is taken.
						for (int i = 19; i >= 10; i--) {
							if (mConnectivityManager.getPhysicallyconnectedList(i) != 0) {
								if ((mConnectivityManager.getConnectedList()[i] == 0)
										|| (mConnectivityManager
												.getConnectedList()[i] == 10)) {
									mDevID = mConnectivityManager
											.getPhysicallyconnectedList(i);
									break;
								}
							}
						}
					}
					if (mDevID != 0) {
						if (mConnectivityHandler.checkInvalidHandler(mDevID,
								mInterfaceType, mAddress, mPrinterHandler) == 0) {

							// Device 10 must answer a model query before the connection is
							// announced: read mode and transaction are set to 1 around the write,
							// then after 500 ms the reply is awaited for up to 3000 ms.
							if (mDevID == 10) {
								mServiceManager.setProcess(MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_MODEL);
								setReadMode(1);
								setTransaction(1);

								mServiceManager.getConnectivityManager()
										.write(mDevID,
												CommandPrinter.PRINTER_ID_PRINTER_MODEL);
								setTransaction(0);
								byte[] byData = null;
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								try {
									byData = mServiceManager
											.getReaderQueue().poll(3000,
													TimeUnit.MILLISECONDS);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (byData != null) {
									mServiceManager
											.setPrinterModel(new String(byData));

									if (mServiceManager.getModelName() == null) {
										closeService(0);
										nRet = 1006;
									} else {
										mPrinterHandler
												.obtainMessage(
														MPosProcess.MESSAGE_STATE_CHANGE,
														MPosProcess.STATE_CONNECTED,
														0).sendToTarget();
										nRet = 0;
									}
								} else {
									closeService(0);
									nRet = 1005;
								}
							} else {
								// Other devices are announced as connected without a model query.
								mPrinterHandler
										.obtainMessage(
												MPosProcess.MESSAGE_STATE_CHANGE,
												MPosProcess.STATE_CONNECTED,
												0).sendToTarget();
								nRet = 0;
							}

							if (mServiceManager != null) {
								mServiceManager.setProcess(MPosProcess.PROCESS_NONE);
							}
						} else {
							closeService(0);
							nRet = 1006;
						}
					} else {
						closeService(0);
					}
				}
			}
		}
		return nRet;
	}

	/**
	 * Stores milliseconds for closeService and shutdownThreadPool; no bound is checked and the
	 * call always returns 0.
	 */
	public long setTimeout(int time) {
		timeout = time;
		return 0;
	}

	/**
	 * Returns 1 without touching the link when already connected. After the superclass opens with
	 * mPrinterHandler, the shared readQueue becomes the reader queue before checkModel runs, since
	 * checkModel polls it for the model reply.
	 */
	public long openService(Context context) {
		nRet = 0;
		if (isConnected == true) {
			nRet = 1;
		} else {
			nRet = super.openService(context, mPrinterHandler);
			if (nRet == 0) {
				mServiceManager.setReaderQueue(readQueue);
				nRet = checkModel(false, 0);
			}
		}
		return nRet;
	}

	/**
	 * Same sequence, but checkModel takes slot id as the caller's choice instead of scanning.
	 */
	public long openService(int id, Context context) {
		nRet = 0;
		if (isConnected == true) {
			nRet = 1;
		} else {
			nRet = super.openService(context, mPrinterHandler);
			if (nRet == 0) {
				mServiceManager.setReaderQueue(readQueue);
				nRet = checkModel(true, id);
			}
		}
		return nRet;
	}

	/**
	 * Frees this instance's slot and disconnects the shared link only when no connected slot
	 * remains, then clears the per-slot interface, address, handler and device id before mDevID
	 * returns to 0. Always returns 0.
	 */
	@Override
	public long closeService(int timeout) {
		isConnected = false;
		if (mConnectivityManager != null) {
			mConnectivityManager.setConnectedList(0, mDevID);
			if (mConnectivityManager.getConnectedListCnt() == 0) {
				mConnectivityManager.disconnect(mPrinterHandler);
			}
			mConnectivityHandler.setInterface(0,
					mDevID);
			mConnectivityHandler.setInterfaceAddress(null, mDevID);
			mConnectivityHandler.setHandler(null, mDevID);
			mConnectivityManager.setDeviceID(0, mDevID);
			mDevID = 0;

		}

		// the configured timeout is used, not the argument
		super.closeService(this.timeout);

		return 0;
	}

	public boolean isOpen() {
		return isConnected;
	}

	public long getDeviceId() {
		return mDevID;
	}

	/**
	 * Points the superclass at this slot before delegating, so the bytes go to this printer;
	 * returns 1006 when not connected.
	 */
	public long directIO(byte[] byData) {
		long nRet;
		if (isConnected) {
			setCurrentDeviceID(mDevID);
			nRet = super.directIO(byData);
		} else {

			nRet = 1006;
		}
		return nRet;
	}

	public long setInternationalCharacterset(int nCharSet) {
		internationalChar = nCharSet;
		return 0;
	}

	public int getInternationalCharacterset() {
		return internationalChar;
	}

	public long setCharacterset(int nCharacterset) {
		codepage = nCharacterset;
		return 0;
	}

	public int getCharacterset() {
		return codepage;
	}

	public long setTextEncoding(int nTextEncoding) {
		encoding = nTextEncoding;
		return 0;
	}

	public int getTextEncoding() {
		return encoding;
	}

	/**
	 * With a FontAttribute, the text is encoded by its encoding (27 and 28 go through the Farsi
	 * builders) and preceded by alignment, font, underline, bold, reverse and size commands in
	 * that order. Without one, EscapeSequenceBuilder builds the bytes from the static encoding and
	 * codepage. Returns 1000 when the connectivity manager is missing and 1006 when not connected.
	 */
	public long printText(String szData, FontAttribute fontAttribute) {
		byte[] tmp1;

		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (fontAttribute != null) {
					byte[] textData;
					if (fontAttribute.getTextEncoding() == 27) {
						textData = FarsiBuilder.UnicodeToIran(szData);
					} else if (fontAttribute.getTextEncoding() == 28) {
						textData = FarsiBuilderforEng.UnicodeToIranforEng(szData);
					} else {
						textData = fontAttribute.getTextEncodingValue(szData);
					}

					// Capacity is computed from the default command constants, with the +1 for the
					// size argument byte, so each FontAttribute getter must return as many bytes
					// as its default counterpart; a longer one overflows the ByteBuffer and a
					// shorter one leaves trailing zero bytes in array().
					int length = CommandPrinter.ALIGNMENT_LEFT.length
							+ CommandPrinter.DEVICE_FONT_A.length
							+ CommandPrinter.UNDERLINE_OFF.length
							+ CommandPrinter.EMPHASIZED_OFF.length
							+ CommandPrinter.REVERSE_OFF.length
							+ CommandPrinter.CHARACTER_SIZE.length + 1
							+ textData.length;

					ByteBuffer tmp = ByteBuffer.allocate(length);
					tmp.put(fontAttribute.getAlignment());
					tmp.put(fontAttribute.getFontType());
					tmp.put(fontAttribute.getUnderline());
					tmp.put(fontAttribute.getBold());
					tmp.put(fontAttribute.getReverse());
					tmp.put(fontAttribute.getFontSize());
					tmp.put(textData);
					tmp1 = tmp.array();

					mServiceManager.getConnectivityManager().write(tmp1,
							mPrinterHandler);
				} else {
					tmp1 = EscapeSequenceBuilder.build(szData,
							CharsetBuilder.getCharset(getTextEncoding()),
							getCharacterset());
					mServiceManager.getConnectivityManager().write(tmp1,
							mPrinterHandler);
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * nType 65 selects PARTIAL_CUT; any other value, 0 included, sends PARTIAL_CUT_NO_FEED. The
	 * buffer is sized to the chosen command, so array() holds exactly it.
	 */
	public long cutPaper(int nType) {
		ByteBuffer tmp;
		byte[] tmp1;

		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (nType == 65) {
					tmp = ByteBuffer
							.allocate(CommandPrinter.PARTIAL_CUT.length);
					tmp.put(CommandPrinter.PARTIAL_CUT);
				} else {
					tmp = ByteBuffer
							.allocate(CommandPrinter.PARTIAL_CUT_NO_FEED.length);
					tmp.put(CommandPrinter.PARTIAL_CUT_NO_FEED);
				}
				tmp1 = tmp.array();
				mServiceManager.getConnectivityManager().write(tmp1,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Mode 1 enters page mode and records it both here and in the superclass; any other value
	 * leaves it, sending FORM_FEED if page mode was on and STANDARD_MODE otherwise. mIsPageMode
	 * gates the print area and direction methods.
	 */
	public long setPageMode(int nMode) {
		byte[] tmp1;

		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (nMode == 1) {
					mIsPageMode = true;
					setPrinterPageMode(true);
					tmp1 = CommandPrinter.PAGE_MODE;
				} else {
					if (mIsPageMode) {
						tmp1 = CommandPrinter.FORM_FEED;
					} else {
						tmp1 = CommandPrinter.STANDARD_MODE;
					}
					mIsPageMode = false;
					setPrinterPageMode(false);
				}
				mServiceManager.getConnectivityManager().write(tmp1,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Has no effect outside page mode yet still returns 0. Each value is sent as a low byte then a
	 * high byte, and nY is doubled first: nX 300 gives 44, 1 and nY 200 becomes 400, sent as 144,
	 * 1. Values from 65536 up, or nY from 32768 up, no longer fit the two bytes.
	 */
	public long setPagemodePrintArea(int nX, int nY, int nWidth, int nHeight) {
		ByteBuffer tmp;
		byte[] tmp1;

		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (mIsPageMode) {
					tmp = ByteBuffer
							.allocate(8
									+ CommandPrinter.PRINT_AREA.length);
					tmp.put(CommandPrinter.PRINT_AREA);

					tmp.put((byte) (nX % 256));
					tmp.put((byte) (nX / 256));
					tmp.put((byte) ((nY * 2) % 256));
					tmp.put((byte) ((nY * 2) / 256));
					tmp.put((byte) (nWidth % 256));
					tmp.put((byte) (nWidth / 256));
					tmp.put((byte) (nHeight % 256));
					tmp.put((byte) (nHeight / 256));
					tmp1 = tmp.array();
					mServiceManager.getConnectivityManager().write(tmp1,
							mPrinterHandler);
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Outside page mode nothing is sent and 0 is returned. 1, 2 and 3 pick bottom-to-top,
	 * right-to-left and top-to-bottom; any other value sends left-to-right.
	 */
	public long setPagemodeDirection(int nDirection) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (mIsPageMode) {
					switch (nDirection) {
					case 1:
						mServiceManager.getConnectivityManager().write(
								CommandPrinter.PRINT_DIRECION_BOTTOM_TO_TOP,
								mPrinterHandler);
						break;

					case 2:
						mServiceManager.getConnectivityManager().write(
								CommandPrinter.PRINT_DIRECION_RIGHT_TO_LEFT,
								mPrinterHandler);
						break;

					case 3:
						mServiceManager.getConnectivityManager().write(
								CommandPrinter.PRINT_DIRECION_TOP_TO_BOTTOM,
								mPrinterHandler);
						break;

					default:
						mServiceManager.getConnectivityManager().write(
								CommandPrinter.PRINT_DIRECION_LEFT_TO_RIGHT,
								mPrinterHandler);
					}
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Unlike the area and direction methods, this sends in any mode. nX and the doubled nY are
	 * each sent low byte first, so nX 10 and nY 5 give 10, 0 and 10, 0.
	 */
	public long setPagemodePosition(int nX, int nY) {
		ByteBuffer tmp;
		byte[] tmp1;

		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				tmp = ByteBuffer
						.allocate(CommandPrinter.ABSOLUTE_POSITION.length
								+ 2
								+ CommandPrinter.ABSOLUTE_VERTICAL_POSITION.length
								+ 2);
				tmp.put(CommandPrinter.ABSOLUTE_POSITION);
				tmp.put((byte) (nX % 256));
				tmp.put((byte) (nX / 256));
				tmp.put(CommandPrinter.ABSOLUTE_VERTICAL_POSITION);
				tmp.put((byte) ((nY * 2) % 256));
				tmp.put((byte) ((nY * 2) / 256));
				tmp1 = tmp.array();
				mServiceManager.getConnectivityManager().write(tmp1,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Points the superclass at this slot before setting the read mode, as directIO does.
	 */
	public long setReadMode(int mode) {
		setCurrentDeviceID(mDevID);
		return super.setReadMode(mode);
	}

	public long getTransaction() {
		return super.getTransaction();
	}

	public long setTransaction(int mode) {
		return super.setTransaction(mode);
	}

	/**
	 * Sends PRINT_LINE with start and end points as 16-bit values low byte first (nStartX 260
	 * becomes 4, 1) and the thickness cut to one byte, so 257 is sent as 1. Y values are not
	 * doubled here, unlike in the page mode methods.
	 */
	public long printLine(int nStartX, int nStartY, int nEndX, int nEndY,
			int nThickness) {
		ByteBuffer tmp;
		byte[] tmp1;
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				tmp = ByteBuffer.allocate(CommandPrinter.PRINT_LINE.length
						+ 9);
				tmp.put(CommandPrinter.PRINT_LINE);
				tmp.put((byte) (nStartX % 256));
				tmp.put((byte) (nStartX / 256));
				tmp.put((byte) (nStartY % 256));
				tmp.put((byte) (nStartY / 256));
				tmp.put((byte) (nEndX % 256));
				tmp.put((byte) (nEndX / 256));
				tmp.put((byte) (nEndY % 256));
				tmp.put((byte) (nEndY / 256));
				tmp.put((byte) nThickness);
				tmp1 = tmp.array();
				mServiceManager.getConnectivityManager().write(tmp1,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Same layout as printLine but prefixed by PRINT_BOX.
	 */
	public long printBox(int nStartX, int nStartY, int nEndX, int nEndY,
			int nThickness) {
		ByteBuffer tmp;
		byte[] tmp1;

		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				tmp = ByteBuffer.allocate(CommandPrinter.PRINT_BOX.length
						+ 9);
				tmp.put(CommandPrinter.PRINT_BOX);
				tmp.put((byte) (nStartX % 256));
				tmp.put((byte) (nStartX / 256));
				tmp.put((byte) (nStartY % 256));
				tmp.put((byte) (nStartY / 256));
				tmp.put((byte) (nEndX % 256));
				tmp.put((byte) (nEndX / 256));
				tmp.put((byte) (nEndY % 256));
				tmp.put((byte) (nEndY / 256));
				tmp.put((byte) nThickness);
				tmp1 = tmp.array();
				mServiceManager.getConnectivityManager().write(tmp1,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Decodes the file at full size in RGB_565 and passes the result on, so a missing or
	 * undecodable file reaches the other overload as null and returns 1004. An OutOfMemoryError
	 * during decoding or conversion is caught and reported as 0.
	 */
	public long printBitmap(String fileName, int width, int nAlignment,
			int mode, boolean bitDither, boolean bDeleteFile) {

		long nRet = 0;
		Bitmap mBitmap;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = 1;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				try {
					mBitmap = BitmapFactory.decodeFile(fileName, options);
					nRet = printBitmap(mBitmap, width, nAlignment, mode,
							bitDither, bDeleteFile);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					nRet = 0;
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	public long printBitmap(Bitmap bitmap, int width, int nAlignment, int mode,
			boolean bDither, boolean bDeleteFile) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				// A null bitmap returns 1004 before anything is written.
				if (bitmap == null) {
					return 1004;
				}

				// Width -1 means the printer's maximum, -2 or any other negative means the
				// bitmap's own width, and the result is capped at the maximum; with a maximum of
				// 576, -2 on an 800-pixel bitmap gives 576.
				int maxWidth = mServiceManager.getMaxWidth();
				if (width == -1) {
					width = maxWidth;
				} else if ((width == -2)
						|| (width < 0)) {
					width = bitmap.getWidth();
				}
				if (width > maxWidth) {
					width = maxWidth;
				}
				byte[] imageData;
				try {
					// A RuntimeException from the conversion returns 1021 and sends nothing.
					imageData = BitmapManager.bitmap2printerData(bitmap, width,
							mode, 0);
				} catch (RuntimeException e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
					return 1021;
				}
				int bitmapHeight = BitmapManager.getBitmapHeight(bitmap,
						width);
				// Capacity assumes the center and right alignment commands are as long as
				// ALIGNMENT_LEFT; the 4 extra bytes carry the row width in bytes and the height,
				// each low byte first.
				ByteBuffer tmp = ByteBuffer
						.allocate(CommandPrinter.ALIGNMENT_LEFT.length
								+ 4
								+ CommandPrinter.RASTER_BIT_IMAGE_NORMAL.length
								+ imageData.length);
				if (nAlignment == 1) {
					tmp.put(CommandPrinter.ALIGNMENT_CENTER);
				} else if (nAlignment == 2) {
					tmp.put(CommandPrinter.ALIGNMENT_RIGHT);
				} else {
					tmp.put(CommandPrinter.ALIGNMENT_LEFT);
				}
				tmp.put(CommandPrinter.RASTER_BIT_IMAGE_NORMAL);
				// bytesOfWidth turns the pixel width into bytes per row for the raster header, and
				// the height comes from BitmapManager for the same width.
				int value = BitmapManager.bytesOfWidth(width);
				tmp.put((byte) (value % 256));
				tmp.put((byte) (value / 256));
				tmp.put((byte) (bitmapHeight % 256));
				tmp.put((byte) (bitmapHeight / 256));
				tmp.put(imageData);
				mServiceManager.getConnectivityManager().write(tmp.array(),
						mPrinterHandler);

			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Only types 101 to 104 and 106 to 110 are sent; any other type, 105 included, writes nothing
	 * and returns 0. Empty data or a null or empty result from BarCodeManager returns 1004.
	 */
	public long print1dBarcode(String barcodeData, int nType, int nWidth,
			int nHeight, int nAlignment, int nHri) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (barcodeData == null || barcodeData.length() == 0) {
					return 1004;
				}
				switch (nType) {
				case 101:
				case 102:
				case 103:
				case 104:
				case 106:
				case 107:
				case 108:
				case 109:
				case 110:
					byte[] tmp = BarCodeManager.get1DBarCode(barcodeData,
							nType, nAlignment, nWidth, nHeight, nHri);
					if (tmp == null) {
						return 1004;
					}
					int length = tmp.length;
					if (length == 0) {
						return 1004;
					}
					ByteBuffer tmp2 = ByteBuffer.allocate(
							CommandPrinter.ALIGNMENT_LEFT.length
									+ CommandPrinter.BAR_CODE_WIDTH.length
									+ 1
									+ CommandPrinter.BAR_CODE_HEIGHT.length
									+ 1
									+ CommandPrinter.HRI_CHARACTERS_NOT_PRINTED.length
									+ CommandPrinter.BAR_CODE_UPC_A.length
									+ 1 + length);
					if (nAlignment == 1) {
						tmp2.put(CommandPrinter.ALIGNMENT_CENTER);
					} else if (nAlignment == 2) {
						tmp2.put(CommandPrinter.ALIGNMENT_RIGHT);
					} else {
						tmp2.put(CommandPrinter.ALIGNMENT_LEFT);
					}

					// Module width outside 1 to 6 falls back to 3 and height outside 1 to 255
					// falls back to 162; for example nWidth 0 and nHeight 300 send 3 and 162.
					int nTemp = nWidth;
					if (nTemp < 1 || nTemp > 6) {
						nTemp = 3;
					}
					tmp2.put(CommandPrinter.BAR_CODE_WIDTH);
					tmp2.put((byte) (nTemp));
					nTemp = nHeight;
					if (nTemp < 1 || nTemp > 255) {
						nTemp = 162;
					}
					tmp2.put(CommandPrinter.BAR_CODE_HEIGHT);
					tmp2.put((byte) nTemp);
					// nHri 1, 2 and 3 put the human-readable text above, below or on both sides;
					// any other value omits it.
					if (nHri == 1) {
						tmp2.put(CommandPrinter.HRI_CHARACTERS_ABOVE_BAR_CODE);
					} else if (nHri == 2) {
						tmp2.put(CommandPrinter.HRI_CHARACTERS_BELOW_BAR_CODE);
					} else if (nHri == 3) {
						tmp2.put(CommandPrinter.HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE);
					} else {
						tmp2.put(CommandPrinter.HRI_CHARACTERS_NOT_PRINTED);
					}
					tmp2.put(tmp);
					byte[] tmp3 = tmp2.array();
					mServiceManager.getConnectivityManager().write(tmp3, mPrinterHandler);
					break;

				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}

		return nRet;
	}

	/**
	 * The alignment prefix is chosen by nType (1 center, 2 right, otherwise left) while
	 * nAlignment, nDot and nErrorCorrection go to BarCodeManager; the text is encoded with the
	 * platform default charset. A null result returns 1004.
	 */
	public long printQrCode(String szQrCode, int nAlignment, int nType,
			int nDot, int nErrorCorrection) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				byte[] tmp = BarCodeManager.getQrCode(szQrCode.getBytes(),
						nAlignment, nDot, nErrorCorrection, 0);
				if (tmp == null) {
					return 1004;
				}
				ByteBuffer tmp1 = ByteBuffer
						.allocate(CommandPrinter.ALIGNMENT_LEFT.length
								+ tmp.length);
				if (nType == 1) {
					tmp1.put(CommandPrinter.ALIGNMENT_CENTER);
				} else if (nType == 2) {
					tmp1.put(CommandPrinter.ALIGNMENT_RIGHT);
				} else {
					tmp1.put(CommandPrinter.ALIGNMENT_LEFT);
				}
				tmp1.put(tmp);

				byte[] val3 = tmp1.array();
				mServiceManager.getConnectivityManager().write(val3,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}

		return nRet;
	}

	/**
	 * Built like printQrCode: nType picks the alignment prefix and the other settings go to
	 * BarCodeManager.
	 */
	public long printPDF417(String szData, int unknow, int nType,
			int nAlignment, int nMode, int col, int moduleWidth, int errorLevel) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				byte[] tmp = BarCodeManager.getPdf417(szData.getBytes(),
						nAlignment, nMode, col, moduleWidth, errorLevel);
				int barcodeLen = CommandPrinter.ALIGNMENT_LEFT.length
						+ tmp.length;

				// The 1004 return applies only when the prefix and the built data together are 0
				// bytes long.
				int val1 = barcodeLen / 256;
				int val2 = barcodeLen % 256;
				if (val1 == 0 && val2 == 0) {
					return 1004;
				}
				ByteBuffer tmp1 = ByteBuffer
						.allocate(CommandPrinter.ALIGNMENT_LEFT.length
								+ tmp.length);
				if (nType == 1) {
					tmp1.put(CommandPrinter.ALIGNMENT_CENTER);
				} else if (nType == 2) {
					tmp1.put(CommandPrinter.ALIGNMENT_RIGHT);
				} else {
					tmp1.put(CommandPrinter.ALIGNMENT_LEFT);
				}
				tmp1.put(tmp);

				byte[] val3 = tmp1.array();
				mServiceManager.getConnectivityManager().write(val3,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	public long printGS1Databar(String data, int nAlignment, int nType,
			int nFormat) {
		// nothing is printed; only the connection state is reported
		return !isConnected ? 1006 : 0;
	}

	public long printCompositeBarcode(String data, int nType, int nAlignment,
			int nParam) {
		// nothing is printed; only the connection state is reported
		return !isConnected ? 1006 : 0;
	}

	/**
	 * Here nAlignment picks the prefix and nType goes to BarCodeManager.
	 */
	public long printDataMatrix(String data, int nAlignment, int nType) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				byte[] tmp = BarCodeManager.getDataMatrix(data.getBytes(),
						nType);
				ByteBuffer tmp1 = ByteBuffer
						.allocate(CommandPrinter.ALIGNMENT_LEFT.length
								+ tmp.length);

				if (nAlignment == 1) {
					tmp1.put(CommandPrinter.ALIGNMENT_CENTER);
				} else if (nAlignment == 2) {
					tmp1.put(CommandPrinter.ALIGNMENT_RIGHT);

				} else {
					tmp1.put(CommandPrinter.ALIGNMENT_LEFT);
				}

				tmp1.put(tmp);
				byte[] tmp2 = tmp1.array();
				mServiceManager.getConnectivityManager().write(tmp2,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Returns 1 if the off-line query's first reply byte has bit 0x04 set, else 2 if the paper
	 * sensor reply's first byte has both 0x20 and 0x40 set, else 0; a missing reply counts as 0.
	 * Each query waits 500 ms and then up to 3000 ms, so the call can block for about 7 s.
	 */
	public long checkPrinterStatus() {
		byte[] reply;
		long nRet = 0;

		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				// Transaction mode 1 wraps only the write; the reply is read afterwards from the
				// reader queue.
				setReadMode(1);
				setTransaction(1);
				mPrinterStatus = 0;
				mServiceManager.setProcess(MPosProcess.PROCESS_GET_STATUS1);
				mServiceManager.getConnectivityManager().write(
						CommandPrinter.REAL_TIME_OFF_LINE_STATUS,
						mPrinterHandler);
				setTransaction(0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				try {
					reply = mServiceManager.getReaderQueue().poll(
							3000, TimeUnit.MILLISECONDS);
					if (reply != null
							&& ((reply[0] & 0x04) == 0x04)) {
						// printer is off-line
						nRet = 1;
					} else {
						nRet = 0;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					nRet = 0;
				}

				if (nRet != 1) {
					setReadMode(1);
					setTransaction(1);
					mServiceManager
							.setProcess(MPosProcess.PROCESS_GET_STATUS2);
					mServiceManager.getConnectivityManager().write(
							CommandPrinter.REAL_TIME_PAPER_ROLL_SENSOR_STATUS,
							mPrinterHandler);
					setTransaction(0);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					try {
						reply = mServiceManager.getReaderQueue()
								.poll(3000, TimeUnit.MILLISECONDS);
						if (reply != null
								&& (reply[0] & 0x60) == 0x60) {
							// paper empty
							nRet = 2;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Sends the battery query and maps the third reply byte: 0x31 to 16, 0x32 to 32 and 0x33 to
	 * 64; 0x30, any other value or no reply within 3000 ms gives 0. A reply must hold at least
	 * three bytes.
	 */
	public long checkBattStatus() {
		byte[] reply;
		long nRet = 0;

		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				mServiceManager.setProcess(MPosProcess.PROCESS_GET_BATT_STATUS);
				mServiceManager.getConnectivityManager().write(
						CommandPrinter.BATTERY_STATUS, mPrinterHandler);
				try {
					reply = mServiceManager.getReaderQueue().poll(
							3000, TimeUnit.MILLISECONDS);
					if (reply != null && reply[2] != 0x30) {
						if (reply[2] == 0x31) {
							nRet = 16;
						} else if (reply[2] == 0x32) {
							nRet = 32;
						} else if (reply[2] == 0x33) {
							nRet = 64;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * The process is set after the write; status bytes are still parsed from every read by the
	 * Handler whatever the process is.
	 */
	public long asbEnable(boolean bEnable) {
		long nRet = 0;
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				if (bEnable) {

					mServiceManager.getConnectivityManager().write(
							CommandPrinter.ENABLE_ASB, mPrinterHandler);
					mServiceManager.setProcess(MPosProcess.PROCESS_ASB_ENABLED);
				} else {
					mServiceManager.getConnectivityManager().write(
							CommandPrinter.DISABLE_ASB, mPrinterHandler);
					mServiceManager.setProcess(MPosProcess.PROCESS_ASB_DISABLED);
				}
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	/**
	 * Returns the last recorded status code while connected and 1006 otherwise, so callers must
	 * tell 1006 apart from a status code.
	 */
	public long getASB() {
		if (isConnected) {
			return asbValue;
		} else {
			return 1006;
		}
	}

	public void setASB(int val) {
		asbValue = val;
	}

	/**
	 * Copies the firmware reply into data, which must hold the whole reply; with no reply, data is
	 * untouched and 0 is still returned. Command mode 1 treats a reply beginning 0x5F and ending
	 * 0x00 as complete and otherwise joins it with one more read in a 40-byte buffer; other modes
	 * make a single read after a 500 ms pause.
	 */
	public long getFirmwareVersion(byte[] data) {
		byte[] reply = null;
		byte[] tmpbuf = new byte[40];
		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				int cmdmode = getSelectCommandMode();
				int cnt = 0;
				if (cmdmode == 1) {
					mServiceManager.setProcess(MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_FIRMWARE);

					mServiceManager
							.getConnectivityManager()
							.write(CommandPrinter.PRINTER_ID_FIRMWARE_VERSION,
									false);
					try {
						reply = mServiceManager.getReaderQueue()
								.poll(3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (reply != null) {
						if ((reply[0] == 0x5F)
								&& (reply[reply.length - 1] == 0x00)) {
							System.arraycopy(reply, 0, data, 0, reply.length);
						} else {
							for (int i = 0; i < reply.length; i++) {
								tmpbuf[cnt++] = reply[i];
							}
							try {
								reply = mServiceManager
										.getReaderQueue().poll(3000,
												TimeUnit.MILLISECONDS);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (reply != null) {
								for (int i = 0; i < reply.length; i++) {
									tmpbuf[cnt++] = reply[i];
								}
								// cnt bytes are copied, so data must hold both fragments together.
								System.arraycopy(tmpbuf, 0, data, 0, cnt);

							}
						}
					}
				} else {
					mServiceManager.setProcess(MPosProcess.PROCESS_CHECK_CONNECTED_PRINTER_FIRMWARE);

					setReadMode(1);
					setTransaction(1);

					mServiceManager.getConnectivityManager().write(mDevID,
							CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
					setTransaction(0);

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						reply = mServiceManager.getReaderQueue()
								.poll(3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (reply != null) {
						System.arraycopy(reply, 0, data, 0, reply.length);
					}
				}
			} else {
				return 1000;
			}
		} else {
			return 1006;
		}
		return 0;
	}

	/**
	 * nOption 0 sends the drawer connector pin 2 command and any other value the pin 5 command;
	 * the buffer is sized for pin 2, so both commands must be the same length.
	 */
	public long openDrawer(int nOption) {
		long nRet = 0;

		if (isConnected) {
			if (mServiceManager != null
					&& mServiceManager.getConnectivityManager() != null) {
				ByteBuffer tmp = ByteBuffer
						.allocate(CommandPrinter.DRAWER_CONNECTOR_PIN2.length);
				if (nOption == 0) {
					tmp.put(CommandPrinter.DRAWER_CONNECTOR_PIN2);
				} else {
					tmp.put(CommandPrinter.DRAWER_CONNECTOR_PIN5);
				}
				byte[] tmp1 = tmp.array();
				mServiceManager.getConnectivityManager().write(tmp1,
						mPrinterHandler);
			} else {
				nRet = 1000;
			}
		} else {
			nRet = 1006;
		}
		return nRet;
	}

	@Override
	public long getResult() {
		return 0;
	}

	@Override
	public long selectForceConvertHIDInputDeviceTo(int nType) {
		return 0;
	}

	/*
	 * Async mode
	 */

	public void countDown() {
		// Only in synchronous mode: releases the oldest queued latch so a thread waiting on it can
		// continue. take blocks until a latch is queued, and an interrupt ends the wait silently.
		if (asyncMode == false) {
			try{
				CountDownLatch waitingLatch = latchQueue.take();				
				waitingLatch.countDown();
			} catch ( InterruptedException ex ) {
				
			}
		}
	}
	@Override
	public boolean isAsyncMode() {
		return super.asyncMode;
	}

	@Override
	public void setAsyncMode(boolean asyncMode) {
		super.setAsyncMode(asyncMode);
	}

	@Override
	public void setOutputID(int intOutputID) {
		super.setOutputID(intOutputID);
	}

	@Override
	public int increateAndGetOutputID() {
		return super.increateAndGetOutputID();
	}

	/*
	 * Automatic Status Back
	 */

	/**
	 * Returns <code>true</code> if the printer detects the battery low.
	 * Otherwise, return <code>false</code>
	 * 
	 * @return <code>true</code> if the attached printer detects the battery low.
	 *         Otherwise, return <code>false</code>
	 */
	private boolean isBatteryLow() {
		return batteryLow;
	}

	/**
	 * Returns <code>true</code> if the printer cover is open.
	 * 
	 * @return <code>true</code> if the printer cover is open. Otherwise,
	 *         <code>false</code>
	 */
	private boolean isCoverOpen() {
		return coverOpen;
	}

	/**
	 * Returns <code>true</code> if the paper is empty.
	 * 
	 * @return <code>true</code> if the paper is empty. Otherwise,
	 *         <code>false</code>
	 */
	private boolean isPaperEmpty() {
		return paperEmpty;
	}

	/**
	 * Returns <code>true</code> if the paper is near-end.
	 * 
	 * @return <code>true</code> if the paper is near-end. Otherwise,
	 *         <code>false</code>
	 */
	private boolean isPaperNearEnd() {
		return nearEnd;
	}

	/**
	 * Reads the automatic status back response from the printer.
	 * 
	 * @param buf
	 *            byte array to read the automatic status back
	 * @return <code>true</code> if reading the automatic status back is
	 *         successful. Otherwise, <code>false</code>
	 * @throws InterruptedException
	 *             when the thread is interrupted when fires an event.
	 */
	private boolean isAutomaticStatusBack(byte[] buf) throws InterruptedException {
		/* Automatic Status Back Response (1 byte) */
		if ((buf.length == 1) && (buf[0] & 0x01) == 0x00 && (buf[0] & 0x02) == 0x00 && (buf[0] & 0x10) == 0x10
				&& (buf[0] & 0x80) == 0x00) {
			// A 1-byte or 3-byte fragment is appended to readBuf, so the two together can make one
			// 4-byte frame; for example a 1-byte read followed by a 3-byte read ending 0x0F fills
			// positions 0 to 3.
			readBuf.put(buf);
		}
		/* Automatic Status Back Response (3 bytes) */
		else if ((buf.length == 3) && (buf[0] & 0x01) == 0x00 && (buf[0] & 0x02) == 0x00
				&& (buf[0] & 0x80) == 0x00 && (buf[1] & 0x10) == 0x00 && (buf[1] & 0x20) == 0x00
				&& (buf[1] & 0x40) == 0x00 && (buf[1] & 0x80) == 0x00 && buf[2] == 0x0F) {
			readBuf.put(buf);
		}
		/* Automatic Status Back Response (4 bytes) */
		else if ((buf.length == 4) && (buf[0] & 0x01) == 0x00 && (buf[0] & 0x02) == 0x00 && (buf[0] & 0x10) == 0x10
				&& (buf[0] & 0x80) == 0x00 && (buf[2] & 0x20) == 0x00 && (buf[2] & 0x40) == 0x00
				&& (buf[2] & 0x80) == 0x00 && buf[3] == 0x0F) {
			// A full 4-byte frame discards any partial fragment before it is stored.
			readBuf.clear();
			readBuf.put(buf);
		} // END : Automatic Status Back Response (4 bytes)

		/* Not enough received byte */
		if (readBuf.position() < 4)
			return false;

		/* Failed the basic condition */
		if ((readBuf.get(0) & 0x01) != 0x00 || (readBuf.get(0) & 0x02) != 0x00 || (readBuf.get(0) & 0x10) != 0x10
				|| (readBuf.get(0) & 0x80) != 0x00 || (readBuf.get(2) & 0x20) != 0x00 || (readBuf.get(2) & 0x40) != 0x00
				|| (readBuf.get(2) & 0x80) != 0x00 || readBuf.get(3) != 0x0F) {
			// A 4-byte frame failing the fixed bit pattern is discarded, so the next fragment
			// starts a new frame.
			readBuf.clear();
			return false;
		} // END : Failed the basic condition

		/* Printer Initial */
		if ((readBuf.get(0) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0])
				&& (readBuf.get(1) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1])
				&& (readBuf.get(2) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2])
				&& (readBuf.get(3) == CommandPrinter.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3])) {
			// The printer's initial status frame re-arms the error event, which otherwise fires at
			// most once while occuredErrorEvent stays true.
			occuredErrorEvent = false;
		} // END : Printer Initial

		/* Print Head overheat */
		if (((readBuf.get(1) & 0x20) == 0x20) || ((readBuf.get(1) & 0x21) == 0x21)) {
			// No flag latches this condition, so every valid frame with bit 0x20 of the second
			// byte set queues another event 128.
			eventQueue.put(new StatusUpdateEvent(this, 128));
			this.setASB(128);
		} // END : Print Head overheat

		/* Cover Open */
		if ((!isCoverOpen()) && ((readBuf.get(0) & 0x3C) == 0x3C)) {
			// State is reported only on change: the cover bits 0x3C of the first byte set the flag
			// and event 1, and an error event 1 is added when printQueue holds jobs and no error
			// has been raised yet.
			coverOpen = true;
			eventQueue.put(new StatusUpdateEvent(this, 1));
			this.setASB(1);

			if (!printQueue.isEmpty()) {
				occuredErrorPrinting = true;

				if (!occuredErrorEvent) {
					occuredErrorEvent = true;
					eventQueue.put(new ErrorEvent(this, 1));
					this.setASB(1);
				}
			}
		} else if ((isCoverOpen()) && ((readBuf.get(0) & 0x3C) != 0x3C)) {
			coverOpen = false;
			eventQueue.put(new StatusUpdateEvent(this, 0));
			this.setASB(0);
		} // END : Cover Open

		/* Battery Low */
		if ((!isBatteryLow()) && ((readBuf.get(1) & 0x01) == 0x01)) {
			// Battery low raises its error event 64 whether or not printQueue holds jobs, and
			// unlike the other conditions it leaves the status code unchanged when set.
			batteryLow = true;
			eventQueue.put(new StatusUpdateEvent(this, 64));

			occuredErrorPrinting = true;

			if (!occuredErrorEvent) {
				occuredErrorEvent = true;
				eventQueue.put(new ErrorEvent(this, 64));
			}
		} else if ((isBatteryLow()) && ((readBuf.get(1) & 0x01) != 0x01)) {
			batteryLow = false;
			eventQueue.put(new StatusUpdateEvent(this, 0));
			this.setASB(0);
		} // END : Battery Low

		/* Paper Empty */
		if ((!isPaperEmpty()) && ((readBuf.get(0) & 0x1C) == 0x1C)) {
			// Paper empty is recorded only while the cover is closed and the first byte does not
			// also match 0x5C; otherwise the flag stays false and the check repeats on the next
			// frame.
			if (!isCoverOpen()) {
				if ((readBuf.get(0) & 0x5C) != 0x5C) {
					paperEmpty = true;

					eventQueue.put(new StatusUpdateEvent(this, 2));
					this.setASB(2);

					if (!printQueue.isEmpty()) {
						occuredErrorPrinting = true;

						if (!occuredErrorEvent) {
							occuredErrorEvent = true;
							eventQueue.put(new ErrorEvent(this, 2));
							this.setASB(2);
						}
					}
				}
			}
		} else if ((isPaperEmpty()) && ((readBuf.get(0) & 0x1C) != 0x1C)) {
			paperEmpty = false;
			eventQueue.put(new StatusUpdateEvent(this, 0));
			this.setASB(0);
		} // END : Paper Empty

		/* Paper Near End */
		if (isCoverOpen()) {
			if ((!isPaperNearEnd()) && ((readBuf.get(2) & 0x03) == 0x03)) {
				nearEnd = true;
				eventQueue.put(new StatusUpdateEvent(this, 4));
				this.setASB(4);
			} else if ((isPaperNearEnd()) && ((readBuf.get(2) & 0x03) != 0x03)) {
				nearEnd = false;
				eventQueue.put(new StatusUpdateEvent(this, 0));
				this.setASB(0);
			}

		} else if (!isCoverOpen()) {
			if ((!isPaperNearEnd()) && ((readBuf.get(2) & 0x03) == 0x03)) {
				nearEnd = true;
				eventQueue.put(new StatusUpdateEvent(this, 4));
				this.setASB(4);

				if (!printQueue.isEmpty()) {
					occuredErrorPrinting = true;

					if (!occuredErrorEvent) {
						occuredErrorEvent = true;
						eventQueue.put(new ErrorEvent(this, 2));
						this.setASB(2);
					}
				}
			} else if ((isPaperNearEnd()) && ((readBuf.get(2) & 0x03) != 0x03)) {
				nearEnd = false;
				eventQueue.put(new StatusUpdateEvent(this, 0));
				this.setASB(0);
			}
		} // END : Paper Near End

		// Clearing after a full frame lets the next fragment start at position 0.
		readBuf.clear();

		return true;
	}

	/**
	 * Called on each connected message: builds the callbacks once, then submits the input, print
	 * and event workers to the shared pool; the print worker is skipped when there is no
	 * connectivity manager.
	 */
	public void executeRunnbles() {
		if (eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}
		getThreadPoolExecutor().execute(
				new InputRunnable(inputQueue, printQueue));
		if (mServiceManager != null
				&& mServiceManager.getConnectivityManager() != null) {
			getThreadPoolExecutor().execute(
					new PrintRunnable(this, printQueue, eventQueue,
							outputIDQueue, mServiceManager
									.getConnectivityManager()));
		}
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));
	}

	/**
	 * Builds the static pool on first use with four fixed threads and workQueue; threads start as
	 * tasks are executed, and the pool lasts until shutdownThreadPool clears it.
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		if (threadPoolExecutor == null) {
			if (this instanceof MPosControllerPrinter)
				threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE,
						MAXIMUN_POOL_SIZE, 0, TimeUnit.MILLISECONDS, workQueue);
		}
		return threadPoolExecutor;
	}

	/**
	 * shutdownNow interrupts the workers; the loop then waits in slices of timeout, or 100 ms when
	 * timeout is 0 or less, until they end. The field is nulled even if waiting is interrupted, so
	 * the next getThreadPoolExecutor builds a new pool. Only eventQueue and workQueue are emptied;
	 * jobs in inputQueue and printQueue remain.
	 */
	protected void shutdownThreadPool() {
		if (threadPoolExecutor != null) {

			threadPoolExecutor.shutdownNow();
			try {
				do {
					boolean bTerminated = threadPoolExecutor.awaitTermination(
							(timeout > 0) ? timeout : 100,
							TimeUnit.MILLISECONDS);
					if (bTerminated) {
						break;
					}
				} while (true);
			} catch (InterruptedException ie) {
				// stop waiting for the workers
			} finally {
				threadPoolExecutor = null;
			}
		}

		eventQueue.clear();
		workQueue.clear();
	}

	/**
	 * Null until the first executeRunnbles call.
	 */
	public EventCallbacks getEventCallbacks() {
		return eventCallbacks;
	}

	/**
	 * Called once per instance from executeRunnbles; a subclass can override it to supply its own
	 * callbacks.
	 */
	protected EventCallbacks createEventCallbacks() {
		return new MPosControllerPrinterCallbacks();
	}

	/**
	 * Registration and dispatch both lock the Vector, so adding or removing a listener waits for a
	 * dispatch in progress to finish.
	 */
	protected Vector dataListeners = new Vector();

	public void addDataListener(DataListener dataListener) {
		synchronized (dataListeners) {
			dataListeners.addElement(dataListener);
		}
	}

	public void removeDataListener(DataListener dataListener) {
		synchronized (dataListeners) {
			dataListeners.removeElement(dataListener);
		}
	}

	protected Vector directIOListeners = new Vector();

	public void addDirectIOListener(DirectIOListener directIOListener) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(directIOListener);
		}
	}

	public void removeDirectIOListener(DirectIOListener directIOListener) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(directIOListener);
		}
	}

	protected Vector errorListeners = new Vector();

	public void addErrorListener(ErrorListener errorListener) {
		synchronized (errorListeners) {
			errorListeners.addElement(errorListener);
		}
	}

	public void removeErrorListener(ErrorListener errorListener) {
		synchronized (errorListeners) {
			errorListeners.removeElement(errorListener);
		}
	}

	protected Vector outputCompleteListeners = new Vector();

	protected Vector statusUpdateListeners = new Vector();

	public void addStatusUpdateListener(StatusUpdateListener statusUpdateListener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(statusUpdateListener);
		}
	}

	public void removeStatusUpdateListener(
			StatusUpdateListener statusUpdateListener) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(statusUpdateListener);
		}
	}

	/**
	 * Each fire method calls its listeners in registration order on the calling thread while
	 * holding that Vector's lock, so a slow listener delays registration and the listeners after
	 * it, and an exception from one listener skips the rest.
	 */
	protected class MPosControllerPrinterCallbacks implements EventCallbacks {
		/**
		 * Events dispatched here report this printer instance as their source.
		 */
		public MPosControllerDevices getEventSource() {
			return MPosControllerPrinter.this;
		}

		public void fireDataEvent(DataEvent dataEvent) {
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					DataListener dataListener = (DataListener) dataListeners
							.elementAt(i);
					dataListener.dataOccurred(dataEvent);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent directIOEvent) {
			synchronized (directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener directIOListener = (DirectIOListener) directIOListeners
							.elementAt(i);
					directIOListener.directIOOccurred(directIOEvent);
				}
			}

		}

		public void fireErrorEvent(ErrorEvent errorEvent) {
			synchronized (errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener errorListener = (ErrorListener) errorListeners
							.elementAt(i);
					errorListener.errorOccurred(errorEvent);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {
			synchronized (outputCompleteListeners) {
				for (int i = 0; i < outputCompleteListeners.size(); i++) {
					OutputCompleteListener outputCompleteListener = (OutputCompleteListener) outputCompleteListeners
							.elementAt(i);
					outputCompleteListener
							.outputCompleteOccurred(outputCompleteEvent);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener statusUpdateListener = (StatusUpdateListener) statusUpdateListeners
							.elementAt(i);
					statusUpdateListener
							.statusUpdateOccurred(statusUpdateEvent);
				}
			}

		}
	}

}
