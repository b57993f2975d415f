package com.quarotor.branded.example

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.quarotor.branded.BrandedApplication
import com.quarotor.branded.service.AndroidAutoService
import com.quarotor.branded.service.PodcastService
import com.quarotor.branded.service.StreamService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The parts Android and Android Auto play around the app's AndroidAutoService, under Robolectric:
 * the car connects a MediaBrowserCompat to the service and browses it; transport commands reach the
 * session's callback, as the system's media session service would deliver them (Robolectric has
 * none); started services are run as Android would run them, and their media is served.
 */
class CarHost(private val app: BrandedApplication) {
    /**
     * Created directly, not through a bind, so that its binder can be registered below.
     */
    private val autoService: AndroidAutoService = Robolectric.buildService(AndroidAutoService::class.java).create().get()
    private val browser: MediaBrowserCompat
    private val running = mutableMapOf<Class<out Service>, ServiceController<out Service>>()
    private var startId = 0

    /** Every start command delivered so far, as "Service: action". */
    val commands = mutableListOf<String>()

    init {
        // Every URL plays as an hour of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        val component = ComponentName(app, AndroidAutoService::class.java)
        // bindService for this component then returns this instance's browser binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, autoService.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        browser = MediaBrowserCompat(app, component, MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        // The connection callbacks run on the main looper. Without idling, the check below fails.
        idle()
        check(browser.isConnected) { "Could not connect to AndroidAutoService" }
    }

    val root: String get() = browser.root

    /** The children of a media id, as the car would list them. */
    fun children(mediaId: String): List<MediaBrowserCompat.MediaItem> {
        val loaded = mutableListOf<MediaBrowserCompat.MediaItem>()
        val callback = object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
                loaded += children
            }
        }
        // Children arrive through the main looper. Idling before unsubscribing lets the callback
        // run, and the list stays empty if nothing loaded.
        browser.subscribe(mediaId, callback)
        idle()
        browser.unsubscribe(mediaId, callback)
        return loaded
    }

    /** The browse tree from the root down, one line an item, indented by depth. */
    fun tree(mediaId: String = root, depth: Int = 0): List<String> = children(mediaId).flatMap { item ->
        val kind = if (item.isBrowsable) "folder" else "playable"
        // A browsable item must have a media id for the recursion.
        listOf("  ".repeat(depth) + "${item.description.title} [${item.mediaId}] ($kind)") +
            if (item.isBrowsable) tree(item.mediaId!!, depth + 1) else emptyList()
    }

    /** Sends one transport command, by name, to the session as the car does, then runs what it started. */
    fun transport(command: String, argument: String? = null) {
        // Read by reflection from the private mMediaSessionCallback field each time. Renaming that
        // field breaks every command.
        val session = sessionCallback()
        when (command) {
            "play" -> session.onPlay()
            "pause" -> session.onPause()
            "stop" -> session.onStop()
            "play-from-id" -> session.onPlayFromMediaId(argument, Bundle())
            "play-from-search" -> session.onPlayFromSearch(argument ?: "", Bundle())
            "jump-back" -> session.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, Bundle())
            "jump-forward" -> session.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, Bundle())
            "media-button" -> session.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, argument!!.toInt())))
            else -> throw IllegalArgumentException("Unknown transport command: $command")
        }
        runStartedServices()
    }

    /** Runs every service start the app asked for, in order, as Android would. */
    fun runStartedServices() {
        while (true) {
            // nextStartedService takes the oldest queued start. Starts queued during this loop are
            // handled in the same loop.
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            // Starts of other services are taken off the queue but never run.
            if (type != StreamService::class.java && type != PodcastService::class.java) continue
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(type as Class<out Service>) { Robolectric.buildService(type, intent).create() }
            commands += "${type.simpleName}: ${intent.action}"
            // startId rises across all services, starting at 1.
            controller.withIntent(intent).startCommand(0, ++startId)
            idle()
            // A service that stopped itself is destroyed and forgotten, so its next start creates
            // a new instance.
            if (shadowOf(controller.get()).isStoppedBySelf) running.remove(type)?.destroy()
        }
    }

    fun stream(): StreamService? = running[StreamService::class.java]?.get() as StreamService?

    fun podcast(): PodcastService? = running[PodcastService::class.java]?.get() as PodcastService?

    /** What the app says is playing, and what each player service plays. */
    fun playing(): String =
        "live stream ${if (app.isPlaying) "playing" else "stopped"} (${stream()?.playingURL ?: "-"}), " +
            "podcast ${if (app.isPodcastPlaying) "playing" else "stopped"} (${podcast()?.playingURL ?: "-"}" +
            (podcast()?.let { " at ${it.position / 1000} s" } ?: "") + "), current player ${app.currentPlayer}"

    private fun sessionCallback(): MediaSessionCompat.Callback =
        AndroidAutoService::class.java.getDeclaredField("mMediaSessionCallback")
            .apply { isAccessible = true }.get(autoService) as MediaSessionCompat.Callback

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
