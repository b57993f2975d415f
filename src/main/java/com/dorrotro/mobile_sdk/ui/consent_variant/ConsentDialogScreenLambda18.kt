package com.dorrotro.mobile_sdk.ui.consent_variant

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dorrotro.mobile_sdk.ui.DisplayMode
import kotlin.jvm.functions.Function2

/**
 * Holds everything needed to re-run consentDialogScreenSection as a two-argument composable, for
 * example when that section is restarted.
 */
internal class ConsentDialogScreenLambda18(
    private val modifier: Modifier,
    private val model: RootConsentViewModel,
    private val text: String,
    private val items: List<*>,
    private val onAction4: () -> Unit,
    private val onValue5: Function1<*, Unit>,
    private val onValue6: Function1<*, Unit>,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onValue11: Function1<*, Unit>,
    private val mode: DisplayMode,
    private val changed: Int,
    private val changed1: Int,
    private val defaultsMask: Int
) : Function2<Composer, Int, Any> {
    /**
     * The stored changed, changed1 and defaultsMask are passed unchanged; only the composer and
     * changedFlags come from this call.
     */
    public override fun invoke(composer: Composer, changedFlags: Int): Any  {
        return consentDialogScreenSection(modifier, model, text, items, onAction4, onValue5, onValue6, onAction7, onAction8, onAction9, onAction10, onValue11, mode, changed, changed1, defaultsMask, composer, changedFlags)
    }
}
