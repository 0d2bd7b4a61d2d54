package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.MPosProcess;
import com.bixolon.mpos.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices.
 */
public final class BluetoothService extends ConnectivityService {
    // Debugging
    private static final String TAG = "BluetoothService";
    // UUID used when creating the RFCOMM socket
    private static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");
    // Member fields
    private final BluetoothAdapter mAdapter;
    private ServiceManager mServiceManager;

    /**
     * Constructor. Prepares a new Bluetooth session.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the Application
     */
    BluetoothService(Context context, Handler handler, BlockingQueue<byte[]> sendQueue) {
        // The sendQueue argument is not stored here; only the context and handler go to the
        // parent.
        super(context, handler);
        // Null on a device without a Bluetooth adapter.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     * @param secure Socket Security type - Secure (true) , Insecure (false)
     * @return 1006 if a running connect or connected thread had to be cancelled, otherwise 0
     */
    synchronized long connect(BluetoothDevice device, boolean secure) {
        // Stays 0 only when no connect or connected thread had to be stopped first; the new
        // attempt starts either way.
        long error = 0;

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            // Closing its socket makes the blocking connect() in that thread throw, so it returns
            // without calling connected().
            mConnectThread.cancel();
            mConnectThread = null;
            error = 1006;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
            error = 1006;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // State 1001 covers the attempt in progress; connected() moves it to 1002 once the socket
        // is up.
        setState(MPosProcess.STATE_CONNECTING);

        return error;
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param device The BluetoothDevice that has been connected
     */
    synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, final String socketType) {
        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            // Normally already null, because run() clears it before calling here; otherwise this
            // would close the socket that just connected.
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            // Only one connected thread may own a socket at a time, so any older one is closed
            // before the new one starts.
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();

        setState(MPosProcess.STATE_CONNECTED);
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends ConnectivityService.ConnectThread {

        private final BluetoothDevice mmDevice;
        private final BluetoothSocket mmSocket;

        private String mSocketType;

        ConnectThread(BluetoothDevice dev, boolean secure) {
            mmDevice = dev;
            BluetoothSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";
            try {
                if (secure) {
                    // The secure path finds the channel through the service record for the UUID;
                    // the insecure path below uses fixed RFCOMM channel 1.
                    tmp = dev.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                } else {
                    // Insecure socket on channel 1, created through reflection
                    try {
                        Method m = mmDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                        // Any reflection failure is only logged and leaves tmp null.
                        tmp = (BluetoothSocket) m.invoke(mmDevice, 1);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Class.getMethod() " + e);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Class.getMethod() " + e);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Method.invoke(): " + e);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Method.invoke(): " + e);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Method.invoke(): " + e);
                    }

                }
            } catch (IOException e) {
                Log.e(TAG, "Socket Type: " + mSocketType + " create() failed", e);
            }

            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread" + mSocketType);
            // Always cancel discovery because it will slow down a connection
            mAdapter.cancelDiscovery();
            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if (mmSocket == null) {
                    // the socket could not be created: the attempt fails like a refused one
                    throw new IOException("Socket Type: " + mSocketType + " not created");
                }
                mmSocket.connect();
            } catch (IOException e) {
                // Close the socket
                try {
                    if (mmSocket != null) {
                        mmSocket.close();
                    }
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + mSocketType +
                            " socket during connection failure", e2);
                }
                // A failed attempt that is still the current one clears itself and reports 1000;
                // one cancelled by a newer connect() or stop() leaves that to them.
                synchronized (BluetoothService.this) {
                    if (mConnectThread == this) {
                        mConnectThread = null;
                        setState(MPosProcess.STATE_NONE);
                    }
                }
                return;
            }
            // Reset the ConnectionThread because we're done
            synchronized (BluetoothService.this) {
                // Cleared under the service lock before connected() runs, so connected() does not
                // cancel this thread and close the new socket.
                mConnectThread = null;
            }
            // Start the connected thread
            connected(mmSocket, mmDevice, mSocketType);
        }

        void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close() of connect " + mSocketType + "socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends ConnectivityService.ConnectedThread {
        private static final int MAX_PACKET_SIZE = 500; // 500 byte
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private int SLEEP_TIME = 50;

        ConnectedThread(BluetoothSocket socket, String socketType) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            // Both streams stay null if the socket would not hand them out.
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // Reused for every read; only the bytes actually read are passed on.
            byte[] buffer = new byte[1024];
            int bytes;
            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // A negative count means the stream ended; this exit does not call
                    // connectionLost(), only an IOException does.
                    if (bytes < 0) {
                        break;
                    }


                    // The copy holds exactly the bytes of this read, so clearing the buffer below
                    // cannot alter what was handed on.
                    MPosControllerDevices.getServiceManager().mConnectivityManager.read(Utility.copyOfRange(buffer, 0, bytes));
                    Arrays.fill(buffer, (byte) -1);
                    Arrays.fill(buffer, (byte) 0);
                    System.gc();
                    Runtime.getRuntime().gc();

                } catch (IOException e) {
                    connectionLost();
                    break;
                }

            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        void write(byte[] buffer) {
            try {
                // Sends in chunks of at most 500 bytes, flushing each and pausing 50 ms between
                // chunks but not after the last. For example, 1200 bytes go out as 500, 500 and
                // 200 with two pauses. An empty buffer writes nothing and stops after a single
                // flush.
                int rest = buffer.length;
                int current = 0;
                int writablePacketSize;
                int writedTotal = 0;
                while (true) {
                    // Set writable packet size
                    if ((rest - current) > MAX_PACKET_SIZE) {
                        writablePacketSize = MAX_PACKET_SIZE;
                    } else {
                        writablePacketSize = buffer.length - current;
                    }

                    // Write data
                    mmOutStream.write(buffer, current, writablePacketSize);
                    mmOutStream.flush();

                    // Set current size
                    current += writablePacketSize;
                    writedTotal += writablePacketSize;
                    // Stop once the whole buffer has been sent
                    if (writedTotal >= buffer.length) {
                        break;
                    }

                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        // An interrupt during the pause is only printed; the remaining chunks are
                        // still sent.
                        e.printStackTrace();
                    }

                }

            } catch (IOException e) {
                // A failed chunk ends the write; the rest is dropped and the caller is not told.
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            try {
                // Closing the socket makes the blocked read() in run() throw, which goes through
                // connectionLost().
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

}
