/*
 * Drives one MediaPlayer for the selected podcast, with playerURL and prepared describing that
 * player. A play command resumes a prepared player whose URL still matches the selection;
 * otherwise it replaces the player with a new one that prepares asynchronously. Only the prepared
 * listener and the resume path call started, so the application's podcast state follows actual
 * playback rather than the command. The two static methods turn stored Realm playlists into
 * Android Auto browse items, close the Realm they are given and then send the result.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.ServiceCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/**
 * Plays the selected podcast (BrandedApplication.getSelectedPodcast()) on the start commands it is
 * sent: ACTION_PLAYER_PLAY_REMOTE plays it from the start, ACTION_PLAYER_PLAY resumes it,
 * ACTION_PLAYER_STOP pauses it and ACTION_PLAYER_BACKWARD/_FORWARD jump 30 seconds. It runs in the
 * foreground for every start command, as a start through startForegroundService requires; pausing
 * leaves it. It keeps the application's podcast state and current player in step.
 */
public class PodcastService extends Service {
    /**
     * ACTION_PLAY and ACTION_STOP hold the same strings as StreamService's constants of those
     * names, so the component an intent targets, not its action, decides which service handles it.
     */
    public static final String ACTION_PLAY = "com.quarotor.hot975online.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAY_REMOTE = "com.quarotor.hot975online.ACTION_PLAYER_PLAY_REMOTE";
    public static final String ACTION_STOP = "com.quarotor.hot975online.ACTION_PLAYER_STOP";
    public static final String ACTION_BACKWARD = "com.quarotor.hot975online.ACTION_PLAYER_BACKWARD";
    public static final String ACTION_FORWARD = "com.quarotor.hot975online.ACTION_PLAYER_FORWARD";
    /**
     * Differs from StreamService's id 1, so each service posts its own notification.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MS = 30000;

    private MediaPlayer player;
    /**
     * The URL the current player was given, compared with the selection to decide whether a play
     * command may resume.
     */
    private String playerURL;
    /**
     * Set only in the prepared listener and cleared by releasePlayer; resuming, seeking and
     * reading the position happen only while it is true.
     */
    private boolean prepared;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // Runs before the action is examined, so every start command enters the foreground,
        // including one with a null intent, an unknown action or no selected podcast; with nothing
        // selected the title falls back to the app name.
        startForeground(NOTIFICATION_ID, PlayerNotification.build(this, podcast != null ? podcast.getTitle() : getString(R.string.app_name)));
        if (ACTION_PLAY_REMOTE.equals(action)) {
            playSelected(podcast, true);
        } else if (ACTION_PLAY.equals(action)) {
            playSelected(podcast, false);
        } else if (ACTION_STOP.equals(action)) {
            pause();
        } else if (ACTION_BACKWARD.equals(action)) {
            jump(-JUMP_MS);
        } else if (ACTION_FORWARD.equals(action)) {
            jump(JUMP_MS);
        }
        return START_NOT_STICKY;
    }

    /** The podcast URL being played, or null. */
    public String getPlayingURL() {
        return player != null && player.isPlaying() ? playerURL : null;
    }

    /** Position in the podcast in milliseconds, or 0 when nothing is loaded. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    private void playSelected(Podcast podcast, boolean fromStart) {
        BrandedApplication app = BrandedApplication.getContext();
        if (podcast == null) return;
        // Resume path: with a podcast paused at 95 000 ms, ACTION_PLAY continues from 95 000 ms,
        // while ACTION_PLAY_REMOTE or a different selected URL falls through and builds a new
        // player that starts at 0.
        if (!fromStart && player != null && prepared && podcast.getPodcastURL().equals(playerURL)) {
            player.start();
            started(app);
            return;
        }
        // Releases the old player first, so its resources are freed and prepared stays false until
        // the new one reports ready.
        releasePlayer();
        player = new MediaPlayer();
        playerURL = podcast.getPodcastURL();
        try {
            player.setDataSource(playerURL);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            return;
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            started(app);
        });
        player.prepareAsync();
    }

    private void started(BrandedApplication app) {
        app.setPodcastPlaying(true);
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
    }

    private void pause() {
        // The application is marked as not playing even when nothing was playing; the player is
        // kept so a later ACTION_PLAY can resume it.
        if (player != null && player.isPlaying()) player.pause();
        BrandedApplication.getContext().setPodcastPlaying(false);
        // DETACH leaves the notification shown but no longer tied to the service, which keeps
        // running with its paused player.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
    }

    private void jump(int offsetMs) {
        if (player == null || !prepared) return;
        // Clamps the target to the podcast. At 10 000 ms a backward jump targets -20 000 and seeks
        // to 0; at 590 000 ms of 600 000 a forward jump targets 620 000 and seeks to 600 000.
        int target = Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + offsetMs));
        player.seekTo(target);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The stored playlists as browsable items, for the Podcasts folder of Android Auto. */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getPlaylistId())
                    .setTitle(playlist.getTitle())
                    .setSubtitle(playlist.getPodcasts().size() + " episodes")
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts))
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closed only after the loop because the playlists are read from this Realm; the method
        // takes ownership of it, so callers must not use it afterwards.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** The podcasts of the playlist with this media id as playable items; none for another id. */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // When no playlist has that id, nothing is added and the caller's list is sent as it is.
        PodcastPlaylist playlist = realm.where(PodcastPlaylist.class).equalTo("playlistId", parentMediaId).findFirst();
        if (playlist != null) {
            for (Podcast podcast : playlist.getPodcasts()) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(podcast.getPodcastId())
                        .setTitle(podcast.getTitle())
                        .setSubtitle(playlist.getTitle())
                        .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts))
                        .build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
