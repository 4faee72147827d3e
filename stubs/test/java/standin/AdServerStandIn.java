// Stand-in for the maker's ad server (AdServer.API_URL): a small HTTP server on this machine that
// answers tafad's settings, approvals and promos calls from its configuration and what it is sent.
package standin;

import com.privenex.tafad.server.AdServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one HTTP server per JVM, made by the first start call on a free loopback port, and points
 * AdServer.API_URL at it; the instance is shared, so its configuration and counts persist until
 * reset. handle counts every call per resource under the instance lock. It then answers 500 for
 * the resource set as failing, settings on GET, approvals or promos on POST, and 404 otherwise, or
 * 400 when reading or parsing the request throws. Keys posted to promos get approval 0 unless
 * already known, so a later approvals call reports them.
 */
public class AdServerStandIn {
    private static AdServerStandIn sInstance;

    private final Map<String, Integer> mProviders = new LinkedHashMap<>();
    private final Map<String, Integer> mApprovals = new HashMap<>();
    private final Map<String, Integer> mCalls = new HashMap<>();
    private final List<JSONObject> mRegistered = new ArrayList<>();
    private int mAdsCacheDays = 1;
    private int mSettingsCacheDays = 1;
    private String mFailing;

    /**
     * Starts the server once (on a free port) and points AdServer.API_URL at it.
     */
    public static synchronized AdServerStandIn start() throws Exception {
        if (sInstance == null) {
            sInstance = new AdServerStandIn();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/v1/", sInstance::handle);
            server.start();
            AdServer.API_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
        }
        return sInstance;
    }

    /**
     * Forgets the configuration and the recorded calls.
     */
    public synchronized void reset() {
        mProviders.clear();
        mApprovals.clear();
        mCalls.clear();
        mRegistered.clear();
        mAdsCacheDays = 1;
        mSettingsCacheDays = 1;
        mFailing = null;
    }

    /**
     * Enables a provider with its priority.
     */
    public synchronized void setProvider(String key, int priority) {
        mProviders.put(key, priority);
    }

    /**
     * The server knows the ad key with this approval (1 approved, 0 not).
     */
    public synchronized void setApproval(String adKey, int approval) {
        mApprovals.put(adKey, approval);
    }

    /**
     * Answers 500 to the calls of this resource ("settings", "approvals" or "promos").
     */
    public synchronized void setFailing(String resource) {
        mFailing = resource;
    }

    public synchronized int getCalls(String resource) {
        return mCalls.containsKey(resource) ? mCalls.get(resource) : 0;
    }

    /**
     * The ads sent to promos, in order.
     */
    public synchronized List<JSONObject> getRegisteredAds() {
        return new ArrayList<>(mRegistered);
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        String reply;
        try {
            String resource = ex.getRequestURI().getPath().substring("/api/v1/".length());
            String method = ex.getRequestMethod();
            synchronized (this) {
                mCalls.put(resource, getCalls(resource) + 1);
                if (resource.equals(mFailing)) {
                    code = 500;
                    reply = "{}";
                } else if (resource.equals("settings") && method.equals("GET")) {
                    reply = settings();
                } else if (resource.equals("approvals") && method.equals("POST")) {
                    reply = approvals(new JSONObject(read(ex.getRequestBody())).getJSONArray("ads"));
                } else if (resource.equals("promos") && method.equals("POST")) {
                    reply = promos(new JSONObject(read(ex.getRequestBody())).getJSONArray("ads"));
                } else {
                    code = 404;
                    reply = "{}";
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        try {
            byte[] bytes = reply.getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String settings() throws Exception {
        JSONArray providers = new JSONArray();
        for (Map.Entry<String, Integer> p : mProviders.entrySet()) {
            providers.put(new JSONObject().put("key", p.getKey()).put("priority", p.getValue()));
        }
        return new JSONObject().put("adsCacheTimeout", mAdsCacheDays)
                .put("settingsCacheTimeout", mSettingsCacheDays).put("providers", providers).toString();
    }

    /**
     * The approvals of the keys it knows; unknown keys are left out.
     */
    private String approvals(JSONArray ads) throws Exception {
        JSONArray reply = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            String key = ads.getJSONObject(i).getString("key");
            if (mApprovals.containsKey(key))
                reply.put(new JSONObject().put("key", key).put("approval", mApprovals.get(key)));
        }
        return reply.toString();
    }

    /**
     * Records the ads; a new key becomes known, not approved. Errors name ads without a key.
     */
    private String promos(JSONArray ads) throws Exception {
        JSONArray errors = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            String key = ad.optString("key");
            if (key.isEmpty()) {
                errors.put(new JSONObject().put("ad " + i, "missing key"));
                continue;
            }
            mRegistered.add(ad);
            if (!mApprovals.containsKey(key)) mApprovals.put(key, 0);
        }
        return errors.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
