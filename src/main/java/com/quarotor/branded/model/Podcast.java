package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One podcast episode, stored with Realm. podcastId is its media id in Android Auto.
 */
public class Podcast extends RealmObject {
    /**
     * podcastURL is what PodcastService plays. It is also what PodcastService compares with its
     * loaded URL to decide whether to resume.
     */
    private String podcastId;
    private String podcastURL;
    private String title;

    /**
     * Realm needs this no-argument constructor to create the object.
     */
    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
