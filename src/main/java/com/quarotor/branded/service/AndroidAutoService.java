/*
 * Exposes the app's audio to Android Auto as a media browser service. On creation it reuses or
 * creates the application-wide media session, publishes its token, and routes transport controls
 * and media buttons through one callback. That callback sends foreground-service intents to
 * StreamService or PodcastService. onLoadChildren builds the browse tree: when
 * Utility.isRadiopup() is true it offers A-Z, genre and favorite station folders filled by
 * StationManager; otherwise it offers a Listen Live item plus a Podcasts folder backed by Realm
 * playlists. Which service gets play or stop depends on the player type and playing flags held by
 * BrandedApplication.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Custom action names that onCustomAction compares against; each one maps to a backward or
     * forward jump intent for PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    /**
     * Fixed browse IDs. onGetRoot returns ROOT_MEDIA_ID, and onLoadChildren and playAndroidAuto
     * compare incoming IDs against these. Any ID that is not one of them is treated as a station
     * or podcast ID.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * Kept after setupMediaSession reads it from the session and hands it to setSessionToken.
     */
    private MediaSessionCompat.Token mSessionToken;
    /**
     * Set in setupMediaSession, either from the session stored on BrandedApplication or newly
     * created and stored there. toggleMediaPlaybackState needs it to be set first.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;

    /**
     * Receives every playback command from the car or the session. The play, pause, stop and
     * play-from handlers forward to playAndroidAuto, resumeAndroidAuto or stopAndroidAuto, and log
     * an android auto event only while Utility.isCarUiMode reports car mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            System.out.println("PLAY");

            // Resumes whichever player BrandedApplication reports as current, not a specific item.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            System.out.println("PAUSE");

            // stopAndroidAuto sends a stop only if the current player is actually playing, so a
            // pause with nothing playing changes nothing.
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();

            System.out.println("STOP");

            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                // Logged with the same "pause" label that onPause uses.
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            // mediaId is the ID of the playable browse item the user picked, such as
            // LISTEN_LIVE_MEDIA_ID or a station or podcast ID.
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);

            System.out.println("PLAY FROM SEARCH");

            // The query and extras are not read; a search request simply resumes the current
            // player.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Only the two jump actions are handled; any other custom action does nothing. Both
            // jumps go to PodcastService whatever the current player is.
            if(action.equals(CUSTOM_ACTION_JUMP_BACKWARD)){
                Intent jumpBack = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpBack.setAction("com.quarotor.hot975online.ACTION_PLAYER_BACKWARD");

                // startForegroundService can throw when the system refuses a foreground start; the
                // exception is printed and the jump is dropped.
                try
                {
                    ContextCompat.startForegroundService(AndroidAutoService.this, jumpBack);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else if(action.equals(CUSTOM_ACTION_JUMP_FORWARD)){
                Intent jumpForward = new Intent(AndroidAutoService.this, PodcastService.class);
                jumpForward.setAction("com.quarotor.hot975online.ACTION_PLAYER_FORWARD");

                try
                {
                    ContextCompat.startForegroundService(AndroidAutoService.this, jumpForward);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only ACTION_MEDIA_BUTTON intents are handled, and only once a session exists;
            // everything else returns false.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down events act, so one press (a down then an up) triggers one command;
                // the up event falls through to return false.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = keyEvent.getKeyCode();

                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // play/pause media button pressed

                        if (BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();

                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();

                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }

                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        // stop media button pressed

                        stopAndroidAuto();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        // play media button pressed

                        resumeAndroidAuto();
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        // pause media button pressed

                        stopAndroidAuto();
                    } else {
                        // Unhandled key codes return false so the press is not reported as
                        // consumed.
                        return false;
                    }

                    // The stop, play and pause keys return true without logging an analytics
                    // event.
                    return true;
                }
            }

            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        setupMediaSession();
    }

    /**
     * Reads the key event from a media button broadcast, prints its action, and then calls
     * abortBroadcast, which for an ordered broadcast keeps lower-priority receivers from getting
     * it.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
            // The event field is overwritten on every receive; a broadcast without a key event
            // returns before abortBroadcast.
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) return;

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) { /* ignore */ }

            abortBroadcast();
        }
    }

    private void setupMediaSession() {
        ComponentName eventReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Reusing the session stored on BrandedApplication means a later instance of this service
        // gets the same session object instead of creating a second one.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");

            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is bound to the session's own token, so it drives this same session.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags ask the session to receive media button and transport control events, which
        // reach mMediaSessionCallback.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // This publishes the token so Android Auto clients that connect to this browser service
        // can control the session. Running it from onCreate sets it before any client connects.
        setSessionToken(mSessionToken);
        // The callback is attached last, after the flags, activation and token are in place.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public BrowserRoot onGetRoot(String packageName, int uid, Bundle rootHints) {
        // Every caller gets the same root whatever its package or uid, with no extras.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Each call answers one browse level. Each branch either sends mediaItems itself or hands
        // result and the list to a helper, which becomes responsible for sending them.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // This Realm instance is closed here on the paths that do not hand it to a helper; the
        // helpers that receive it close it.
        Realm realm = Realm.getDefaultInstance();

        // The first mode builds station folders; the else branch builds the Listen Live and
        // podcast tree.
        if (Utility.isRadiopup()) {
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                mediaDescriptionBuilder.setMediaId(MARKETS_MEDIA_ID);
                mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_listen_live));
                mediaDescriptionBuilder.setTitle("Browse A-Z");
                // All three root entries are FLAG_BROWSABLE folders, so selecting one calls
                // onLoadChildren again with that folder's ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder genreDescriptionBuilder = new MediaDescriptionCompat.Builder();
                genreDescriptionBuilder.setMediaId(GENRES_MEDIA_ID);
                genreDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_listen_live));
                genreDescriptionBuilder.setTitle("Genres");
                mediaItems.add(new MediaBrowserCompat.MediaItem(genreDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder favoritesDescriptionBuilder = new MediaDescriptionCompat.Builder();
                favoritesDescriptionBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoritesDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_listen_live));
                favoritesDescriptionBuilder.setTitle("Favorites");
                mediaItems.add(new MediaBrowserCompat.MediaItem(favoritesDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                // The root level reads nothing from Realm; it is closed before the fixed items are
                // sent.
                realm.close();
                result.sendResult(mediaItems);
            }
            else if (parentMediaId.equals(MARKETS_MEDIA_ID)) {
                realm.close();
                // The market and genre helpers get only result and the list, not the Realm
                // instance.
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            }
            else if (parentMediaId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            }
            else if (parentMediaId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and any unmatched ID (a folder from the market or genre levels) both
                // go to the station helper with their parent ID, and it takes over the open Realm.
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
            else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
        else {
            // Playlists are queried before branching on the ID, sorted by title in ascending
            // order. The root level uses only their count, and the Podcasts folder passes them on.
            RealmResults<PodcastPlaylist> podcastPlaylists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder mediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                mediaDescriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                mediaDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_listen_live));
                mediaDescriptionBuilder.setTitle("Listen Live");
                // Listen Live is FLAG_PLAYABLE, so selecting it calls onPlayFromMediaId with
                // LISTEN_LIVE_MEDIA_ID instead of opening a folder.
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // The Podcasts folder appears only when at least one playlist is stored. For
                // example, zero playlists gives a root containing just Listen Live.
                if (podcastPlaylists.size() > 0) {
                    MediaDescriptionCompat.Builder podcastPlaylistDescriptionBuilder = new MediaDescriptionCompat.Builder();
                    podcastPlaylistDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastPlaylistDescriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.android_auto_podcasts));
                    podcastPlaylistDescriptionBuilder.setTitle("Podcasts");
                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastPlaylistDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItems);
            }
            else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylists, mediaItems, this);
            }
            else {
                // Any other ID is treated as a playlist folder chosen under Podcasts, and the
                // helper lists its podcasts.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
            }
        }
    }

    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            // In this mode every played ID is treated as a station: its stream URL is saved
            // through StationManager, then StreamService gets the play action.
            StationManager.saveStreamUrl(mediaId);

            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY");

            try
            {
                ContextCompat.startForegroundService(this, playIntent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else  {
            // The Listen Live item starts the live stream without any lookup.
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");

                Intent playIntent = new Intent(this, StreamService.class);
                playIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY");

                try
                {
                    ContextCompat.startForegroundService(this, playIntent);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else {
                Realm realm = Realm.getDefaultInstance();

                // Any other ID is matched against podcastId; if nothing matches, nothing starts
                // and Realm is just closed.
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

                if (podcast != null) {
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                    // The selection is read back through BrandedApplication after the URL is set,
                    // and PodcastService starts only if that yields a podcast.
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {

                        System.out.println("SHOULD PLAY PODCAST");

                        Intent playIntent = new Intent(this, PodcastService.class);
                        // Playing a chosen podcast uses ACTION_PLAYER_PLAY_REMOTE, while
                        // resumeAndroidAuto sends the plain play action.
                        playIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY_REMOTE");

                        try
                        {
                            ContextCompat.startForegroundService(this, playIntent);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                // Closed on every outcome of the podcast path, whether or not a podcast was found.
                realm.close();
            }
        }
    }

    private void resumeAndroidAuto() {
        // Only PODCASTS routes to PodcastService; any other player type, including none set,
        // resumes the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playIntent = new Intent(this, PodcastService.class);
            playIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY");

            try
            {
                ContextCompat.startForegroundService(this, playIntent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        } else {
            Intent playIntent = new Intent(this, StreamService.class);
            playIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_PLAY");

            try
            {
                ContextCompat.startForegroundService(this, playIntent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player type and its own playing flag agree. For
        // example, PODCASTS with isPodcastPlaying false sends nothing, and player types other than
        // PODCASTS and LISTENLIVE never send a stop.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent stopIntent = new Intent(this, PodcastService.class);
            stopIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_STOP");

            try
            {
                ContextCompat.startForegroundService(this, stopIntent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent stopIntent = new Intent(this, StreamService.class);
            stopIntent.setAction("com.quarotor.hot975online.ACTION_PLAYER_STOP");

            try
            {
                ContextCompat.startForegroundService(this, stopIntent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Publishes a minimal state for the Android Auto UI. false gives STOPPED with only ACTION_PLAY
     * offered; true gives PLAYING with only ACTION_PAUSE. Both use position 0 and speed 1.0. It
     * must run after onCreate, since mSession is set there.
     */
    protected void toggleMediaPlaybackState(boolean play) {
        // update playback state for the Android Auto UI
        PlaybackStateCompat playbackState;
        if (!play) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                    .build();
        }
        mSession.setPlaybackState(playbackState);
    }
}
