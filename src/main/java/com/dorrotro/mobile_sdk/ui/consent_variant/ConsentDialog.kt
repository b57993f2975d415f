package com.dorrotro.mobile_sdk.ui.consent_variant

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.util.DorrotroLogger

/**
 * 🎯 ConsentDialog - Consent Management Interface
 *
 * ## 🚀 Quick Start
 * ```kotlin
 * // Simple dialog display
 * ConsentDialog.Builder(context, consentManager)
 *     .showAsDialog(supportFragmentManager)
 *
 * // With custom colors
 * ConsentDialog.Builder(context, consentManager)
 *     .setBackgroundColor(Color.WHITE)
 *     .setTextColor(Color.BLACK)
 *     .showAsDialog(fragmentManager)
 * ```
 *
 * ## 📋 Builder Methods
 * - `Builder(context, consentManager)` - Create builder instance
 * - `.setOnConsentResultListener(listener)` - Handle consent actions via callbacks
 * - `.setBackgroundColor(color)` - Dialog background color
 * - `.setTextColor(color)` - Text content color
 * - `.setAccentColor(color)` - Accent/highlight color
 * - `.setPositiveColor(color)` - Accept button background
 * - `.setNegativeColor(color)` - Cancel button background
 * - `.setPositiveTextColor(color)` - Accept button text
 * - `.setNegativeTextColor(color)` - Cancel button text
 * - `.setContainerId(id)` - Container ID for embedded display
 *
 * ## 🎨 Display Methods
 * - `.showAsDialog(fragmentManager)` - Modal dialog
 * - `.showAsFragment(fragmentManager)` - Embedded fragment
 * - `.showAsBottomSheet(fragmentManager)` - Bottom sheet overlay
 */
class ConsentDialog private constructor(builder: Builder) {

    private val context: Context = builder.context
    private val consentManager: ConsentManager = builder.consentManager
    private val onConsentResultListener: OnConsentResultListener? = builder.onConsentResultListener
    private val backgroundColor: Int? = builder.backgroundColor
    private val textColor: Int? = builder.textColor
    private val accentColor: Int? = builder.accentColor
    private val positiveColor: Int? = builder.positiveColor
    private val negativeColor: Int? = builder.negativeColor
    private val positiveTextColor: Int? = builder.positiveTextColor
    private val negativeTextColor: Int? = builder.negativeTextColor
    /**
     * The container id is always set on the UI manager, even for dialog and bottom-sheet modes. It
     * defaults to android.R.id.content.
     */
    private val container: Int = builder.container
    /**
     * This value stays null because setDataStoragePolicyLink never assigns it, and show never
     * reads it.
     */
    private val policyLink: String? = builder.policyLink

