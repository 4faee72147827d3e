/*
 * Sends GET or POST requests with a JSON body, an API key header and fixed timeouts, one at a time
 * on a single background thread shared by every client instance. Callers get the outcome through
 * RequestCallback on that worker thread, so callbacks must not touch views directly and long work
 * in them delays every queued request. The worker is created lazily and recreated if its thread
 * has died.
 */
package com.privenex.tafad.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.helpers.LogHelper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs JSON requests on its own worker thread and calls back there: (true, body) on a 2xx reply,
 * otherwise (false, null).
 */
public class HttpClient {
    public static String TAG = HttpClient.class.getSimpleName();

    /**
     * Applied to both connecting and reading, in milliseconds, so a stalled request can hold the
     * shared worker for about 15 seconds per phase.
     */
    private static final int TIMEOUT = 15000;

    private static HandlerThread sWorkerThread;
    private static Handler sWorkerHandler;

    public interface RequestCallback<T> {
        void onResult(boolean result, T data);
    }

    protected Context mContext;
    private String mApiKey;

    public HttpClient(Context context, String apiKey) {
        mContext = context;
        mApiKey = apiKey;
    }

    public void runGetRequest(String url, RequestCallback<String> cb) {
        runRequest("GET", url, null, cb);
    }

    public void runPostRequest(String url, JSONObject body, RequestCallback<String> cb) {
        runRequest("POST", url, body, cb);
    }

    private void runRequest(final String method, final String url, final JSONObject body, final RequestCallback<String> cb) {
        worker().post(new Runnable() {
            @Override
            public void run() {
                String data = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    // Every request carries the key this client was built with, so clients with
                    // different keys can share the same worker.
                    conn.setRequestProperty("X-Api-Key", mApiKey);
                    conn.setRequestProperty("Accept", "application/json");
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        // The body must be written before getResponseCode, which completes the
                        // request and reads the status.
                        OutputStream out = conn.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    LogHelper.log(TAG, method + " " + url + " " + code);
                    // Non-2xx replies leave data null, so the body of an error response is never
                    // read and the callback only sees failure.
                    if (code >= 200 && code < 300)
                        data = read(conn.getInputStream());
                } catch (Exception e) {
                    LogHelper.logx(e);
                } finally {
                    // Disconnecting in finally releases the connection even when reading or
                    // writing throws.
                    if (conn != null) conn.disconnect();
                }
                cb.onResult(data != null, data);
            }
        });
    }

    /**
     * Collects every byte before decoding as UTF-8 in one go, so a multi-byte character split
     * across buffer reads stays intact.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * One worker shared by all clients, started again if it has ended.
     */
    private static synchronized Handler worker() {
        if (sWorkerThread == null || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread(TAG);
            sWorkerThread.start();
            sWorkerHandler = new Handler(sWorkerThread.getLooper());
        }
        return sWorkerHandler;
    }
}
