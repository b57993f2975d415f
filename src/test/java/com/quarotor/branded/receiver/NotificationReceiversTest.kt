/*
 * Sends the lock-screen play and stop broadcasts to the stream and podcast receivers. It then
 * checks which service each one starts, with which action, and which analytics events each one
 * logs. Every test stores the example radio data first.
 */
package com.quarotor.branded.receiver

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.quarotor.branded.BrandedApplication
import com.quarotor.branded.example.RadioData
import com.quarotor.branded.service.PodcastService
import com.quarotor.branded.service.StreamService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationReceiversTest {
    private val app = ApplicationProvider.getApplicationContext<BrandedApplication>()
    private val analytics get() = FirebaseAnalytics.getInstance(app)

    @Before
    fun storeData() {
        RadioData.store()
    }

    /** Sends the lock-screen button's broadcast to the receiver, as the notification does. */
    private fun tap(receiver: Class<*>, action: String) {
        app.sendBroadcast(Intent(action).setClass(app, receiver))
        // The broadcast is delivered on the main looper, so idling the looper runs the receiver
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun liveStreamButtonsStartStreamServiceAndLogTheirEvents() {
        tap(NotificationPlayerBroadcastReceiver::class.java, "com.quarotor.hot975online.BROADCAST_PLAYER_STOP")
        // nextStartedService hands out started services one at a time, oldest first, so each tap
        // is checked on its own.
        val started = shadowOf(app).nextStartedService
        assertEquals(StreamService::class.java.name, started.component!!.className)
        assertEquals(StreamService.ACTION_STOP, started.action)
        // The stop action is logged as a pause from the lock screen.
        assertEquals(listOf("pause", "lock screen"), analytics.loggedEvents.last().let { listOf(it.getString("action"), it.getString("source")) })

        tap(NotificationPlayerBroadcastReceiver::class.java, "com.quarotor.hot975online.BROADCAST_PLAYER_PLAY")
        assertEquals(StreamService.ACTION_PLAY, shadowOf(app).nextStartedService.action)
        assertEquals("play", analytics.loggedEvents.last().getString("action"))
    }

    @Test
    fun podcastButtonsNeedASelectedPodcast() {
        val eventsBefore = analytics.loggedEvents.size
        tap(NotificationPodcastPlayerBroadcastReceiver::class.java, "com.quarotor.hot975online.BROADCAST_PLAYER_PLAY")
        // With no podcast selected, the tap starts nothing and logs nothing.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(eventsBefore, analytics.loggedEvents.size)

        app.setSelectedPodcastURL("https://podcasts.hot975.example/morning-mon.mp3")
        tap(NotificationPodcastPlayerBroadcastReceiver::class.java, "com.quarotor.hot975online.BROADCAST_PLAYER_STOP")
        val started = shadowOf(app).nextStartedService
        assertEquals(PodcastService::class.java.name, started.component!!.className)
        assertEquals(PodcastService.ACTION_STOP, started.action)
        // A podcast tap logs two events: the podcast event first, then the player event.
        val (podcastEvent, playerEvent) = analytics.loggedEvents.takeLast(2)
        // The podcast id matches the selected URL's file name without .mp3.
        assertEquals(listOf("podcast", "pause", "morning-mon"), listOf(podcastEvent.getString("event_name"), podcastEvent.getString("action"), podcastEvent.getString("podcast_id")))
        assertEquals(listOf("audio_pause", "lock screen"), listOf(playerEvent.getString("event_name"), playerEvent.getString("source")))
    }
}
