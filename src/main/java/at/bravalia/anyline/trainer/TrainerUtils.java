/*
 * Exchanges a context's API key for a token at the auth endpoint by sending the key as the refresh
 * token of an OAuth refresh_token grant, off the main thread through TaskRunner and
 * BackgroundTask.
 */
package at.bravalia.anyline.trainer;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TrainerUtils {
    public final static String k_auth_url = "https://auth.vendor.example/auth/realms/kona/protocol/openid-connect/token";
    public final String k_auth_header = "Authorization-Anyline";

    /**
     * Returns at once; the response, or null on failure, is later logged and stored on the main
     * thread in a reference local to this call.
     */
    public static void getViewConfigJsonAsync(TrainerContext context){

        AtomicReference<String> viewConfigJson = new AtomicReference<String>();

        String apiKey = context.getApiKey();
        final HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("refresh_token", apiKey);

        //async with callback
        // The system property trainer.auth.url, if set, replaces k_auth_url (e.g. a stand-in on 127.0.0.1).
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new BackgroundTask(System.getProperty("trainer.auth.url", k_auth_url), params), response -> storeResult(viewConfigJson, response));
    }

    private static void storeResult(AtomicReference<String> viewConfigJson, String response) {
        viewConfigJson.set(response);
        Log.d("BLABLABLA", String.valueOf(response));
    }

    /**
     * TaskRunner calls onComplete on the main thread with the task's result, or null if the task
     * threw.
     */
    public interface Callback<R> {
        void onComplete(R result);
    }
}