    /**
     * Display the consent UI.
     */
    fun show(fragmentManager: FragmentManager, displayMode: DisplayMode) {
        // The UI manager comes from getInstance, and the container id, colors and listener are set
        // on it before showConsentDialog. Calling showConsentDialog first would display the UI
        // before these settings are applied.
        val uiManager =
            DorrotroUiManager.getInstance(context, fragmentManager, consentManager)

        uiManager.setContainerId(container)
        val customColorsBundle = Bundle()

        backgroundColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting backgroundColor: ${it}")
            // Colors are stored under fixed keys, for example "backgroundColor", and only for the
            // colors that were set. Code reading the bundle has to handle any key being absent.
            customColorsBundle.putInt("backgroundColor", it)
        }
        textColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting textColor: ${it}")
            customColorsBundle.putInt("textColor", it)
        }
        accentColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting accentColor: ${it}")
            customColorsBundle.putInt("accentColor", it)
        }
        positiveColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting positiveColor: ${it}")
            customColorsBundle.putInt("positiveColor", it)
        }
        negativeColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting negativeColor: ${it}")
            customColorsBundle.putInt("negativeColor", it)
        }
        positiveTextColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting positiveTextColor: ${it}")
            customColorsBundle.putInt("positiveTextColor", it)
        }
        negativeTextColor?.let {
            DorrotroLogger.d("ConsentDialog: Setting negativeTextColor: ${it}")
            customColorsBundle.putInt("negativeTextColor", it)
        }
        DorrotroLogger.d("ConsentDialog: customColors bundle size: ${customColorsBundle.size()}")
        // Custom colors are passed to the UI manager only when at least one color was set. With no
        // colors set, setCustomColors is never called and the UI keeps whatever colors the manager
        // already has.
        if (customColorsBundle.size() > 0) {
            uiManager.setCustomColors(customColorsBundle)
        }
        // The stored-consent listener is registered only when a result listener was given. Without
        // one, this show call sets no callback on the UI manager.
        onConsentResultListener?.let { listener ->
            uiManager.setOnConsentStoredListener(object : ConsentManager.OnConsentStoredListener() {
                // Consent limited to essential and opt-out categories counts as a rejection
                private fun isUserRejection(categories: Set<Category>): Boolean {
                    // A set of at most two categories drawn only from Essential and OptOut counts
                    // as a rejection. An empty set also passes, so storing no categories reports
                    // onDeny rather than onAccept with an empty list.
                    return categories.size <= 2 && categories.all { cat ->
                        cat == Category.Essential || cat == Category.OptOut
                    }
                }

                override fun onSuccess(categories: Set<Category>) {
                    // onAccept receives a copy of the stored categories as a list. For example,
                    // {Essential, Analytics} is reported as accepted because Analytics is neither
                    // Essential nor OptOut.
                    if (isUserRejection(categories)) listener.onDeny()
                    else listener.onAccept(ArrayList(categories))
                }

                // Any failure to store consent is reported as a denial. The throwable is not
                // passed on, so the listener cannot tell a failure from a real rejection.
                override fun onFailure(throwable: Throwable) {
                    listener.onDeny()
                }

                // Pending consent is reported through the same accept/deny rule as success, so the
                // listener cannot tell a pending store from a completed one.
                override fun onPending(categories: Set<Category>) {
                    if (isUserRejection(categories)) listener.onDeny()
                    else listener.onAccept(ArrayList(categories))
                }
            })
        }

        // Expired consent is cleared before the UI is shown, so the dialog always starts from
        // consent that is still valid.
        consentManager.clearExpiredConsent()

        uiManager.showConsentDialog(displayMode)
    }

    /**
     * Callback interface for handling consent actions.
     *
     */
    interface OnConsentResultListener {
        /**
         * Called when the user consents to categories beyond essential and opt-out.
         * @param consentedTo List of consent categories the user accepted
         */
        fun onAccept(consentedTo: List<Category>)

        /**
         * Called when the user rejects all non-essential consent categories or storing consent fails.
         */
        fun onDeny()
    }

    /**
     * 🚀 Builder for configuring and showing the consent UI.
     *
     */
    class Builder(val context: Context, val consentManager: ConsentManager) {

        internal var onConsentResultListener: OnConsentResultListener? = null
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
         * The default container is the activity's content root, so showAsFragment works without
         * calling setContainerId.
         */
        internal var container: Int = android.R.id.content
            private set
        internal var policyLink: String? = null
            private set


        /**
         * 🎯 Handle consent actions via callbacks.
         *
         */
        fun setOnConsentResultListener(listener: OnConsentResultListener) = apply {
            this.onConsentResultListener = listener
        }

        /**
         * @deprecated This method has no effect. The policy link is now managed through the Dorrotro dashboard configuration.
         */
        @Deprecated(
            message = "This method has no effect. The policy link is now managed through the Dorrotro dashboard configuration.",
            level = DeprecationLevel.WARNING
        )
        /**
         * The link is only logged and then discarded. The builder's state does not change and the
         * builder is still returned so calls can be chained.
         */
        fun setDataStoragePolicyLink(link: String) = apply {
            // This method no longer has any effect as the policy link is managed via the Dorrotro dashboard
            // The link parameter is ignored
            DorrotroLogger.w("setDataStoragePolicyLink is deprecated. Ignoring link set: $link")
        }

        /**
         * 🎨 Set the dialog background color.
         *
         */
        fun setBackgroundColor(color: Int) = apply {
            this.backgroundColor = color
        }

        /**
         * 📝 Set the text content color.
         */
        fun setTextColor(color: Int) = apply {
            this.textColor = color
        }

        /**
         * ✨ Set the accent/highlight color.
         *
         */
        fun setAccentColor(color: Int) = apply {
            this.accentColor = color
        }

        /**
         * ✅ Set the Accept button background color.
         */
        fun setPositiveColor(color: Int) = apply {
            this.positiveColor = color
        }

        /**
         * ❌ Set the Cancel button background color.
         */
        fun setNegativeColor(color: Int) = apply {
            this.negativeColor = color
        }

        /**
         * 📝 Set the Accept button text color.
         *
         */
        fun setPositiveTextColor(color: Int) = apply {
            this.positiveTextColor = color
        }

        /**
         * 📝 Set the Cancel button text color.
         */
        fun setNegativeTextColor(color: Int) = apply {
            this.negativeTextColor = color
        }

        /**
         * 📦 Set the container ID for embedded display.
         *
         * Defaults to `android.R.id.content`.
         */
        fun setContainerId(id: Int) = apply {
            this.container = id
        }

        /**
         * 🎯 Build the ConsentDialog instance.
         *
         */
        private fun build(): ConsentDialog = ConsentDialog(this)

        /**
         * 🚀 Show as a modal dialog.
         */
        fun showAsDialog(fragmentManager: FragmentManager) {
            build().show(fragmentManager, DisplayMode.DIALOG)
        }

        /**
         * 🚀 Show as an embedded Fragment.
         *
         * Uses the container specified via [setContainerId].
         */
        fun showAsFragment(fragmentManager: FragmentManager) {
            build().show(fragmentManager, DisplayMode.FRAGMENT)
        }

        /**
         * Show as a bottom sheet.
         */
        fun showAsBottomSheet(fragmentManager: FragmentManager) {
            build().show(fragmentManager, DisplayMode.BOTTOM_SHEET)
        }


        /**
         * These argument keys are declared here but not read anywhere in this class.
         */
        companion object {
            const val ARG_CONSENT_MANAGER = "consent_manager"
            const val ARG_TRANSLATED_BUNDLE = "translated_bundle"
            const val ARG_CUSTOM_COLORS = "custom_colors"
        }
    }
}
