/*
 * Sends one form-encoded POST to a fixed URL and returns the response body as a String, as a
 * Callable run on a worker thread such as TaskRunner's. call opens the connection, writes the
 * output of encodeParams, and returns the body on status 200, or null on any other status or
 * exception. cancel can close that same connection from another thread.
 */
package at.bravalia.anyline.trainer;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class BackgroundTask implements Callable<String> {

    private final String url;
    private final HashMap<String, String> params;
    private final String logTag = "BackgroundTask";
    /**
     * Assigned inside call, so cancel does nothing until call has opened the connection.
     */
    private HttpURLConnection urlConnection;

    public BackgroundTask(String apiUrl, HashMap<String, String> params) {
        this.url = apiUrl;
        this.params = params;
    }

    public void cancel(){
        if(urlConnection != null){
            urlConnection.disconnect();
        }
    }

    @Override
     public String call(){
        String result = null;
        try {
            // use with caution, blocks thread
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            urlConnection.connect();
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(encodeParams());
            out.flush();

            int responseStatus = urlConnection.getResponseCode();
            InputStream in = null;

            // Only 200 yields a body; every other status, 201 included, falls through to the final
            // return null.
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                Log.d(logTag, urlConnection.getResponseMessage());
                // The \\A delimiter matches only at the start of input, so the whole body comes
                // back as one token; an empty body leaves result null.
                Scanner s = new Scanner(in).useDelimiter("\\A");
                if (s.hasNext()) {
                    result = s.next();
                }
                return result;
            } else {
                InputStream responseStream = urlConnection.getErrorStream();
                Log.d(logTag, "ResponseCode : " + responseStatus);
                Log.d(logTag, "ResponseStream : " + responseStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            // Runs on every exit path, including the early returns above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    private String encodeParams() throws UnsupportedEncodingException {
        boolean firstPair = true;

        StringBuilder sb = new StringBuilder();
        // Pairs follow HashMap iteration order; an empty map gives an empty string.
        for (Map.Entry<String, String> curParam : params.entrySet()) {
            if (firstPair) {
                firstPair = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(curParam.getKey(), "UTF-8"));
            sb.append("=");
            // Each key and value is UTF-8 URL-encoded, so {q: "a b&c"} becomes q=a+b%26c.
            sb.append(URLEncoder.encode(curParam.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
