package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A radio station of the directory, stored with Realm: the market (city) and genre it is listed
 * under, whether the listener made it a favorite, and the stream StreamService plays for it.
 */
public class Station extends RealmObject {
    /**
     * stationId is matched exactly by StationManager.saveStreamUrl and serves as the station's
     * media id.
     */
    private String stationId;
    private String name;
    /**
     * market and genre become folder titles and are matched exactly when a folder is opened.
     */
    private String market;
    private String genre;
    private String streamURL;
    /**
     * Only stations with favorite set appear in the favorites folder.
     */
    private boolean favorite;

    /**
     * Realm needs this no-argument constructor to create the object.
     */
    public Station() {
    }

    public Station(String stationId, String name, String market, String genre, String streamURL, boolean favorite) {
        this.stationId = stationId;
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getStationId() {
        return stationId;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
