/*
 * Gathers byte chunks from a read queue into one 1024-byte buffer on its own thread and passes the
 * buffer to dispatch after each chunk is added. Empty chunks are skipped, and the loop ends when
 * the thread is interrupted.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerPrinter;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class ReaderRunnable implements Runnable {

    private static final String TAG = ReaderRunnable.class.getSimpleName();

    private static final int BUFFER_CAPACITY = 1024;

    private final MPosControllerPrinter posPrinterService;

    private final BlockingQueue<byte[]> readQueue;

    public ReaderRunnable(final MPosControllerPrinter posPrinterService, final BlockingQueue<byte[]> readQueue) {
        this.posPrinterService = posPrinterService;
        this.readQueue = readQueue;
    }

    public void run() {
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_CAPACITY);

            while (!Thread.currentThread().isInterrupted()) {
                byte[] bytes = readQueue.take();
                if (bytes.length > 0) {
                    try {
                        // A chunk that does not fit in the remaining space is not stored, and the
                        // clear then resets the position to 0, discarding everything buffered so
                        // far.
                        byteBuffer.put(bytes);
                        dispatch(byteBuffer);
                    } catch (BufferOverflowException boe) {
                        ((Buffer) byteBuffer).clear();
                    }
                }
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private void dispatch(ByteBuffer byteBuffer) throws InterruptedException {
    }
}
