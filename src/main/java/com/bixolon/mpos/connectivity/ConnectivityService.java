package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;

import com.bixolon.mpos.utility.MPosProcess;

/**
 * Base of the Bluetooth, network and USB services: holds the connect and connected threads and
 * reports the lost or closed link (state 1000) to the handler as message 1 with the state in arg1;
 * each controller posts its own 1002 once it has picked its device.
 */
public abstract class ConnectivityService {

	protected final Context mContext;
	protected final Handler mHandler;

	ConnectThread mConnectThread;
	ConnectedThread mConnectedThread;

	ConnectivityService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	synchronized void setState(int state) {
		if (mHandler != null && state == MPosProcess.STATE_NONE) {
			mHandler.obtainMessage(MPosProcess.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			r = mConnectedThread;
		}
		if (r != null) {
			r.write(out);
		}
	}

	synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(MPosProcess.STATE_NONE);
	}

	void connectionLost() {
		setState(MPosProcess.STATE_NONE);
	}

	abstract class ConnectThread extends Thread {
		abstract void cancel();
	}

	abstract class ConnectedThread extends Thread {
		abstract void write(byte[] buffer);

		abstract void cancel();
	}
}
