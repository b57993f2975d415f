/*
 * Configures and launches the consent categories UI. A caller fills in a Builder with a
 * stored-consent listener, a container id and optional color overrides. One of the showAs methods
 * then builds a new instance and shows it in the chosen DisplayMode. On construction, each color
 * is resolved once from its builder override or the configured palette. show passes the container
 * and listener to DorrotroUiManager before asking it to display the categories.
 */
package com.dorrotro.mobile_sdk.ui.consent_categories

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.data.model.DEFAULT_CONFIG
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.util.parseColorSafely
import kotlin.DeprecationLevel

/**
 * Shows the categories UI through DorrotroUiManager. Colors are resolved once, when the instance is
 * built, from the builder or the configured palette.
 */
class StoragePreferenceDialog private constructor(builder: Builder) {
    private val context: Context = builder.context
    private val consentManager: ConsentManager = builder.consentManager
    private val onConsentStoredListener: ConsentManager.OnConsentStoredListener? = builder.onConsentStoredListener
    private val container: Int = builder.container
    /**
     * These are assigned only in init, and each is always set, so no color is left unresolved
     * after construction.
     */
    private var backgroundColor: Int
    private var textColor: Int
    private var accentColor: Int
    private var positiveColor: Int
    private var negativeColor: Int
    private var positiveTextColor: Int
    private var negativeTextColor: Int

    init {
        // Colors set on the builder win; otherwise the configured palette is used, falling back to the default config.
        val palette = consentManager.safeConfig.palette
        // For example, after setBackgroundColor(Color.BLACK) the palette's info dialog background
        // is never parsed. With no override, the configured value is parsed, and DEFAULT_CONFIG's
        // value is passed as the fallback.
        backgroundColor = builder.backgroundColor ?: parseColorSafely(palette.infoDialogBackgroundColor, DEFAULT_CONFIG.palette.infoDialogBackgroundColor)
        textColor = builder.textColor ?: parseColorSafely(palette.infoDialogForegroundColor, DEFAULT_CONFIG.palette.infoDialogForegroundColor)
        accentColor = builder.accentColor ?: parseColorSafely(palette.linkColor, DEFAULT_CONFIG.palette.linkColor)
        positiveColor = builder.positiveColor ?: parseColorSafely(palette.buttonBackgroundColor, DEFAULT_CONFIG.palette.buttonBackgroundColor)
        negativeColor = builder.negativeColor ?: parseColorSafely(palette.buttonDenyBackgroundColor, DEFAULT_CONFIG.palette.buttonDenyBackgroundColor)
        positiveTextColor = builder.positiveTextColor ?: parseColorSafely(palette.buttonForegroundColor, DEFAULT_CONFIG.palette.buttonForegroundColor)
        negativeTextColor = builder.negativeTextColor ?: parseColorSafely(palette.buttonDenyForegroundColor, DEFAULT_CONFIG.palette.buttonDenyForegroundColor)
    }

    /**
     * The caller picks the display mode; the Builder's showAs methods pass DIALOG, FRAGMENT or
     * BOTTOM_SHEET.
     */
    fun show(fragmentManager: FragmentManager, displayMode: DisplayMode) {
        val dorrotroUiManager = DorrotroUiManager.getInstance(context, fragmentManager, consentManager)
        // The container and listener are set on the manager before showCategoriesUi, so the UI is
        // shown with this instance's settings.
        dorrotroUiManager.setContainerId(container)
        val onConsentStoredListener = this.onConsentStoredListener
        // When no listener was given, setOnConsentStoredListener is not called at all.
        if (onConsentStoredListener != null) {
            dorrotroUiManager.setOnConsentStoredListener(onConsentStoredListener)
        }
        dorrotroUiManager.showCategoriesUi(displayMode)
    }

    class Builder(val context: Context, val consentManager: ConsentManager) {
        /**
         * Each setting can be changed only through the fluent setters below. A null color means no
         * override, and the palette value is used instead.
         */
        internal var onConsentStoredListener: ConsentManager.OnConsentStoredListener? = null
            private set
        internal var backgroundColor: Int? = null
            private set
        internal var textColor: Int? = null
            private set
        internal var accentColor: Int? = null
            private set
        internal var positiveColor: Int? = null
            private set
        internal var negativeColor: Int? = null
            private set
        internal var positiveTextColor: Int? = null
            private set
        internal var negativeTextColor: Int? = null
            private set

        /**
         * Without setContainerId, the activity's root content view is the container.
         */
        internal var container: Int = android.R.id.content
            private set

        fun setOnConsentStoredListener(listener: ConsentManager.OnConsentStoredListener): Builder = apply {
            onConsentStoredListener = listener
        }

        @Deprecated(
            message = "This method has no effect. The policy link is now managed through the Example Vendor dashboard configuration.",
            level = DeprecationLevel.WARNING
        )
        /**
         * The link is discarded. Returning the builder keeps existing call chains compiling.
         */
        fun setDataStoragePolicyLink(link: String): Builder = apply { }

        fun setBackgroundColor(color: Int): Builder = apply {
            backgroundColor = color
        }

        fun setTextColor(color: Int): Builder = apply {
            textColor = color
        }

        fun setAccentColor(color: Int): Builder = apply {
            accentColor = color
        }

        fun setPositiveColor(color: Int): Builder = apply {
            positiveColor = color
        }

        fun setNegativeColor(color: Int): Builder = apply {
            negativeColor = color
        }

        fun setPositiveTextColor(color: Int): Builder = apply {
            positiveTextColor = color
        }

        fun setNegativeTextColor(color: Int): Builder = apply {
            negativeTextColor = color
        }

        fun setContainerId(id: Int): Builder = apply {
            container = id
        }

        /**
         * Because build is private, instances come only from the showAs methods. Each call builds
         * a fresh instance and re-reads the palette at that moment.
         */
        private fun build(): StoragePreferenceDialog = StoragePreferenceDialog(this)

        /**
         * The same Builder can be shown repeatedly, since nothing in it is consumed by building.
         */
        fun showAsDialog(fragmentManager: FragmentManager) {
            build().show(fragmentManager, DisplayMode.DIALOG)
        }

        fun showAsFragment(fragmentManager: FragmentManager) {
            build().show(fragmentManager, DisplayMode.FRAGMENT)
        }

        fun showAsBottomSheet(fragmentManager: FragmentManager) {
            build().show(fragmentManager, DisplayMode.BOTTOM_SHEET)
        }
    }
}
