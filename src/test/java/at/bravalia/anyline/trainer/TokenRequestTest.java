package at.bravalia.anyline.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import auth.StandInTokenServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TokenRequestTest {

    private StandInTokenServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInTokenServer(0, "key-1");
        System.setProperty("trainer.auth.url", server.url());
    }

    @After
    public void stopServer() {
        server.close();
        System.clearProperty("trainer.auth.url");
    }

    @Test
    public void postsTheFormAndLogsTheTokenOnTheMainThread() throws Exception {
        TrainerContext context = new TrainerContext();
        context.setApiKey("key-1");
        TrainerUtils.getViewConfigJsonAsync(context);
        // The logged message is the response body, so it parses as JSON; the form check shows that
        // the context's API key went out as the refresh_token, next to the fixed grant type and
        // client id.
        assertTrue(new JSONObject(awaitLog()).has("access_token"));
        assertEquals(Map.of("grant_type", "refresh_token", "client_id", "YOUR_CLIENT_ID", "refresh_token", "key-1"),
                server.forms().get(0));
    }

    @Test
    public void refusedRequestLogsNullWithoutCrashing() throws Exception {
        TrainerUtils.getViewConfigJsonAsync(new TrainerContext());
        // A context with no API key set still completes: the logged text is the literal string
        // "null" and nothing throws.
        assertEquals("null", awaitLog());
    }

    @Test
    public void backgroundTaskReturnsTheBodyOnlyOn200() {
        HashMap<String, String> form = new HashMap<>(Map.of("grant_type", "refresh_token", "refresh_token", "key-1"));
        assertTrue(new BackgroundTask(server.url(), form).call().contains("\"access_token\""));
        form.put("refresh_token", "unknown");
        // An unknown token, a stopped server and an unparsable URL each make call return null
        // rather than throw.
        assertNull(new BackgroundTask(server.url(), form).call());
        server.close();
        assertNull(new BackgroundTask(server.url(), form).call());
        assertNull(new BackgroundTask("not a url", form).call());
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds of sleep), running the main looper's
     * pending messages each round so a result posted from a background thread gets logged; returns
     * the first message under the tag, or fails.
     */
    private static String awaitLog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BLABLABLA");
            if (!logs.isEmpty()) {
                return logs.get(0).msg;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result reached the main thread");
    }
}
