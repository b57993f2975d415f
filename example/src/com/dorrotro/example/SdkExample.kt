package com.dorrotro.example

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dorrotro.standin.ConsentServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The SDK example: HostActivity, a host app's activity, on a Robolectric phone, against the
 * consent server stand-in. Arguments: the display mode (dialog, bottom-sheet, fragment or
 * categories) and, optionally, the text of a button to press.
 */
fun main(args: Array<String>) {
    // JUnitCore creates the test class itself, so arguments travel as JVM-wide system properties;
    // the defaults are "dialog" and "" (press nothing).
    System.setProperty("example.mode", args.getOrElse(0) { "dialog" })
    System.setProperty("example.press", args.getOrElse(1) { "" })
    val result = JUnitCore().run(SdkExampleRun::class.java)
    result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
    // Exit code 0 if the test passed, 1 otherwise.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * NATIVE graphics make View.draw produce real pixels for the screenshots; the qualifiers give a
 * 411×891 dp screen at xhdpi (2 px per dp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SdkExampleRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val mode = System.getProperty("example.mode")!!
        val press = System.getProperty("example.press")!!
        // Checked before the server or the activity starts.
        require(mode in listOf("dialog", "bottom-sheet", "fragment", "categories")) { "Unknown display mode: $mode" }
        val server = ConsentServer.shared()
        println("Consent server stand-in at ${server.baseUrl()}")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // WorkManager and the network are set up before the activity creates its ConsentManager.
        HostDevice.startWorkManager(app)
        HostDevice.setNetwork(app, true)

        val intent = Intent(app, HostActivity::class.java).putExtra("mode", mode)
        val activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
        val manager = activity.consentManager
        // Runs frames while the state is neither ready nor error, up to 20 s.
        settleUntil { !manager.managerState.value.isReady() && !manager.managerState.value.isError() }
        // Then waits until some text appears, i.e. until the coroutine has opened the UI.
        settleUntil { roots().flatMap(::texts).isEmpty() }
        println("ConsentManager state: ${manager.managerState.value::class.simpleName}" +
            " (config ${manager.currentConfigId()}, country ${manager.getCountryCode()}, variant ${manager.getVariant()}, IAB ${manager.isIabActive()})")
        printScreen("On screen ($mode)")
        screenshot("sdk-$mode", activity)

        if (press.isNotEmpty()) {
            println("Pressing \"$press\"")
            // Records and screen text are noted before the press, so the wait can detect a change.
            val records = server.records().size
            val screen = roots().flatMap(::texts)
            // Takes the first node with that text; performScrollTo throws when the node is not in
            // a scrollable container, so its failure is ignored and the click still happens.
            compose.onAllNodesWithText(press).onFirst().apply { runCatching { performScrollTo() } }.performClick()
            settle(60)
            // Until the press opened another screen, or closed the UI and its record reached the server.
            settleUntil { server.records().size == records && roots().flatMap(::texts).let { it == screen || it.isEmpty() } }
            println("Consented categories: ${manager.getConsentedCategories().map { it.key }}")
            println("TCF string: ${manager.getTcfString()}")
            server.records().drop(records).forEach { println("Recorded on the server: $it") }
            printScreen("On screen after the press")
            screenshot("sdk-$mode-after", activity)
        }
        activity.finish()
    }

    private fun com.dorrotro.mobile_sdk.ConsentManager.currentConfigId() = getCurrentConfig().configId

    /** Runs frames while the condition holds, for at most the given seconds, then 30 frames more. */
    private fun settleUntil(seconds: Int = 20, condition: () -> Boolean) {
        // With the default 20 s, the deadline is 20,000 ms from now; the loop ends on whichever
        // comes first, false condition or deadline, and 30 frames follow either way.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (condition() && System.currentTimeMillis() < end) {
            settle(1)
            Thread.sleep(10)
        }
        settle(30)
    }

    /**
     * Runs the device's frames, 16 ms apart, then Compose until it is idle: Compose runs on the
     * test rule's clock, which waitForIdle advances as far as the screen's work needs.
     */
    private fun settle(frames: Int) {
        // Each idleFor moves the paused main looper's clock 16 ms and runs what falls due, so
        // settle(60) covers about 960 ms of device time.
        repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        compose.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> {
        val config = node.config
        // Text values of a node are joined with spaces; a node without them has none of its own.
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val own = if (text.isNullOrBlank()) emptyList() else {
            // Role.Button gives "button", any other clickable node gives "link", and the rest give
            // "text".
            val kind = when {
                config.getOrNull(SemanticsProperties.Role) == Role.Button -> "button"
                config.contains(SemanticsActions.OnClick) -> "link"
                else -> "text"
            }
            listOf("[$kind] $text")
        }
        // E.g. a node with Role.Switch in state On gives "[switch on]", and one without a role
        // gives "[toggle off]".
        val toggle = config.getOrNull(SemanticsProperties.ToggleableState)?.let { listOf("[${config.getOrNull(SemanticsProperties.Role)?.toString()?.lowercase() ?: "toggle"} ${it.name.lowercase()}]") } ?: emptyList()
        // Depth-first: a node's own entries come before its children's.
        return own + toggle + node.children.flatMap(::texts)
    }

    /**
     * With no Compose root this returns an empty list instead of failing.
     */
    private fun roots() = compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false)

    private fun printScreen(title: String) {
        println("$title:")
        roots().flatMap(::texts).ifEmpty { listOf("(no consent UI)") }.forEach { println("  $it") }
    }

    /** Saves the top window, the consent UI's or else the activity's, as drawn, as a PNG. */
    private fun screenshot(name: String, activity: HostActivity) {
        // Relative to the working directory.
        val file = File("target/example/$name.png").absoluteFile
        file.parentFile.mkdirs()
        // The last root is taken as the top window; with no Compose root, the activity's decor
        // view is drawn instead.
        val window = (roots().lastOrNull()?.root as ViewRootForTest?)?.view?.rootView ?: activity.window.decorView
        // The bitmap has the window's pixel size, which must be positive for createBitmap.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file (${bitmap.width}x${bitmap.height})")
    }
}
