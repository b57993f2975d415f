package com.quarotor.branded.model;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A podcast show and its episodes, stored with Realm. playlistId is its media id in Android Auto.
 */
public class PodcastPlaylist extends RealmObject {
    private String playlistId;
    private String title;
    /**
     * Starts empty, never null, for an unmanaged playlist. Its order is the order of the episodes
     * in Android Auto.
     */
    private RealmList<Podcast> podcasts = new RealmList<>();

    /**
     * Realm needs this no-argument constructor to create the object.
     */
    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public String getTitle() {
        return title;
    }

    public RealmList<Podcast> getPodcasts() {
        return podcasts;
    }
}
