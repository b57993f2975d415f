/*
 * Drives the car media browser and its transport controls through the CarHost helper against the
 * branded application. A settings flag picks the browse tree. With the flag off it is podcast
 * mode, with Listen Live and Podcasts; with it on it is station mode, with markets, genres and
 * favorites. Tests check the titles under each media id, the service commands each control sends,
 * the app's playing state and player, and that analytics are logged only once car mode is on.
 */
package com.quarotor.branded.service

import android.app.UiModeManager
import android.content.Context
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.quarotor.branded.BrandedApplication
import com.quarotor.branded.example.CarHost
import com.quarotor.branded.example.RadioData
import com.quarotor.branded.helper.Utility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidAutoServiceTest {
    private val app = ApplicationProvider.getApplicationContext<BrandedApplication>()

    @Before
    fun storeData() {
        RadioData.store()
    }

    private fun stationMode() {
        // commit writes the flag at once, and every test that needs station mode calls this before
        // building its CarHost.
        app.getSharedPreferences(Utility.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(Utility.SETTING_RADIOPUP, true).commit()
    }

    /**
     * Gives the titles of the children the browser lists under a media id, in order.
     */
    private fun titles(host: CarHost, mediaId: String) = host.children(mediaId).map { it.description.title.toString() }

    @Test
    fun podcastModeListsListenLivePlaylistsAndTheirPodcasts() {
        val host = CarHost(app)

        assertEquals(listOf("Listen Live", "Podcasts"), titles(host, host.root))
        assertEquals(listOf("Drive Time", "Morning Show"), titles(host, "podcastsMediaId"))
        assertEquals(listOf("Monday", "Tuesday"), titles(host, "morning-show"))
        // An unknown id lists nothing rather than failing.
        assertTrue(host.children("no-such-playlist").isEmpty())
    }

    @Test
    fun stationModeListsMarketsGenresFavoritesAndTheirStations() {
        stationMode()
        val host = CarHost(app)

        assertEquals(listOf("Browse A-Z", "Genres", "Favorites"), titles(host, host.root))
        assertEquals(listOf("Austin", "Dallas"), titles(host, "marketsMediaId"))
        assertEquals(listOf("Country", "Hip Hop"), titles(host, "genresMediaId"))
        // A market's stations are listed under market: followed by the market's name.
        assertEquals(listOf("Hot 97.5", "KDAL Country"), titles(host, "market:Dallas"))
        assertEquals(listOf("Hot 97.5"), titles(host, AndroidAutoService.FAVORITES_MEDIA_ID))
    }

    @Test
    fun playAndPauseTheLiveStream() {
        val host = CarHost(app)

        host.transport("play-from-id", "listenLiveMediaId")
        // commands records each service start as the service's class name and the action.
        assertEquals(listOf("StreamService: ${StreamService.ACTION_PLAY}"), host.commands)
        assertTrue(app.isPlaying)
        // The live stream plays the URL from the app's live_stream_url string.
        assertEquals(app.getString(com.quarotor.branded.R.string.live_stream_url), host.stream()!!.playingURL)

        host.transport("pause")
        assertEquals("StreamService: ${StreamService.ACTION_STOP}", host.commands.last())
        assertFalse(app.isPlaying)
    }

    @Test
    fun playAStationFromTheDirectory() {
        stationMode()
        val host = CarHost(app)

        host.transport("play-from-id", "kdal")

        assertEquals("https://stream.kdal.example/live.mp3", host.stream()!!.playingURL)
        // A station picked from the directory plays in the live player.
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.currentPlayer)
    }

    @Test
    fun podcastPlaysJumpsAndResumesWithMediaButtons() {
        val host = CarHost(app)

        host.transport("play-from-id", "morning-mon")
        assertEquals("PodcastService: ${PodcastService.ACTION_PLAY_REMOTE}", host.commands.last())
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.currentPlayer)
        assertTrue(app.isPodcastPlaying)

        host.transport("jump-forward")
        // Positions are in milliseconds: jumping forward from 0 gives 30 seconds, and jumping back
        // returns to 0.
        assertEquals(30, host.podcast()!!.position / 1000)
        host.transport("jump-back")
        assertEquals(0, host.podcast()!!.position / 1000)

        // The key code is passed as text, since the transport call takes strings.
        host.transport("media-button", KeyEvent.KEYCODE_MEDIA_PAUSE.toString())
        assertEquals("PodcastService: ${PodcastService.ACTION_STOP}", host.commands.last())
        assertFalse(app.isPodcastPlaying)
        host.transport("jump-back")
        assertFalse("every start command puts the service in the foreground", shadowOf(host.podcast()!!).isForegroundStopped)
        // Plain play resumes with ACTION_PLAY, not the remote action that play-from-id sent.
        host.transport("play")
        assertEquals("PodcastService: ${PodcastService.ACTION_PLAY}", host.commands.last())
        assertTrue(app.isPodcastPlaying)
    }

    @Test
    fun analyticsAreLoggedOnlyInCarMode() {
        val host = CarHost(app)
        val analytics = FirebaseAnalytics.getInstance(app)
        val before = analytics.loggedEvents.size

        host.transport("play-from-id", "listenLiveMediaId")
        // Outside car mode, the same play logs nothing.
        assertEquals(before, analytics.loggedEvents.size)

        // Switches the UI mode to car; after that, pause logs a streaming player event with the
        // car source.
        app.getSystemService(UiModeManager::class.java).enableCarMode(0)
        host.transport("pause")
        val event = analytics.loggedEvents.last()
        assertEquals("streaming_player", event.getString("event_name"))
        assertEquals("pause", event.getString("action"))
        assertEquals("android auto", event.getString("source"))
    }
}
