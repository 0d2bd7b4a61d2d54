/*
 * Opens a TCP socket on a background thread, then hands it to a second thread that reads incoming
 * bytes, plus a write method that sends outgoing ones. connect cancels whatever threads exist
 * before starting a new ConnectThread. On success that thread clears itself and calls connected,
 * which starts ConnectedThread and sets the state to connected. Every received chunk goes to the
 * service manager's ConnectivityManager.read, and a failed connect, a read error or end of stream
 * sets the state to none.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.utility.MPosProcess;
import com.bixolon.mpos.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sets up and manages a TCP socket connection to a device. It has a
 * thread for connecting with a device and a thread for performing
 * data transmissions when connected.
 */
public class NetworkService extends ConnectivityService {

	private static final String TAG = NetworkService.class.getSimpleName();
	/**
	 * The constructor replaces this default with the caller's queue.
	 */
	protected BlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<byte[]>();

	NetworkService(Context context, Handler handler, BlockingQueue<byte[]> readQueue) {
		super(context, handler);
		this.readQueue = readQueue;
	}

	public synchronized void connect(String host, int port, int timeout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Relaxes the calling thread's StrictMode policy on API 24 and later, so network or
			// disk work on that thread is not flagged.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		// Cancelling both threads first closes any old socket, so only one connect or connected
		// pair is live.
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// the socket connect waits at most timeout ms (0: no time limit)
		mConnectThread = new ConnectThread(host, port, timeout);
		mConnectThread.setName("NetworkService.ConnectThread");
		mConnectThread.start();

	}

	/**
	 * Runs on ConnectThread after its socket has connected; the synchronized lock orders it
	 * against connect.
	 */
	synchronized void connected(Socket socket) {

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.setName("NetworkService.ConnectedThread");
		mConnectedThread.start();

		setState(MPosProcess.STATE_CONNECTED);
	}

	private class ConnectThread extends ConnectivityService.ConnectThread {

		private final Socket mmSocket;
		private final String mmHost;
		private final int mmPort;
		/**
		 * Milliseconds, passed straight to Socket.connect.
		 */
		private int mmTimeout;

		ConnectThread(String host, int port, int timeout) {

			mmHost = host;
			mmPort = port;
			mmTimeout = timeout;
			mmSocket = new Socket();
		}

		public void run() {

			setName("ConnectThread" + mmHost);
			try {
				InetSocketAddress mSocketAddress = new InetSocketAddress(mmHost, mmPort);
				mmSocket.connect(mSocketAddress, mmTimeout);
			} catch (IOException e) {
				try {
					e.printStackTrace();
					mmSocket.close();
				} catch (IOException e2) {
					Log.e(TAG, "unable to close() " + mmSocket.getInetAddress() + " socket during connection failure",
							e2);
				}
				// The thread ends without calling connected, so no reader is started.
				NetworkService.this.setState(MPosProcess.STATE_NONE);
				return;
			}

			// Must be cleared before connected(): connected cancels any mConnectThread, which
			// would close the very socket it is about to use.
			synchronized (NetworkService.this) {
				mConnectThread = null;
			}
			NetworkService.this.connected(mmSocket);
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect " + mmSocket.getInetAddress() + "socket failed", e);
			}
		}
	}

	private class ConnectedThread extends ConnectivityService.ConnectedThread {

		final Socket mmSocket;
		final InputStream mmInStream;
		final OutputStream mmOutStream;
		/**
		 * Writes longer than this are sent in chunks of this many bytes.
		 */
		private static final int MAX_PACKET_SIZE = 4096;
		/**
		 * Pause in milliseconds after each chunk of a split write.
		 */
		private int time = 25;

		ConnectedThread(Socket socket) {

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				// On failure both streams stay null.
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {

			// Reads up to 1024 bytes at a time, and each chunk is copied to its exact length
			// before it is passed on.
			byte[] buffer = new byte[1024];
			int bytes;

			while (true) {
				try {
					// A negative read means end of stream: the device closed the link, which is
					// reported as lost (1000) like a read error.
					if ((bytes = mmInStream.read(buffer)) >= 0) {
						MPosControllerDevices.getServiceManager().mConnectivityManager
								.read(Utility.copyOfRange(buffer, 0, bytes));
						Arrays.fill(buffer, (byte) -1);
						Arrays.fill(buffer, (byte) 0);
						System.gc();
						Runtime.getRuntime().gc();
					} else {
						NetworkService.this.setState(MPosProcess.STATE_NONE);
						break;
					}
				} catch (IOException e) {
					NetworkService.this.setState(MPosProcess.STATE_NONE);
					break;
				}
			}
		}

		void write(byte[] buffer) {

			try {
				// For example, 10000 bytes go out as 4096, 4096 and 1808, with a 25 ms pause after
				// each, including the last.
				if (buffer.length > MAX_PACKET_SIZE) {
					int start = 0;
					while (start < buffer.length) {
						int length = MAX_PACKET_SIZE;
						if ((start + length) > buffer.length) {
							length = buffer.length - start;
						}
						mmOutStream.write(buffer, start, length);
						start += length;
						try {
							Thread.sleep(time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					mmOutStream.write(buffer);
				}
			} catch (IOException e) {
				// Write errors are only logged; the caller gets no result.
				Log.e(TAG, "Exception during write", e);
			}
		}

		/**
		 * Closing the socket also makes a read blocked in run throw, which ends that loop; the
		 * state is set to none.
		 */
		void cancel() {

			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}

			NetworkService.this.setState(MPosProcess.STATE_NONE);
		}
	}
}
