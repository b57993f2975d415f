/*
 * Turns notification player broadcasts into commands for the podcast player. A stop or play
 * broadcast starts PodcastService with the matching action, but only while BrandedApplication
 * holds a selected podcast. Each command then logs two analytics events: a general podcast event
 * and a lock screen player event, both built from that same selected podcast.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Null arguments end the call before any podcast lookup.
        if (context == null || intent == null) { return; }

        if (intent.getAction().equals("com.quarotor.hot975online.BROADCAST_PLAYER_STOP")) {

            // With no selected podcast the broadcast is dropped, so the service is never started
            // and nothing is logged.
            if (BrandedApplication.getContext().getSelectedPodcast() == null) { return; }

            // pause the podcast service
            Intent broadCastIntent = new Intent(context, PodcastService.class);
            broadCastIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_STOP");

            ContextCompat.startForegroundService(context, broadCastIntent);

            // The third argument is passed as null here; the podcast itself comes from the
            // application's current selection.
            Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);

            // The second event uses the AUDIO_PAUSE enum value, and the play branch uses
            // AUDIO_PLAYBACK.
            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
        else if (intent.getAction().equals("com.quarotor.hot975online.BROADCAST_PLAYER_PLAY")) {

            // The same guard as the stop branch: without a selected podcast, nothing is started or
            // logged.
            if (BrandedApplication.getContext().getSelectedPodcast() == null) { return; }

            // resume or play the podcast service
            Intent broadCastIntent = new Intent(context, PodcastService.class);
            broadCastIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY");

            ContextCompat.startForegroundService(context, broadCastIntent);

            Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);

            Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
        }
    }
}
