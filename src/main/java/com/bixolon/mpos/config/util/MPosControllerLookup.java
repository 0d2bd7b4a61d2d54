/*
 * Gives callers one place to find printers and to manage Bluetooth pairing. Network lookups go to
 * MPosNetwork and share its static timeout and cached address set, while Bluetooth calls go to
 * MPosBluetooth. The refresh methods start a new blocking network search or re-read the paired
 * list. The Wi-Fi and Ethernet get methods only return the set cached by the last search.
 * initWithTimeout should run before a refresh because it sets the search timeout that
 * getNetworkPrinters reads; without it, 3000 ms is used. Plug-and-play on and off are sent as
 * commands through the device service manager.
 */
package com.bixolon.mpos.config.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.utility.Command;

import java.util.HashSet;
import java.util.Set;

public class MPosControllerLookup extends Thread {
	
	/**************************************************************************************
	 * Field Members
	 **************************************************************************************/
	private static String TAG = MPosControllerLookup.class.getName();
	/**
	 * Static, so every caller of requestPairing and unpairDevice shares it. Each of those calls
	 * overwrites it before returning it.
	 */
	public static long nRet = 0;
	public boolean mPNP = false;

	/**************************************************************************************
	 * Method: initWithTimeout API
	 * @param ipSearch
	 * @param imilliSeconds
	 * @return long
	 **************************************************************************************/
	public static long initWithTimeout(float ipSearch, float imilliSeconds) {
		// Negative values are refused with 1004 and leave the timeout as it was. Zero is accepted
		// and makes the later search fall back to 3000 ms.
		if ((ipSearch < 0) || (imilliSeconds < 0))
			return 1004;

		// Each argument is truncated to an int before multiplying, so (2, 1.5) gives 2 * 1 * 1000
		// = 2000 ms and (0.5, 100) gives 0.
		MPosNetwork.setWifiSearchOption(ipSearch, imilliSeconds);

		return 0;
	}

	/**************************************************************************************
	 * Method: refreshWifiDevicesList
	 * @return Set<CharSequence>
	 **************************************************************************************/
	public static Set<CharSequence> refreshWifiDevicesList() {
		// Sends a new broadcast search on both Wi-Fi and Ethernet and blocks until it ends. It
		// returns null when a local search port can't be bound.
		return MPosNetwork
				.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_ALWAYS);
	}

	/**************************************************************************************
	 * Method: refreshEthernetDevicesList
	 * @return Set<CharSequence>
	 **************************************************************************************/
	public static Set<CharSequence> refreshEthernetDevicesList() {
		// Uses the same option as the Wi-Fi refresh, so it runs the same combined Wi-Fi and
		// Ethernet search and yields the same set.
		return MPosNetwork
				.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_ALWAYS);
	}

	/**************************************************************************************
	 * Method: refreshBluetoothDevicesList
	 * @return Set<BluetoothDevice>
	 * @throws IllegalStateException 
	 **************************************************************************************/
	public static Set<BluetoothDevice> refreshBluetoothDevicesList() throws IllegalStateException {
		Set<BluetoothDevice> mBluetoothDevices = new HashSet<BluetoothDevice>();

		try {
			mBluetoothDevices = MPosBluetooth.getPairedDevices();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "Method.invoke(): " + e);
			// After logging, the failure is passed on as a new IllegalStateException with the same
			// message. getBluetoothDevicesList handles the same failure by swallowing it instead.
			throw new IllegalStateException(e.getMessage());
		}
		
		return mBluetoothDevices;
	}

	/**************************************************************************************
	 * Method: getWifiDevicesList
	 * @return Set<CharSequence>
	 **************************************************************************************/
	public static Set<CharSequence> getWifiDevicesList() {
		// Retrieves all searched printers
		// Returns the set cached by the last search or ping check without sending anything. It is
		// empty if no search has run yet.
		return MPosNetwork
				.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_SETTINGS_NEVER);
	}

	/**************************************************************************************
	 * Method: getEthernetDevicesList
	 * @return Set<CharSequence>
	 **************************************************************************************/
	public static Set<CharSequence> getEthernetDevicesList() {
		// Retrieves all searched printers
		return MPosNetwork
				.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_SETTINGS_NEVER);
	}

	/**************************************************************************************
	 * Method: getBluetoothDevicesList
	 * @return Set<BluetoothDevice>
	 **************************************************************************************/
	public static Set<BluetoothDevice> getBluetoothDevicesList() {
		// Retrieves all paired devices
		Set<BluetoothDevice> mBluetoothDevices = new HashSet<BluetoothDevice>();
		
		try {
			mBluetoothDevices = MPosBluetooth.getPairedDevices();
		} catch (IllegalStateException e) {
			// Here the failure is only logged, and the empty set created above is returned.
			e.printStackTrace();
			Log.e(TAG, "Method.invoke(): " + e);
		}

		return mBluetoothDevices;
	}

	/**************************************************************************************
	 * Method: requestPairing
	 * @param Context mContext
	 * @return long
	 **************************************************************************************/
	public static long requestPairing(Context mContext, String mDeviceAddress, String mDevicePin, int iPairType) {
		nRet = 0;

		// An address that is already paired gets 1020, and no pairing request is sent.
		if (MPosBluetooth.isPaired(mDeviceAddress)) {
			nRet = 1020;
		} else {
			// The result of this call is not stored in nRet, so a request that was started returns
			// 0.
			MPosBluetooth.requestPairing(mContext, mDeviceAddress,
					mDevicePin, iPairType);
		}

		return nRet;
	}

	/**************************************************************************************
	 * Method: unpairDevice
	 * Desc: Disconnects and Unpairs a Bluetooth device
	 * @param Context, Device address that needs to be disconnected / unpaired
	 * @return long
	 **************************************************************************************/
	public static long unpairDevice(Context mContext, String mDeviceAddress) {
		nRet = 0;
		// Whatever MPosBluetooth.unpairDevice returns is passed back unchanged.
		nRet = MPosBluetooth.unpairDevice(mContext, mDeviceAddress);

		return nRet;
	}

	/**************************************************************************************
	 * Method: pnpDisable
	 * @return long
	 **************************************************************************************/
	public long pnpDisable() {
		// mPNP only records the last requested state in this instance. It is set before the write
		// and is not reverted if the write fails.
		mPNP = false;
		MPosControllerDevices
				.getServiceManager()
				.getConnectivityManager()
				.write(255,
						Command.PNP_DISABLE);
		// Always 0, whatever the write did.
		return 0;
	}

	/**************************************************************************************
	 * Method: pnpEnable
	 * @return long
	 **************************************************************************************/
	public long pnpEnable() {
		mPNP = true;
		MPosControllerDevices
				.getServiceManager()
				.getConnectivityManager()
				.write(255,
						Command.PNP_ENABLE);
		return 0;
	}
	
}
