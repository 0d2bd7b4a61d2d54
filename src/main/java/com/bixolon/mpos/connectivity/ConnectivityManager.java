/*
 * Routes connect, write and read calls to one of three transports (Bluetooth, TCP network or USB)
 * and keeps two static 256-slot byte tables of device ids that every instance shares. Each connect
 * overload creates its transport service, or reuses it for Bluetooth and USB, registers it with
 * the service manager and starts it. Writes find the slot whose registered handler matches, wrap
 * the bytes as an MPos command for that slot's device, and pick the service by the slot's
 * interface type. disconnect stops that slot's transport and empties the physically-connected
 * table. Bytes from the transports' reader threads come back through read.
 */
package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.bixolon.mpos.MPosControllerDevices;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectivityManager extends ConnectivityHandler {
	/**
	 * Slot n holds n as a byte once device id n is reported, and 0 while it is empty, so the index
	 * doubles as the id.
	 */
	public static byte[] physicallyConnectedList = new byte[256];
	public static byte[] connectedDeviceList = new byte[256];
	/**
	 * Kept in step by the add and delete methods rather than recounted from the table.
	 */
	public static int physicallyConnectedListCNT;
	private static final String TAG = ConnectivityManager.class.getSimpleName();
	private static BluetoothService mBluetoothService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private UsbService mUsbService = null;
	private static NetworkService mNetworkService = null;
	private BroadcastThread mBroadcastThread;
	private String mAddress;

	public ConnectivityManager(Context context, Handler handler) {
		super(context, handler);
	}

	public int getPhysicallyconnectedList(int n) {
		// Masking undoes the byte sign: slot 200 is stored as -56 and is returned as 200.
		return physicallyConnectedList[n] & 0xFF;
	}

	/**
	 * Only an empty slot is filled and counted, so adding the same id twice leaves the count
	 * unchanged. The search reply hands each id in as a signed byte: ids above 127 are masked.
	 */
	public void addPhysicallyconnectedList(int n) {
		n &= 0xFF;
		if (physicallyConnectedList[n] == 0) {
			physicallyConnectedList[n] = (byte) n;
			setCntPhysicallyconnectedList();
		}
	}

	public void delPhysicallyconnectedList(int n) {
		// The count drops whether or not the slot was filled, but it never goes below zero.
		physicallyConnectedList[n] = 0;
		if (physicallyConnectedListCNT > 0)
			physicallyConnectedListCNT--;
	}

	public void setCntPhysicallyconnectedList() {
		physicallyConnectedListCNT++;
	}

	public int getCntPhysicallyconnectedList() {
		return physicallyConnectedListCNT;
	}

	public void initCntPhysicallyconnectedList() {
		physicallyConnectedListCNT = 0;
	}

	/**
	 * Scans all 256 slots for non-zero entries; an id of 0 stored in slot 0 reads as empty and is
	 * not counted.
	 */
	public int getConnectedListCnt() {
		int cnt = 0;
		for (int i = 0; i < connectedDeviceList.length; i++) {
			if (connectedDeviceList[i] != 0) {
				cnt++;
			}
		}
		return cnt;
	}

	public void setConnectedList(int id) {
		connectedDeviceList[id] = (byte) id;
	}

	public void setConnectedList(int id, int index) {
		connectedDeviceList[index] = (byte) id;
	}

	public byte[] getConnectedList() {
		// Returns the shared static array itself, so callers see later changes and can make their
		// own.
		return connectedDeviceList;
	}
/**
 * Bluetooth Connection
 * @param address 		blueTooth mac address
 * @param inputQueue 	bluetooth Async read thread queue register
 * @return				connection Error code 
 */
	public long connect(String address, LinkedBlockingQueue<byte[]> inputQueue) {
		// 1022 is returned when Bluetooth is missing or not enabled
		long result = 1022;

		// The adapter is looked up again on every call, so a Bluetooth switch-off between calls is
		// noticed.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			// Created only once and then reused, so the inputQueue of any later call is not
			// attached to the service.
			if (mBluetoothService == null) {
				mBluetoothService = new BluetoothService(mContext, mHandler, inputQueue);
				MPosControllerDevices.getServiceManager().setBluetoothService(mBluetoothService);

			}

			if (mBluetoothService != null) {
				// connectDevice gets secure=true only below API 11.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					connectDevice(address, true);
				else
					connectDevice(address, false);
			}
			// Becomes 0 once the adapter is present and enabled, whatever connectDevice does.
			result = 0;
		}

		return result;
	}

	public void connect(String address, int port, int timeout, LinkedBlockingQueue<byte[]> inputQueue) {

		// Any earlier network service is stopped first, so at most one socket service is held
		// here.
		if (mNetworkService != null) {
			mNetworkService.stop();
			mNetworkService = null;
		}
		mNetworkService = new NetworkService(mContext, mHandler, inputQueue);
		MPosControllerDevices.getServiceManager().setNetworkService(mNetworkService);
		// Saved so that getMacAddress can look up this host.
		mAddress = address;
		mNetworkService.connect(address, port, timeout);
	}

	public void connect(LinkedBlockingQueue<byte[]> inputQueue) {
		// USB host support needs API 12; on older versions the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (mUsbService == null) {
				mUsbService = new UsbService(mContext, mHandler, inputQueue);
				MPosControllerDevices.getServiceManager().setUSBService(mUsbService);
			}
			if (mUsbService != null) {
				try {
					mUsbService.connect();
				} catch (Exception e) {
					// A failure such as no matching device ("open failed") is only printed, so the
					// caller is not told.
					e.printStackTrace();
				}
			}
		}
	}

	public void disconnect(Handler handler) {

		int id = 0;
		for (int i = 0; i < connectedDeviceList.length; i++) {
			// Takes the first slot whose handler matches; if none matches, id stays 0 and slot 0's
			// interface type decides what is stopped.
			if (super.getHandler(i) == handler) {
				id = i;
				break;
			}
		}
		// interface types: 1 network, 4 Bluetooth, 16 USB
		byte type = getInterface(id);
		switch (type) {
		case 1:
			if (mNetworkService != null) {
				mNetworkService.stop();
				mNetworkService = null;
			}
			break;
		case 4:
			if (mBluetoothService != null) {
				mBluetoothService.stop();
				mBluetoothService = null;
			}
			break;
		case 16:
			if (mUsbService != null) {
				mUsbService.disconnect();
				mUsbService.stop();
				mUsbService = null;
			}
			break;
		}
		// Removes the handler from the slot so later handler lookups no longer find it.
		super.setHandler(null, id);
		// The link is closed: the next open searches the hub again.
		for (int i = 0; i < physicallyConnectedList.length; i++)
			delPhysicallyconnectedList(i);
		initCntPhysicallyconnectedList();
	}

	public void findBluetooth() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {

			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			return;
		}

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		HashSet<BluetoothDevice> hset = new HashSet<BluetoothDevice>();

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				String strAddr = device.getAddress();
				// Only bonded devices whose address begins with one of these five prefixes are
				// kept; connectDevice uses the same list.
				if (strAddr.startsWith("00:06") || strAddr.startsWith("00:19")
						|| strAddr.startsWith("74:F0") || strAddr.startsWith("00:10")
						|| strAddr.startsWith("00:15")) {
					hset.add(device);
				}
			}
		}

		if (hset.size() > 0) {
			String[] items = new String[hset.size()];
			int i = 0;
			for (BluetoothDevice device : hset) {
				items[i++] = device.getName() + " " + device.getAddress();
			}

			return;
		}
	}

	private long connectDevice(String address, boolean secure) {
		// With no address, connect is called for every bonded device that matches the prefixes,
		// one after another.
		if (address == null) {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String strAddr = device.getAddress();
					if (strAddr.startsWith("00:06") || strAddr.startsWith("00:19")
							|| strAddr.startsWith("74:F0") || strAddr.startsWith("00:10")
							|| strAddr.startsWith("00:15")) {
						mBluetoothService.connect(device, secure);
					}
				}
			}
		} else {
			// getRemoteDevice accepts only upper-case hex, so a lower-case address is converted
			// first.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
			mBluetoothService.connect(device, secure);
		}
		return 0;
	}

	public void findNetworkPrinters(int timeout) {

		if (mBroadcastThread != null) {
			// The previous broadcast thread is flagged through mStop and dropped before a new
			// search starts.
			mBroadcastThread.mStop = true;
			mBroadcastThread = null;
		}

		mBroadcastThread = new BroadcastThread(mContext, mHandler, timeout);
		mBroadcastThread.start();
	}

	/**
	 * Searches the kernel ARP table for the host given to the network connect and returns that
	 * line's fourth space-separated column. It returns null if no network connect was made, the
	 * file can't be opened or no line contains the host.
	 */
	public String getMacAddress() {

		String macAddress = null;

		if (mAddress == null)
			return macAddress;

		FileReader fileReader;
		try {
			fileReader = new FileReader("/proc/net/arp");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				if (line.indexOf(mAddress) >= 0) {
					String[] splitted = line.split("[ ]+");
					macAddress = splitted[3];
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferedReader.close();
				fileReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return macAddress;
	}

	public void write(byte[] data, boolean raw) {
		if (data != null) {
			int id = 0;
			for (int i = 0; i < connectedDeviceList.length; i++) {
				if (mHandler == super.getHandler(i)) {
					id = i;
					break;
				}
			}
			// With raw true the data is sent as is; otherwise it is wrapped as an MPos command
			// for the slot's device.
			if (!raw) {
				// getDeviceID maps the slot to its device, and the command mode is read from the
				// base class at send time.
				data = super.makeMPosCommand(getDeviceID(id), data, getSelectCommandMode());
			}
			byte type = getInterface(id);
			switch (type) {
			case 1:
				if (mNetworkService != null) {
					mNetworkService.write(data);
				}
				break;
			case 4:
				if (mBluetoothService != null) {
					mBluetoothService.write(data);
				}
				break;
			case 16:
				if (mUsbService != null) {
					mUsbService.write(data);
				}
				break;
			}
		}
	}

	public void write(byte[] data, Handler handler) {
		if (data != null) {
			int id = 0;
			for (int i = 0; i < connectedDeviceList.length; i++) {
				if (handler == super.getHandler(i)) {
					id = i;
					break;
				}
			}
			data = super.makeMPosCommand(getDeviceID(id), data, getSelectCommandMode());
			byte type = getInterface(id);
			switch (type) {
			case 1:
				if (mNetworkService != null) {
					mNetworkService.write(data);
				}
				break;
			// Interface type 2 is also sent over the network service, but only in this overload.
			case 2:
				if (mNetworkService != null) {
					mNetworkService.write(data);
				}
				break;
			case 4:
				if (mBluetoothService != null) {
					mBluetoothService.write(data);
				}
				break;
			case 16:
				if (mUsbService != null) {
					mUsbService.write(data);
				}
				break;
			}
		}
	}

	/**
	 * Uses the id as the slot directly and fetches the services from the service manager, not this
	 * instance's fields. Any instance can therefore send over a link opened by another.
	 */
	public void write(int id, byte[] data) {
		if (data != null) {
			data = super.makeMPosCommand(id, data, getSelectCommandMode());
			byte type = getInterface(id);
			switch (type) {
			case 1:
				if (MPosControllerDevices.getServiceManager().getNetworkService() != null) {
					MPosControllerDevices.getServiceManager().getNetworkService().write(data);
				}
				break;
			case 4:
				if (MPosControllerDevices.getServiceManager().getBluetoothService() != null) {
					MPosControllerDevices.getServiceManager().getBluetoothService().write(data);
				}
				break;
			case 16:
				if (MPosControllerDevices.getServiceManager().getUSBService() != null) {
					MPosControllerDevices.getServiceManager().getUSBService().write(data);
				}
				break;
			}
		}
	}

	public void read(byte[] buffer) {

		// The base class gets the physically-connected table along with the received bytes.
		getRealData(buffer, physicallyConnectedList);
	}
}
