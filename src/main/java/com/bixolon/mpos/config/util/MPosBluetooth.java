package com.bixolon.mpos.config.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.Set;

/**
 * Paired Bluetooth devices of this phone, pairing and unpairing.
 */
public class MPosBluetooth {

	private static final String TAG = MPosBluetooth.class.getSimpleName();

	/**
	 * @throws IllegalStateException when the phone has no Bluetooth adapter or it is off.
	 */
	public static Set<BluetoothDevice> getPairedDevices() throws IllegalStateException {
		return getAdapter().getBondedDevices();
	}

	public static boolean isPaired(String address) {
		for (BluetoothDevice device : getPairedDevices()) {
			if (device.getAddress().equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts bonding with the device, with the PIN when one is given; the outcome arrives later
	 * through the system's bond-state broadcasts.
	 */
	public static boolean requestPairing(Context context, String address, String pin, int pairType) {
		BluetoothDevice device = getAdapter().getRemoteDevice(address);
		if (pin != null && pin.length() > 0) {
			device.setPin(pin.getBytes());
		}
		return device.createBond();
	}

	/**
	 * @return 0 when the bond was removed, 1000 otherwise.
	 */
	public static long unpairDevice(Context context, String address) {
		try {
			BluetoothDevice device = getAdapter().getRemoteDevice(address);
			Object removed = device.getClass().getMethod("removeBond").invoke(device);
			return Boolean.TRUE.equals(removed) ? 0 : 1000;
		} catch (Exception e) {
			Log.e(TAG, "Method.invoke(): " + e);
			return 1000;
		}
	}

	private static BluetoothAdapter getAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			throw new IllegalStateException("Bluetooth is not available");
		}
		return adapter;
	}
}
