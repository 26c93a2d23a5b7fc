/*
 * Keeps a single background thread reading the server's event stream while at least one listener
 * is registered, and reconnects after pauses when the stream ends or fails. Each event's data is
 * parsed as JSON and posted to every listener on the main thread. add and remove are synchronized
 * on the class, and the static thread field doubles as the stop signal.
 */
package com.bratelio.fuzzy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// Live channel from the server: GWSC's server-sent event stream, delivered to
// listeners on the main thread. Process-wide: one stream while any listener
// is registered.
final class GwscEvents {
    interface Listener { void event(String type, JSONObject payload); }

    /**
     * Copy-on-write, so iteration on the main thread is unaffected by add or remove on other
     * threads; addIfAbsent keeps one entry per listener.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // A stream thread runs only while it is still this one, so a removed stream ends
    // even when add() starts its successor before it wakes.
    private static volatile Thread thread;

    private GwscEvents() {}

    static synchronized void add(Context context, Listener listener) {
        LISTENERS.addIfAbsent(listener);
        // The application context keeps the thread from holding on to an activity.
        if (thread == null) start(context.getApplicationContext());
    }

    static synchronized void remove(Listener listener) {
        LISTENERS.remove(listener);
        if (LISTENERS.isEmpty()) {
            // The interrupt cuts short a pause, and because pause swallows it, clearing the field
            // is what ends the loop.
            if (thread != null) thread.interrupt();
            thread = null;
        }
    }

    private static void start(Context context) {
        thread = new Thread(() -> {
            while (Thread.currentThread() == thread) {
                // Rebuilt on every round, so a changed saved host or token is used on the next
                // reconnect.
                GwscClient client = GwscClient.fromLauncherPrefs(context);
                if (client.host().isEmpty() || client.token().isEmpty()) {
                    pause(30000);
                    continue;
                }
                HttpURLConnection conn = null;
                try {
                    conn = client.open("/events");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(70000);
                    conn.setRequestProperty("Accept", "text/event-stream");
                    if (conn.getResponseCode() != 200) {
                        // After a 401 the thread waits 60 seconds; any other non-200 status waits
                        // 10 seconds.
                        pause(conn.getResponseCode() == 401 ? 60000 : 10000);
                        continue;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder data = new StringBuilder();
                    String line;
                    String eventType = "message";
                    // The stop check runs only between lines, so a removed stream can stay blocked
                    // in readLine until a line arrives or the 70-second read timeout throws.
                    while (Thread.currentThread() == thread && (line = reader.readLine()) != null) {
                        if (line.isEmpty()) {
                            // A blank line ends an event. An event with no data lines is not
                            // dispatched, and the type is reset for the next event.
                            if (data.length() > 0) dispatch(eventType, data.toString());
                            data.setLength(0);
                            eventType = "message";
                        } else if (line.startsWith("event:")) {
                            eventType = line.substring(6).trim();
                        } else if (line.startsWith("data:")) {
                            if (data.length() > 0) data.append('\n');
                            // Several data lines are joined with newlines, each trimmed. Lines
                            // starting with ":" or "id:" fall through and are ignored.
                            data.append(line.substring(5).trim());
                        }
                    }
                } catch (Exception ignored) {
                    // Stream dropped or server unreachable: reconnect after a pause.
                } finally {
                    if (conn != null) conn.disconnect();
                }
                // Reached whenever the stream ends or fails; the continue paths wait for their own
                // pause instead.
                pause(5000);
            }
        }, "gwsc-events");
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private static void dispatch(String type, String raw) {
        JSONObject payload;
        try {
            // Data that is not JSON is dropped without notice.
            payload = new JSONObject(raw);
        } catch (Exception e) {
            return;
        }
        MAIN.post(() -> {
            for (Listener l : LISTENERS) l.event(type, payload);
        });
    }
}
