/*
 * Writes each queued print job's output to the connection on its own thread, pausing while
 * EventRunnable reports the printer busy. Jobs are taken and written one at a time in queue order
 * until the thread is interrupted.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

public class PrintRunnable implements Runnable {

    private static final String TAG = PrintRunnable.class.getSimpleName();

    private final MPosControllerDevices mPosControllerDevices;
    private final BlockingQueue<PrintJob> printQueue;
    private final BlockingQueue<MPosEvent> eventQueue;
    private final BlockingQueue<Integer> outputIDQueue;
    private final ConnectivityManager connectivityManager;

    public PrintRunnable(final MPosControllerDevices mPosControllerDevices, final BlockingQueue<PrintJob> printQueue,
                         final BlockingQueue<MPosEvent> eventQueue, final BlockingQueue<Integer> outputIDQueue, final ConnectivityManager connectivityManager) {
        this.mPosControllerDevices = mPosControllerDevices;
        this.printQueue = printQueue;
        this.eventQueue = eventQueue;
        this.outputIDQueue = outputIDQueue;
        this.connectivityManager = connectivityManager;
    }

    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // The wait spins without sleeping, and the check runs before take, so once the
                // thread is blocked in take the next job is written even if the printer turns busy
                // meanwhile.
                if (EventRunnable.isBusy()) {
                    continue;
                }

                // Queue
                PrintJob printdata = printQueue.take();

                // Data
                byte[] bytes = printdata.getOutput();

                // A job with null or empty output is consumed and dropped without any write.
                if (bytes != null && bytes.length > 0) {
                    connectivityManager.write(bytes, false);
                }

            }
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
