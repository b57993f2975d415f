/*
 * Fills the default Realm with three stations and two podcast playlists, in one transaction,
 * unless some station is already stored. The private playlist helper copies each episode into
 * Realm first, then links the managed copies to the playlist before the playlist itself is copied.
 */
package com.quarotor.branded.example

import com.quarotor.branded.model.Podcast
import com.quarotor.branded.model.PodcastPlaylist
import com.quarotor.branded.model.Station
import io.realm.Realm

/** The stations and podcasts a run browses, put into the Realm store once. */
object RadioData {
    fun store() {
        val realm = Realm.getDefaultInstance()
        // Any stored station means the data is already there, so repeated runs do not add
        // duplicates.
        if (realm.where(Station::class.java).findAll().isNotEmpty()) return
        // All copies are committed together, or none of them are.
        realm.executeTransaction { r ->
            r.copyToRealm(Station("hot975", "Hot 97.5", "Dallas", "Hip Hop", "https://stream.hot975.example/dallas.mp3", true))
            r.copyToRealm(Station("kdal", "KDAL Country", "Dallas", "Country", "https://stream.kdal.example/live.mp3", false))
            r.copyToRealm(Station("kaus", "KAUS 101", "Austin", "Country", "https://stream.kaus.example/live.mp3", false))
            // Each pair is an episode id and its title; the id also forms the episode's URL.
            playlist(r, "morning-show", "Morning Show", "morning-mon" to "Monday", "morning-tue" to "Tuesday")
            playlist(r, "drive-time", "Drive Time", "drive-fri" to "Friday")
        }
        realm.close()
    }

    private fun playlist(realm: Realm, id: String, title: String, vararg episodes: Pair<String, String>) {
        val playlist = PodcastPlaylist(id, title)
        for ((episodeId, episodeTitle) in episodes) {
            // copyToRealm returns the managed copy, and that copy is what the playlist links to.
            val podcast = realm.copyToRealm(Podcast(episodeId, "https://podcasts.hot975.example/$episodeId.mp3", episodeTitle))
            playlist.podcasts.add(podcast)
        }
        realm.copyToRealm(playlist)
    }
}
