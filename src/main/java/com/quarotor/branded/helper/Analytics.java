package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

/**
 * Player analytics: each call logs one Firebase Analytics event with its parameters.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PAUSE,
        AUDIO_PLAYBACK
    }

    private static Analytics instance;

    /**
     * Context is only taken for the signature; the instance holds none. The Firebase calls receive
     * a context per event instead.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) instance = new Analytics();
        return instance;
    }

    /** A play or pause of the live stream, with where it came from (such as "lock screen"). */
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        // Event and parameter names are fixed strings. Renaming one starts a new event in the
        // reports instead of continuing the old one.
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    /** A podcast action; the playlist is added when it is known. */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, PodcastPlaylist playlist, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        // podcast must not be null here; only the playlist is optional.
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        // When there is no playlist, the parameter is left out rather than sent empty.
        if (playlist != null) params.putString("playlist_title", playlist.getTitle());
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    /** A pause or playback of the podcast player, logged as audio_pause or audio_playback. */
    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        params.putString("source", source);
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        // Any value other than AUDIO_PAUSE logs as audio_playback. A new enum constant would
        // therefore be reported as playback.
        FirebaseAnalytics.getInstance(context).logEvent(event == PodcastPlayerEvent.AUDIO_PAUSE ? "audio_pause" : "audio_playback", params);
    }
}
