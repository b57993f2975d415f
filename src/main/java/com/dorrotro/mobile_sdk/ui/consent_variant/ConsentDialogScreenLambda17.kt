package com.dorrotro.mobile_sdk.ui.consent_variant

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.dorrotro.mobile_sdk.ui.DisplayMode
import kotlin.jvm.functions.Function3

/**
 * Captures the arguments of a column-scoped composable body so it can be passed where a
 * ColumnScope content lambda is expected. Argument order must match consentDialogScreenContent
 * exactly, since most parameters share the same types.
 */
internal class ConsentDialogScreenLambda17(private val mode: DisplayMode, private val text: String, private val model: RootConsentViewModel, private val context: Context, private val items: List<*>, private val onAction5: () -> Unit, private val flag: Boolean, private val onAction7: () -> Unit, private val onAction8: () -> Unit, private val onAction9: () -> Unit, private val onAction10: () -> Unit, private val onAction11: () -> Unit, private val onAction12: () -> Unit, private val onValue13: Function1<*, Unit>, private val onAction14: () -> Unit, private val onAction15: () -> Unit, private val state: State<*>, private val onValue17: Function1<*, Unit>) : Function3<ColumnScope, Composer, Int, Any> {
    /**
     * The ColumnScope, composer and changed flags are forwarded last, after all captured values.
     */
    public override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int): Any  {
        return consentDialogScreenContent(mode, text, model, context, items, onAction5, flag, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onValue13, onAction14, onAction15, state, onValue17, columnScope, composer, changed)
    }
}
