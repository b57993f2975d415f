/*
 * Builds the Android Auto browse tree from the Station records in Realm. It lists the market and
 * genre folders, the stations under one folder or under favorites, and picks a stream once a
 * station is chosen. Each generate method appends to the caller's mediaItems list and passes it to
 * result.sendResult, so any items already in the list stay first. distinct and saveStreamUrl open
 * and close their own default Realm, while generateAndroidAutoStationItems closes the Realm it is
 * given.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The station directory as Android Auto browses it: markets (A-Z) and genres are folders whose
 * media ids carry a prefix, and each station is a playable item whose media id is its stationId.
 */
public class StationManager {
    /**
     * A folder id is the prefix plus the value, so "market:Denver" names the Denver folder; the
     * prefix lets a parent id be mapped back to its value.
     */
    private static final String MARKET_PREFIX = "market:";
    private static final String GENRE_PREFIX = "genre:";

    /**
     * Adds one browsable folder per distinct market in ascending order. For example, stations in
     * Denver, Austin and Denver give Austin, then Denver.
     */
    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        for (String market : distinct("market")) {
            mediaItems.add(folder(MARKET_PREFIX + market, market));
        }
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        for (String genre : distinct("genre")) {
            mediaItems.add(folder(GENRE_PREFIX + genre, genre));
        }
        result.sendResult(mediaItems);
    }

    /** The stations of a market folder, a genre folder or the favorites folder, by name. */
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        List<Station> stations = new ArrayList<>();
        // substring strips the prefix, so "genre:Jazz" queries stations whose genre is Jazz. A
        // parent id that matches none of the three branches leaves the list empty, and only what
        // mediaItems already held is sent.
        if (parentMediaId.startsWith(MARKET_PREFIX)) {
            stations.addAll(realm.where(Station.class).equalTo("market", parentMediaId.substring(MARKET_PREFIX.length())).findAll().sort("name", Sort.ASCENDING));
        } else if (parentMediaId.startsWith(GENRE_PREFIX)) {
            stations.addAll(realm.where(Station.class).equalTo("genre", parentMediaId.substring(GENRE_PREFIX.length())).findAll().sort("name", Sort.ASCENDING));
        } else if (parentMediaId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            // Favorites are filtered in Java over every station, already sorted by name, so they
            // keep the name order.
            for (Station station : realm.where(Station.class).findAll().sort("name", Sort.ASCENDING)) {
                if (station.isFavorite()) stations.add(station);
            }
        }
        for (Station station : stations) {
            // The subtitle joins market and genre, as in "Denver · Jazz"; the same icon is decoded
            // again for each station.
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(station.getStationId())
                    .setTitle(station.getName())
                    .setSubtitle(station.getMarket() + " · " + station.getGenre())
                    .setIconBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_listen_live))
                    .build();
            // The media id is stationId, the id saveStreamUrl looks up.
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        // The close has to follow the loop, because the stations are live Realm objects and
        // reading them after the Realm closes throws IllegalStateException.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** Makes the station with this media id the stream StreamService plays next. */
    public static void saveStreamUrl(String mediaId) {
        Realm realm = Realm.getDefaultInstance();
        // An id with no matching station leaves the stream URL as it was: the previous station, or
        // the live stream if none was ever set.
        Station station = realm.where(Station.class).equalTo("stationId", mediaId).findFirst();
        if (station != null) {
            BrandedApplication.getContext().setStreamURL(station.getStreamURL());
        }
        realm.close();
    }

    private static Set<String> distinct(String field) {
        Realm realm = Realm.getDefaultInstance();
        // The query sorts by the field, and the LinkedHashSet keeps the first-seen order while
        // dropping repeats, so the values come out sorted and unique. Any field other than
        // "market" reads the genre.
        RealmResults<Station> stations = realm.where(Station.class).findAll().sort(field, Sort.ASCENDING);
        Set<String> values = new LinkedHashSet<>();
        for (Station station : stations) {
            values.add(field.equals("market") ? station.getMarket() : station.getGenre());
        }
        realm.close();
        return values;
    }

    private static MediaBrowserCompat.MediaItem folder(String mediaId, String title) {
        // FLAG_BROWSABLE makes the browser ask for this folder's children under the prefixed id.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
}
