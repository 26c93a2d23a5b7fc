/*
 * Runs JSON requests against a GWSC server and hands each result back on the main thread. Defaults
 * come from the bundled gwsc.properties asset, and host, token and certificate policy live in
 * volatile fields set by configure and setToken. callWithApproval copies these three fields when
 * it is called, then runs the request on a single worker thread, so requests complete one at a
 * time in submission order. open returns an unconnected, authenticated connection for callers such
 * as GwscEvents that read the response themselves.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

// Minimal GWSC REST client over HttpURLConnection + org.json.
final class GwscClient {
    interface Callback { void done(JSONObject response, String error, int httpStatus); }
    // done(response, error, httpStatus, approvalRequired): approvalRequired is
    // taken from the server's error answer.
    interface ApprovalCallback { void done(JSONObject response, String error, int httpStatus, boolean approvalRequired); }

    // Built-in defaults from the bundled gwsc.properties asset (may be missing).
    final String defaultName;
    final String defaultHost;
    final String webUrl;
    final boolean defaultSelfSigned;

    /**
     * Every callback is posted through this handler, so callers may touch UI state in it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so two queued requests never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Volatile because these fields are written by the caller's thread and read by the worker and
     * the event-stream thread.
     */
    private volatile String host = "";
    private volatile String token = "";
    private volatile boolean selfSigned;

    GwscClient(Context context) {
        Properties p = new Properties();
        try (InputStream in = context.getAssets().open("gwsc.properties")) {
            p.load(in);
        } catch (IOException ignored) {
        }
        defaultName = p.getProperty("SERVER_NAME", "GWSC");
        defaultHost = p.getProperty("SERVER_HOST", "");
        webUrl = p.getProperty("WEB_URL", "");
        // A missing key reads as "0" and gives false; any other value, such as "1", gives true.
        defaultSelfSigned = !"0".equals(p.getProperty("SELF_SIGNED_CERT", "0"));
    }

    // Host + certificate policy + token from the launcher prefs. A blank saved
    // host falls back to the built-in default.
    static GwscClient fromLauncherPrefs(Context context) {
        GwscClient c = new GwscClient(context);
        SharedPreferences prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        String saved = prefs.getString("server", "").trim();
        // A saved host that matches the default while ignoring case is replaced by the default's
        // own spelling, and a saved value of only spaces trims to "" and also falls back.
        c.configure(saved.isEmpty() || saved.equalsIgnoreCase(c.defaultHost)
                ? c.defaultHost : saved, prefs.getBoolean("selfSigned", c.defaultSelfSigned));
        c.setToken(prefs.getString("token", ""));
        return c;
    }

    void configure(String host, boolean selfSigned) {
        this.host = host;
        this.selfSigned = selfSigned;
    }

    void setToken(String token) {
        // Null becomes "" so the isEmpty checks on the token never see null.
        this.token = token == null ? "" : token;
    }

    String host() {
        return host;
    }

    void call(String method, String path, JSONObject body, Callback callback) {
        // Adapter that drops the approvalRequired flag.
        callWithApproval(method, path, body, (r, e, s, a) -> callback.done(r, e, s));
    }

    // Like call(...), with the approvalRequired flag exposed — see ApprovalCallback.
    void callWithApproval(String method, String path, JSONObject body, ApprovalCallback callback) {
        // Copied before queuing, so a configure or setToken that runs before the worker starts
        // cannot pair one host with another token.
        String host = this.host;
        String token = this.token;
        boolean selfSigned = this.selfSigned;
        worker.execute(() -> {
            JSONObject result = null;
            String error = null;
            boolean approvalRequired = false;
            int status = 0;
            try {
                // Thrown as IOException so the generic catch reports it, using Tr.THE_SERVER in
                // place of the empty host.
                if (host.isEmpty()) throw new IOException(Tr.t(Tr.NO_SERVER_SET));
                HttpURLConnection conn = (HttpURLConnection)
                        new URL("https://" + host + "/gwsc/api" + path).openConnection();
                if (selfSigned && conn instanceof HttpsURLConnection) {
                    trustAnything((HttpsURLConnection) conn);
                }
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept", "application/json");
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Sends a Content-Length header and streams the body without buffering it.
                    conn.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(data);
                    }
                }
                status = conn.getResponseCode();
                // For error statuses the body sits in the error stream, which can be null when
                // there is no body.
                InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String text = stream == null ? "" : readAll(stream);
                // An empty body, for example on a 204, yields an empty object; a body that is not
                // JSON throws and is reported by the JSONException branch.
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status >= 400) {
                    // The server's "error" text wins; an error status with no such field, such as
                    // 503 with an empty body, gets the generic message with the status.
                    error = json.optString("error", Tr.f(Tr.SERVER_ANSWERED, status));
                    approvalRequired = json.optBoolean("approvalRequired", false);
                } else {
                    result = json;
                }
            } catch (JSONException e) {
                error = Tr.f(Tr.NOT_GWSC, host);
            } catch (Exception e) {
                error = Tr.f(Tr.CANT_REACH, host.isEmpty() ? Tr.t(Tr.THE_SERVER) : host, e.getMessage());
            }
            // Effectively final copies for the lambda. Exactly one of result and error ends up
            // non-null.
            JSONObject r = result;
            String err = error;
            int s = status;
            boolean ar = approvalRequired;
            // The callback runs once per call, always on the main thread.
            main.post(() -> callback.done(r, err, s, ar));
        });
    }

    // The configured bearer token; GwscEvents needs it for the event stream.
    String token() {
        return token;
    }

    // A raw authenticated connection for callers that parse the response
    // themselves rather than one JSON document (GwscEvents).
    HttpURLConnection open(String pathOrEndpoint) throws Exception {
        if (host.isEmpty()) throw new IOException(Tr.t(Tr.NO_SERVER_SET));
        // "/events" becomes "/gwsc/api/events", while a path already starting with "/gwsc/" is
        // kept as it is.
        String endpoint = pathOrEndpoint.startsWith("/gwsc/") ? pathOrEndpoint : "/gwsc/api" + pathOrEndpoint;
        HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host + endpoint).openConnection();
        if (selfSigned && conn instanceof HttpsURLConnection) {
            trustAnything((HttpsURLConnection) conn);
        }
        // Nothing connects yet; the caller sets timeouts and headers before the first response
        // call opens the connection.
        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        return conn;
    }

    private static String readAll(InputStream in) throws IOException {
        // Closes the passed stream when reading ends.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The bytes are decoded only after all have been read, so a UTF-8 character split
            // across two buffers stays whole.
            for (int n; (n = stream.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // Accepts any certificate and host name; used only when the server is
    // configured as having a self-signed certificate.
    private static void trustAnything(HttpsURLConnection conn) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        // Set on this connection only, leaving the default factory for other connections as it is.
        conn.setSSLSocketFactory(ssl.getSocketFactory());
        conn.setHostnameVerifier((hostname, session) -> true);
    }
}
