package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import com.quarotor.branded.BrandedApplication;

import java.io.IOException;

/**
 * Plays the live stream (BrandedApplication.getStreamURL()) on the start commands it is sent:
 * ACTION_PLAYER_PLAY starts it, ACTION_PLAYER_STOP stops it. Every start command puts it in the
 * foreground, as a start through startForegroundService requires; stopping leaves it. It keeps
 * the application's playing state and current player in step.
 */
public class StreamService extends Service {
    public static final String ACTION_PLAY = "com.quarotor.hot975online.ACTION_PLAYER_PLAY";
    public static final String ACTION_STOP = "com.quarotor.hot975online.ACTION_PLAYER_STOP";
    /**
     * This differs from PodcastService's id 2, so each player keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer player;
    private String playerURL;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Goes to the foreground first and for every command, stop included, as a start through
        // startForegroundService requires.
        startForeground(NOTIFICATION_ID, PlayerNotification.build(this, "Listen Live"));
        if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    /** The stream being played, or null. */
    public String getPlayingURL() {
        return player != null && player.isPlaying() ? playerURL : null;
    }

    private void play() {
        BrandedApplication app = BrandedApplication.getContext();
        String url = app.getStreamURL();
        // A stream already playing from this URL is left alone. One still preparing is not playing
        // yet, so it is released and prepared again.
        if (player != null && player.isPlaying() && url.equals(playerURL)) return;
        releasePlayer();
        player = new MediaPlayer();
        playerURL = url;
        try {
            player.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Failing to set the source ends like ACTION_STOP: the playing flag is cleared, the
            // notification removed and the service stopped.
            stop();
            return;
        }
        // The playing state and current player change only once the stream has really started.
        player.setOnPreparedListener(mp -> {
            mp.start();
            app.setPlaying(true);
            app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        });
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        BrandedApplication.getContext().setPlaying(false);
        // Unlike a podcast pause, stopping removes the notification and ends the service. The next
        // play always builds a new player.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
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
}
