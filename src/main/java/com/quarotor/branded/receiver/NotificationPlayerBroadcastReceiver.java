/*
 * Turns notification player broadcasts into commands for the live stream: a stop broadcast starts
 * StreamService with its stop action, a play broadcast with its play action, and each command is
 * logged as a lock screen player event.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Returns early when either argument is null, so no service start and no analytics event
        // happen.
        if (context == null || intent == null) { return; }

        // Any action other than these two broadcast strings is ignored.
        if (intent.getAction().equals("com.quarotor.hot975online.BROADCAST_PLAYER_STOP")) {

            // pause the live stream service
            Intent broadCastIntent = new Intent(context, StreamService.class);
            broadCastIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_STOP");

            // On Android 8 and later this starts StreamService as a foreground service, which lets
            // it start while the app is in the background.
            ContextCompat.startForegroundService(context, broadCastIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        }
        else if (intent.getAction().equals("com.quarotor.hot975online.BROADCAST_PLAYER_PLAY")) {

            // resume or play the live stream service
            Intent broadCastIntent = new Intent(context, StreamService.class);
            broadCastIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY");

            ContextCompat.startForegroundService(context, broadCastIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
