package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The app's Application. It holds what the player services and Android Auto share: the media
 * session, the selected podcast, the stream to play and what is playing now.
 */
public class BrandedApplication extends Application {

    /** Which player the app controls: the live stream or a podcast. */
    public enum PlayerType {
        /**
         * Only these two players exist. The default below makes the live stream current until
         * something switches it.
         */
        PODCASTS,
        LISTENLIVE
    }

    /**
     * Null until onCreate runs, so getContext must not be relied on earlier.
     */
    private static BrandedApplication instance;

    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    private String streamURL;
    private boolean playing;
    private boolean podcastPlaying;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run before any Realm.getDefaultInstance call, such as the one in
        // getSelectedPodcast.
        Realm.init(this);
    }

    /** The running application. */
    public static BrandedApplication getContext() {
        return instance;
    }

    /** The stored podcast whose URL was selected last, or null. */
    public Podcast getSelectedPodcast() {
        // Without a selected URL, no Realm is opened at all.
        if (selectedPodcastURL == null) return null;
        // Each call opens and closes its own Realm on the calling thread. Only the first match is
        // returned if several share the URL.
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        // The copy is unmanaged, so it stays readable after the close below and can pass between
        // threads.
        if (podcast != null) podcast = realm.copyFromRealm(podcast);
        realm.close();
        return podcast;
    }

    public void setSelectedPodcastURL(String url) {
        selectedPodcastURL = url;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat session) {
        mSession = session;
    }

    /** The stream StreamService plays: the station chosen last, else the app's own live stream. */
    public String getStreamURL() {
        // Until a station is set, the string resource is read on every call. Setting null returns
        // to that default.
        return streamURL != null ? streamURL : getString(R.string.live_stream_url);
    }

    public void setStreamURL(String url) {
        streamURL = url;
    }

    /** Whether the live stream is playing. */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }
}
