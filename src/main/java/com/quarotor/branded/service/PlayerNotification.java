/*
 * Builds the ongoing, low-importance notification that both player services hand to
 * startForeground. On Android 8.0 and later it first creates the notification channel, since a
 * notification without a channel is not shown there.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;

/**
 * The ongoing notification that keeps a player service in the foreground while it plays.
 */
class PlayerNotification {
    private static final String CHANNEL_ID = "player";

    static Notification build(Service service, String title) {
        // Registering a channel id that already exists does not create a duplicate, so running
        // this on every start command is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .setOngoing(true)
                .build();
    }
}
