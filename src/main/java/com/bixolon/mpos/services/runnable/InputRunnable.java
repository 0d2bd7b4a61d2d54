/*
 * Moves print jobs one by one from an input queue to the print queue, blocking on each take and
 * put, until the thread is interrupted.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

public class InputRunnable implements Runnable {

    private final BlockingQueue<PrintJob> inputQueue;
    private final BlockingQueue<PrintJob> printQueue;

    public InputRunnable(final BlockingQueue<PrintJob> inputQueue, final BlockingQueue<PrintJob> printQueue) {
        this.inputQueue = inputQueue;
        this.printQueue = printQueue;
    }

    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                PrintJob job = inputQueue.take();
                // If the print queue is bounded and full, put waits here while holding the job it
                // already took.
                printQueue.put(job);
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }
}
