/*
 * Runs a foreground service that keeps the process and network alive during a download, and
 * reports progress in one notification. Other code drives it through static calls: `start` sets
 * the shared static state and launches the service, `progress` updates the ongoing notification,
 * and `finish` stops the service and posts a separate completion notice. `onStartCommand` promotes
 * the service to the foreground and takes a partial wake lock and a Wi-Fi lock, and `onDestroy`
 * releases them.
 */
package com.bratelio.fuzzy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Locale;

public final class DownloadService extends Service {
    private static final String CHANNEL = "downloads";
    private static final int ID = 0xa8b;
    private static final long UPDATE_MS = 1000;
    /**
     * Static and volatile so download threads can report without binding to the service.
     */
    private static volatile Context appContext;
    private static volatile Class<?> returnTo;
    private static volatile boolean running;
    private static volatile long lastUpdate;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    static boolean isRunning() { return running; }

    static void start(Context context, Class<?> target) {
        appContext = context.getApplicationContext();
        returnTo = target;
        // Set before the service starts so `onStartCommand` does not stop it straight away.
        running = true;
        lastUpdate = 0;
        Intent intent = new Intent(appContext, DownloadService.class);
        appContext.startForegroundService(intent);
    }

    static void progress(long done, long total) {
        if (!running || appContext == null) return;
        long now = SystemClock.uptimeMillis();
        // Updates at most once per second, but an update with `done >= total` always passes.
        if (now - lastUpdate < UPDATE_MS && done < total) return;
        lastUpdate = now;
        // For example 3 GiB of 12 GiB gives 25; a total of zero or less shows an indeterminate
        // bar.
        int percent = total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
        manager(appContext).notify(ID, build(appContext, Tr.t(Tr.DOWNLOADING_FILES),
                String.format(Locale.ROOT, "%d%%  •  %.2f / %.2f GiB", percent,
                        done / 1_073_741_824.0, total / 1_073_741_824.0),
                percent, total <= 0, true));
    }

    static void finish(String text, boolean success) {
        if (appContext == null) return;
        // Cleared first so late `progress` calls no longer post the ongoing notification.
        running = false;
        appContext.stopService(new Intent(appContext, DownloadService.class));
        // A dismissible, non-ongoing notice under its own ID: the service's teardown removes ID's.
        manager(appContext).notify(ID + 1, build(appContext,
                success ? Tr.t(Tr.FILES_READY) : Tr.t(Tr.DOWNLOAD_STOPPED),
                text == null ? "" : text, 0, false, false));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotes the service on every start command with the data-sync type, as a service
        // launched with `startForegroundService` must.
        startForeground(ID, build(this, Tr.t(Tr.DOWNLOADING_FILES), "Starting…", 0, true, true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (wakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fuzzy:download");
            // Not reference-counted, so a single release in `onDestroy` frees the lock even after
            // repeated starts.
            wakeLock.setReferenceCounted(false);
            // The timeout makes the wake lock expire after six hours even if `onDestroy` never
            // runs.
            wakeLock.acquire(6 * 60 * 60_000L);
        }
        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "fuzzy:download");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
        // If `finish` ran before the service started, it stops right after its foreground
        // promotion.
        if (!running) stopSelf();
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private static NotificationManager manager(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        // Creates the channel on first use, so any path that posts a notification has one.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, Tr.t(Tr.DOWNLOADS),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Game file downloads");
            manager.createNotificationChannel(channel);
        }
        return manager;
    }

    /**
     * `running` here is the parameter, not the static field: true builds an ongoing notification
     * with a progress bar, and false builds a dismissible one with the done icon.
     */
    private static Notification build(Context context, String title, String text,
                                      int percent, boolean indeterminate, boolean running) {
        manager(context);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(running)
                .setOnlyAlertOnce(true)
                .setAutoCancel(!running)
                .setShowWhen(false);
        if (!running) builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        if (running) builder.setProgress(100, percent, indeterminate);
        if (returnTo != null) {
            // Tapping reopens the `returnTo` activity, reusing an existing instance and clearing
            // activities above it.
            builder.setContentIntent(PendingIntent.getActivity(context, 0,
                    new Intent(context, returnTo).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // From API 31, the foreground notification is shown immediately instead of after the
        // system's display delay.
        if (Build.VERSION.SDK_INT >= 31)
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }
}
