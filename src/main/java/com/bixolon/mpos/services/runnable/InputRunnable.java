package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

public class InputRunnable implements Runnable {

    private final BlockingQueue<PrintJob> inputqQueue;
    private final BlockingQueue<PrintJob> printQueue;

    public InputRunnable(final BlockingQueue<PrintJob> inputqQueue, final BlockingQueue<PrintJob> printQueue) {
        this.inputqQueue = inputqQueue;
        this.printQueue = printQueue;
    }

    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                PrintJob job = inputqQueue.take();
                printQueue.put(job);
            }
        } catch (InterruptedException e) {
            //ignore
        }
    }
}
