/*
 * Runs a Callable on this instance's single worker thread, so tasks queue in submission order, and
 * passes the result to the callback on the Android main thread.
 */
package at.bravalia.anyline.trainer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <R> void executeAsync(Callable<R> callable, TrainerUtils.Callback<R> callback) {
        executor.execute(() -> runAndDeliver(callable, callback));
    }

    @SuppressWarnings({"unchecked"})
    private void runAndDeliver(Callable callable, TrainerUtils.Callback callback) {
        Object result = null;
        try {
            // A thrown exception is printed and the callback still runs, with null.
            result = callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Object finalResult = result;
        // Posting to the main-looper Handler makes onComplete run on the UI thread.
        mainHandler.post(() -> deliverResult(callback, finalResult));
    }

    @SuppressWarnings({"unchecked"})
    private static void deliverResult(TrainerUtils.Callback callback, Object result) {
        callback.onComplete(result);
    }
}
