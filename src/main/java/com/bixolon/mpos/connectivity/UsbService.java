/*
 * Finds the first attached USB device with the given vendor id and a printer-class interface of
 * subclass 1 and protocol 2. It opens the device, claims that interface and starts WaiterThread
 * over it. WaiterThread finds the interface's bulk IN and OUT endpoints, keeps reading from IN and
 * hands each chunk to ConnectivityManager.read, and sends writes over OUT in chunks.
 * setUsbInterface is where the connection changes: it first releases and closes any current
 * connection, so disconnect is that call with nulls.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.utility.Utility;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class UsbService extends ConnectivityService {

	private static final String TAG = UsbService.class.getSimpleName();
	private static final int VENDOR_ID = 5380;
	private static final int INTERFACE_CLASS = UsbConstants.USB_CLASS_PRINTER;
	private static final int INTERFACE_SUBCLASS = 1;
	private static final int INTERFACE_PROTOCOL = 2;
	private final UsbManager usbManager;
	private UsbInterface usbInterface;
	private UsbDeviceConnection usbDeviceConnection;
	private WaiterThread waiterThread;

	public UsbService(Context context, Handler handler, BlockingQueue<byte[]> inputQueue) {
		super(context, handler);
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	}

	void connect() throws Exception {

		// Devices are tried in the manager's list order until one opens and claims. The first
		// setUsbInterface call closes any connection already open, even when that device doesn't
		// match.
		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			UsbInterface usbInt = findUsbInterface(usbDevice);
			if (setUsbInterface(usbDevice, usbInt)) {
				break;
			}
		}

		if (usbDeviceConnection == null) {
			throw new Exception("open failed");
		}
	}

	void disconnect() {
		setUsbInterface(null, null);
	}

	/**
	 * The first interface matching class, subclass and protocol wins; other vendors or no match
	 * give null.
	 */
	private UsbInterface findUsbInterface(UsbDevice device) {
		if (device.getVendorId() == VENDOR_ID) {
			int count = device.getInterfaceCount();
			for (int i = 0; i < count; i++) {
				UsbInterface intf = device.getInterface(i);
				if (intf.getInterfaceClass() == INTERFACE_CLASS
						&& intf.getInterfaceSubclass() == INTERFACE_SUBCLASS
						&& intf.getInterfaceProtocol() == INTERFACE_PROTOCOL) {
					return intf;
				}
			}
		}
		return null;
	}

	private boolean setUsbInterface(UsbDevice device, UsbInterface intf) {
		if (usbDeviceConnection != null) {
			if (usbInterface != null) {
				// The interface is released before the connection is closed.
				usbDeviceConnection.releaseInterface(usbInterface);
				usbInterface = null;
			}
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}

		if (device != null && intf != null) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				// With force true, any kernel driver bound to the interface is detached so it can
				// be claimed.
				if (connection.claimInterface(intf, true)) {
					usbDeviceConnection = connection;
					usbInterface = intf;
					// The new reader thread is started only after the interface is claimed and
					// both fields are set.
					waiterThread = new WaiterThread(usbDeviceConnection, usbInterface);
					waiterThread.start();
					return true;
				} else {
					connection.close();
				}
			}
		}

		// The reader thread is interrupted only when no connection remains, as after disconnect.
		if (usbDeviceConnection == null && waiterThread != null) {
			waiterThread.interrupt();
			waiterThread = null;
		}

		return false;
	}

	void write(byte[] b) {
		if (waiterThread != null) {
			waiterThread.write(b);
		}
	}

	private class WaiterThread extends Thread {
		final UsbDeviceConnection deviceConnection;
		final UsbEndpoint endpointIn;
		final UsbEndpoint endpointOut;
		final String serial;
		/**
		 * Largest slice, in bytes, sent in one bulk transfer.
		 */
		final int MAX_PACKET_SIZE = 1024 * 16;
		private int SLEEP_TIME = 50;

		public WaiterThread(UsbDeviceConnection deviceConnection, UsbInterface intf) {
			this.deviceConnection = deviceConnection;
			this.serial = deviceConnection.getSerial();
			UsbEndpoint epIn = null;
			UsbEndpoint epOut = null;
			for (int i = 0; i < intf.getEndpointCount(); i++) {
				UsbEndpoint ep = intf.getEndpoint(i);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						epOut = ep;
					} else {
						epIn = ep;
					}
				}
			}
			if (epIn == null || epOut == null) {
				// Thrown after the connection is stored; it passes through setUsbInterface and
				// connect to the caller.
				throw new IllegalArgumentException("not all endpoints found");
			}
			endpointIn = epIn;
			endpointOut = epOut;
		}

		/**
		 * For example, 40000 bytes go out as 16384, 16384 and 7232, with a 50 ms pause between
		 * slices but not after the last. A negative transfer result stops the rest. Because the
		 * loop is do-while, an empty buffer still makes one zero-length transfer.
		 */
		void write(byte[] buffer) {

			int start = 0;
			do {
				int length = MAX_PACKET_SIZE;
				if ((start + length) > buffer.length) {
					length = buffer.length - start;
				}
				byte[] bufferCopy = Utility.copyOfRange(buffer, start, start + length);
				// A timeout of 0 waits without limit.
				int result = deviceConnection.bulkTransfer(endpointOut, bufferCopy, bufferCopy.length, 0);
				start += length;
				try {
					if (result < 0) {
						break;
					}
					if (start < buffer.length) {
						Thread.sleep(SLEEP_TIME);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (start < buffer.length);

		}

		public void run() {
			byte[] tempBuffer = new byte[1024];
			int result;
			while (true) {
				// The interrupt is checked only between transfers, so a read already waiting is
				// not cut short by it.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				result = deviceConnection.bulkTransfer(endpointIn, tempBuffer, tempBuffer.length,
						0);
				// A result of 0 just loops again; a negative one ends the thread.
				if (result > 0) {
					MPosControllerDevices.getServiceManager().mConnectivityManager
					.read(Utility.copyOfRange(tempBuffer, 0, result));

					// The buffer is wiped after each chunk is handed on.
					Arrays.fill(tempBuffer, (byte) -1);
					Arrays.fill(tempBuffer, (byte) 0);
					System.gc();
					Runtime.getRuntime().gc();
				} else if (result < 0) {
					break;
				}
			}
		}
	}
}
