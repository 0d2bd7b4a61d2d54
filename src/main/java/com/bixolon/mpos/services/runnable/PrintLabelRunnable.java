/*
 * Writes queued label print jobs to the connection on its own thread. It holds off while the label
 * printer's transaction control is 1 or while EventRunnable reports the printer busy. After each
 * non-empty job it may count the controller down, and in async mode it also sends a manufacturer
 * ID request and queues the job's output ID.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.utility.CommandPrinter;

import java.util.concurrent.BlockingQueue;

public class PrintLabelRunnable implements Runnable {

    private static final String TAG = PrintLabelRunnable.class.getSimpleName();

    private final MPosControllerLabelPrinter mPosControllerLabelPrinter;
    private final BlockingQueue<PrintJob> printQueue;
    private final BlockingQueue<MPosEvent> eventQueue;
    private final BlockingQueue<Integer> outputIDQueue;
    private final ConnectivityManager connectivityManager;

    public PrintLabelRunnable(final MPosControllerLabelPrinter mPosControllerLabelPrinter, final BlockingQueue<PrintJob> printQueue,
                              final BlockingQueue<MPosEvent> eventQueue, final BlockingQueue<Integer> outputIDQueue, final ConnectivityManager connectivityManager) {
        this.mPosControllerLabelPrinter = mPosControllerLabelPrinter;
        this.printQueue = printQueue;
        this.eventQueue = eventQueue;
        this.outputIDQueue = outputIDQueue;
        this.connectivityManager = connectivityManager;
    }

    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {

                // The wait spins without sleeping. The check runs before take, so a job that
                // arrives while the thread is already blocked in take is written without a fresh
                // check.
                if (mPosControllerLabelPrinter.getTransactionControl() == 1 || EventRunnable.isBusy()) {
                    continue;
                }

                PrintJob labeldata = printQueue.take();

                byte[] bytes = labeldata.getOutput();
                // A job with null or empty output is taken off the queue and skipped, with no
                // countdown and no queued ID.
                if (bytes != null && bytes.length > 0) {
                    connectivityManager.write(bytes, false);

                    if (labeldata.isCountDown() == true) {
                        mPosControllerLabelPrinter.countDown();
                    }

                    int outputID = labeldata.getOutputID();
                    // Only positive output IDs are queued, and only in async mode; the ID request
                    // is written right after the job's data.
                    if (mPosControllerLabelPrinter.isAsyncMode() && outputID > 0) {
                        connectivityManager.write(CommandPrinter.PRINTER_ID_MANUFACTURER, false);
                        outputIDQueue.put(outputID);
                    }
                }
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
