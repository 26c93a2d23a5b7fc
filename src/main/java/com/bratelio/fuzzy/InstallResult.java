package com.bratelio.fuzzy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

// Receives the result of a package-installer session this app committed.
// When the installer needs the user's confirmation, the confirmation intent is
// shown as a notification and also launched directly if possible.
public final class InstallResult extends BroadcastReceiver {
    private static final int ID = 2700;
    private static final String CHANNEL = "updates";

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Notification first, direct launch second: the activity start may
            // be blocked, the notification still lets the user confirm.
            notifyInstall(context, confirm);
            try {
                context.startActivity(confirm);
            } catch (RuntimeException ignored) {
            }
        } else {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(ID);
            // Only failures are reported to the user.
            if (status != PackageInstaller.STATUS_SUCCESS) {
                String reason = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void notifyInstall(Context context, Intent confirm) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, Tr.t(Tr.UPDATE), NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder b = new Notification.Builder(context, CHANNEL);
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(Tr.t(Tr.UPDATE_READY))
                .setContentText(Tr.t(Tr.TAP_TO_INSTALL))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, ID, confirm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(ID, b.build());
    }
}
