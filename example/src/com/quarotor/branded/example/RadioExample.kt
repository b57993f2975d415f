/*
 * Runs the Android Auto demo as a single JUnit test under Robolectric. main passes its arguments
 * through one system property and turns the result into an exit code. The test stores the sample
 * data, sets the app's mode preference and car mode, connects CarHost and prints the browse tree.
 * It then takes the steps one by one: transport commands go to the car host, and lock-screen steps
 * send the notification receiver's broadcast and then run any services it started. After each step
 * it prints the new service commands, the analytics events logged since, and what is playing.
 */
package com.quarotor.branded.example

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.quarotor.branded.BrandedApplication
import com.quarotor.branded.helper.Utility
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The radio example: Android Auto (CarHost) connects to the app's AndroidAutoService, prints the
 * browse tree and sends the steps given. Arguments: podcasts or stations (the app's mode), then
 * steps, each a command with its argument if it takes one: play, pause, stop, play-from-id <id>,
 * play-from-search <query>, jump-back, jump-forward, media-button <key code>, and
 * lock-screen <play|stop> <live|podcast> for the notification's buttons.
 */
fun main(args: Array<String>) {
    // Arguments are joined with a NUL character so that a search query with spaces stays one
    // argument.
    System.setProperty("example.args", args.joinToString("\u0000"))
    val result = JUnitCore().run(RadioExampleRun::class.java)
    result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class RadioExampleRun {
    @Test
    fun run() {
        // Splitting back and dropping empty strings turns no arguments into an empty list; an
        // empty argument is dropped too.
        val args = System.getProperty("example.args")!!.split("\u0000").filter { it.isNotEmpty() }.toMutableList()
        // With no arguments, the mode is podcasts and there are no steps.
        val mode = args.removeFirstOrNull() ?: "podcasts"
        require(mode == "podcasts" || mode == "stations") { "The first argument is podcasts or stations, not $mode" }
        val app = ApplicationProvider.getApplicationContext<BrandedApplication>()
        RadioData.store()
        // The preference is true only in stations mode; commit writes it before CarHost connects
        // and the service reads it.
        app.getSharedPreferences(Utility.SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(Utility.SETTING_RADIOPUP, mode == "stations").commit()
        // Connecting to the car puts the device in car mode.
        app.getSystemService(UiModeManager::class.java).enableCarMode(0)

        // The constructor binds and connects the browser, so the service exists from here on.
        val host = CarHost(app)
        println("Android Auto browse tree ($mode mode):")
        host.tree().forEach { println("  $it") }

        // Steps are consumed left to right; each command takes its own argument(s) off the front
        // of the list.
        while (args.isNotEmpty()) {
            val command = args.removeAt(0)
            // Counts taken before the step, so only what this step caused is printed after it.
            val commandsBefore = host.commands.size
            val eventsBefore = FirebaseAnalytics.getInstance(app).loggedEvents.size
            when (command) {
                "play-from-id", "play-from-search", "media-button" -> {
                    // A command that needs an argument fails when the list is empty.
                    val argument = args.removeFirstOrNull() ?: throw IllegalArgumentException("$command needs an argument")
                    println("Car sends: $command $argument")
                    host.transport(command, argument)
                }
                "lock-screen" -> {
                    val button = args.removeFirstOrNull()
                    val player = args.removeFirstOrNull()
                    // Both words must be given and valid, e.g. "lock-screen stop podcast".
                    require(button in listOf("play", "stop") && player in listOf("live", "podcast")) { "lock-screen <play|stop> <live|podcast>" }
                    println("Lock screen: $button on the $player notification")
                    val receiver = if (player == "live") NotificationPlayerBroadcastReceiver::class.java else NotificationPodcastPlayerBroadcastReceiver::class.java
                    // The action ends in the uppercased button, e.g. ..._STOP, and setClass makes
                    // the broadcast explicit to the chosen receiver.
                    app.sendBroadcast(Intent("com.quarotor.hot975online.BROADCAST_PLAYER_${button!!.uppercase()}").setClass(app, receiver))
                    // Idling delivers the broadcast; any service start it asked for then runs
                    // through the car host.
                    shadowOf(Looper.getMainLooper()).idle()
                    host.runStartedServices()
                }
                else -> {
                    println("Car sends: $command")
                    host.transport(command)
                }
            }
            // Prints "(none)" when the step started no service.
            host.commands.drop(commandsBefore).ifEmpty { listOf("(none)") }.forEach { println("  service command: $it") }
            FirebaseAnalytics.getInstance(app).loggedEvents.drop(eventsBefore).forEach { event ->
                println("  analytics: ${event.getString("event_name")} " + event.keySet().filter { it != "event_name" }.sorted().joinToString { "$it=${event.get(it)}" })
            }
            println("  now: ${host.playing()}")
        }
    }
}
