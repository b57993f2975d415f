package com.dorrotro.mobile_sdk.ui

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentBottomSheetFragment
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialogFragment
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentFullscreenFragment
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Internal manager responsible for managing all Dorrotro SDK UI window instances.
 * This class centralizes logic for showing/dismissing dialogs and screens,
 * supporting different display modes.
 * 
 * It is tied to a specific FragmentManager to support multiple independent Activities.
 */
internal class DorrotroUiManager private constructor(
    private val context: Context,
    private val fragmentManager: FragmentManager,
    private val consentManager: ConsentManager
) : LifecycleEventObserver {

    private var currentDisplayMode: DisplayMode = DisplayMode.DIALOG

    private var storedListener: ConsentManager.OnConsentStoredListener? = null

    // Custom colors to apply to Dorrotro UI components
    private var customColors: Bundle? = null

    private var currentContainerId: Int = android.R.id.content

    /**
     * Null when the context is not a FragmentActivity; then no ViewModel is created, navigation
     * events are never observed, and state is neither saved nor restored.
     */
    private val fragmentActivity = context as? FragmentActivity

    /**
     * ViewModel for the consent flow, shared across all Dorrotro fragments.
     */
    private val consentFlowViewModel: ConsentFlowViewModel? by lazy {
        // Scoped to the activity, so every Dorrotro fragment in it gets the same ViewModel instance.
        fragmentActivity?.let {
            val viewModelProvider = ViewModelProvider(
                it,
                SavedStateViewModelFactory(it.application, it)
            )
            viewModelProvider[ConsentFlowViewModel::class.java]
        }
    }

    private val CONSENT_DIALOG_TAG = "DorrotroConsentDialog"
    private val CONSENT_BOTTOM_SHEET_TAG = "DorrotroConsentBottomSheet"
    private val CONSENT_FRAGMENT_TAG = "DorrotroConsentFragment"
    private val ARG_OPENED_FROM_DIALOG = "opened_from_dialog"

    // References to currently active UI components
    private var currentDialogFragment: DialogFragment? = null
    private var currentFullscreenFragmentTag: String? = null

    /**
     * The lookups below run after registration so that a manager rebuilt over an existing
     * FragmentManager still tracks consent UI already showing; when both tags are found, the
     * bottom sheet wins.
     */
    init {
        // Register this instance as a lifecycle observer
        (context as? FragmentActivity)?.lifecycle?.addObserver(this)

        // Set up navigation listeners
        setupNavigationListeners()

        // Attempt to find existing fragments if we are recreating
        fragmentManager.findFragmentByTag(CONSENT_DIALOG_TAG)?.let {
            currentDialogFragment = it as? DialogFragment
        }
        fragmentManager.findFragmentByTag(CONSENT_BOTTOM_SHEET_TAG)?.let {
            currentDialogFragment = it as? DialogFragment
        }
        if (fragmentManager.findFragmentByTag(CONSENT_FRAGMENT_TAG) != null) {
            currentFullscreenFragmentTag = CONSENT_FRAGMENT_TAG
        }
    }

    companion object {
        private const val STATE_DISPLAY_MODE = "dorrotro_display_mode"
        private const val STATE_DIALOG_TAG = "dorrotro_dialog_tag"
        private const val STATE_FULLSCREEN_TAG = "dorrotro_fullscreen_tag"

        private val instanceMap = mutableMapOf<FragmentManager, DorrotroUiManager>()

        internal fun getInstance(
            context: Context,
            fragmentManager: FragmentManager,
            consentManager: ConsentManager
        ): DorrotroUiManager {
            // One manager per FragmentManager; the context and consentManager passed on later
            // calls are ignored while an entry exists, which lasts until ON_DESTROY removes it.
            return instanceMap.getOrPut(fragmentManager) {
                DorrotroUiManager(context, fragmentManager, consentManager)
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                val activity = source as? FragmentActivity
                if (activity != null) {
                    // Restore state
                    val registry = activity.savedStateRegistry
                    // The registry key doubles as the bundle key for the mode; null means there is
                    // no restored state, so the defaults stay.
                    val savedStateBundle = registry.consumeRestoredStateForKey(STATE_DISPLAY_MODE)
                    if (savedStateBundle != null) {
                        // valueOf throws if the saved name matches no DisplayMode constant.
                        currentDisplayMode = DisplayMode.valueOf(savedStateBundle.getString(STATE_DISPLAY_MODE, DisplayMode.DIALOG.name))

                        val dialogTag = savedStateBundle.getString(STATE_DIALOG_TAG)
                        if (dialogTag != null) {
                            fragmentManager.findFragmentByTag(dialogTag)?.let {
                                currentDialogFragment = it as? DialogFragment
                            }
                        }

                        savedStateBundle.getString(STATE_FULLSCREEN_TAG)?.let {
                            currentFullscreenFragmentTag = it
                        }
                    }

                    // Register provider for saving
                    registry.registerSavedStateProvider(STATE_DISPLAY_MODE) {
                        val outState = Bundle()
                        outState.putString(STATE_DISPLAY_MODE, currentDisplayMode.name)
                        outState.putString(STATE_DIALOG_TAG, currentDialogFragment?.tag)
                        outState.putString(STATE_FULLSCREEN_TAG, currentFullscreenFragmentTag)
                        outState
                    }
                }
            }
            // The map entry is removed first so a later getInstance for this FragmentManager
            // builds a fresh manager instead of reusing this destroyed one.
            Lifecycle.Event.ON_DESTROY -> {
                // Remove this instance from the map
                instanceMap.remove(fragmentManager)

                cleanupAllUi()
                val activity = source as? FragmentActivity
                // Unregistering lets the next instance register the same key without the registry
                // rejecting a duplicate.
                activity?.savedStateRegistry?.unregisterSavedStateProvider(STATE_DISPLAY_MODE)
            }
            else -> {}
        }
    }

    /**
     * Sets a listener to receive callbacks when consent is stored.
     */
    fun setOnConsentStoredListener(listener: ConsentManager.OnConsentStoredListener) {
        storedListener = listener
    }

    /**
     * Sets custom colors for Dorrotro UI components.
     * @param colors Bundle containing color definitions keyed by Dorrotro's color constants
     */
    fun setCustomColors(colors: Bundle) {
        DorrotroLogger.d("DorrotroUiManager: Setting custom colors bundle with ${colors.size()} entries")
        colors.keySet().forEach { key ->
            DorrotroLogger.d("DorrotroUiManager: Custom color ${key} = ${colors.getInt(key)}")
        }
        customColors = colors
    }

    /**
     * Sets the container ID for fullscreen consent fragments.
     */
    fun setContainerId(containerId: Int) {
        currentContainerId = containerId
    }

    /**
     * Show the initial consent dialog or screen.
     */
    internal fun showConsentDialog(
        displayMode: DisplayMode,
        startOnPreferences: Boolean = false
    ) {
        // Only one Dorrotro UI is kept at a time; showing any mode first removes whatever is tracked.
        cleanupAllUi()  // Clean up any existing UIs
        
        // Create arguments for the dialog/fragment
        val args = Bundle().apply {
            putParcelable("consent_manager", consentManager)
            val translatedBundle = consentManager.loadedTranslations
            if (translatedBundle != null) {
                // Log successful dialog display with actual config info from currentConfig
                val currentConfig = consentManager.getCurrentConfig()
                DorrotroLogger.i("Consent dialog shown: " +
                           "config=${currentConfig.configId}, " +
                           "translations=${translatedBundle.getLocaleName()}, " +
                           "palette=${currentConfig.palette != null}")
            } else {
                // Translations are expected to be loaded before the UI is shown
                DorrotroLogger.e("DorrotroUiManager: No loaded translations available when showing dialog - this is unexpected")
            }
            // Stored even when null; the missing case is only logged, not blocked.
            putParcelable("translated_bundle", translatedBundle)
            putBoolean("start_on_preferences", startOnPreferences) // For starting both UIs at preferences page

            // Add custom colors if set
            customColors?.let { colors ->
                DorrotroLogger.d("DorrotroUiManager: Adding custom colors to args bundle")
                putBundle("custom_colors", colors)
            }

            // If we have a temporary listener, pass its ID
            storedListener?.let { listener ->
                val listenerId = UUID.randomUUID().toString()
                // The listener goes into a static holder under a random ID because the args bundle
                // carries only the ID string, not the listener itself.
                ConsentManager.CREATOR.storeListenerTemporarily(listenerId, listener)
                putString("listener_id", listenerId)
                // Cleared so the listener is handed to one shown UI only; later shows get no
                // listener_id unless it is set again.
                storedListener = null // Clear after storing
            }
        }
        
        when (displayMode) {
            DisplayMode.DIALOG -> {
                // Show as a dialog
                val dialog = ConsentDialogFragment.newInstance(args)
                currentDialogFragment = dialog
                dialog.show(fragmentManager, CONSENT_DIALOG_TAG)
            }
            DisplayMode.FRAGMENT -> {
                // Show as a full-screen fragment
                val fragment = ConsentFullscreenFragment.newInstance(args)
                currentFullscreenFragmentTag = CONSENT_FRAGMENT_TAG

                fragmentManager.beginTransaction()
                    .replace(
                        currentContainerId,
                        fragment,
                        currentFullscreenFragmentTag
                    )
                    .addToBackStack(currentFullscreenFragmentTag)
                    .commitAllowingStateLoss()
            }
            DisplayMode.BOTTOM_SHEET -> {
                // Show as a bottom sheet dialog
                val bottomSheet = ConsentBottomSheetFragment.newInstance(args)
                currentDialogFragment = bottomSheet
                bottomSheet.show(fragmentManager, CONSENT_BOTTOM_SHEET_TAG)
            }
        }
        
        // Recorded after showing so showCategoriesUi reuses the last mode by default.
        currentDisplayMode = displayMode
    }

    /**
     * Show the categories UI.
     * @param displayMode Optional display mode override
     */
    internal fun showCategoriesUi(displayMode: DisplayMode = currentDisplayMode) {
        // Show the consent UI with preferences screen active
        showConsentDialog(
            displayMode,
            startOnPreferences = true
        )
    }

    private fun dismissAll() {
        // Close all Dorrotro UI
        cleanupAllUi()
    }

    /**
     * Set up listeners to handle navigation events from various parts of the UI.
     */
    private fun setupNavigationListeners() {
        consentFlowViewModel?.let { viewModel ->
            fragmentActivity?.let { activity ->
                viewModel.navigateToCategoriesEvent
                    .flowWithLifecycle(activity.lifecycle)
                    .onEach {
                        DorrotroLogger.d("DorrotroUiManager: Received navigation to categories event")
                        showCategoriesUi()
                    }
                    .launchIn(activity.lifecycleScope)
                viewModel.dismissSpecificDialogEvent
                    .flowWithLifecycle(activity.lifecycle)
                    .onEach { dialogType ->
                        when (dialogType) {
                            // All three types end up the same way, closing the whole flow.
                            ConsentFlowViewModel.DialogType.ALL,
                            ConsentFlowViewModel.DialogType.INITIAL,
                            ConsentFlowViewModel.DialogType.CATEGORIES -> {
                                // Dismiss the whole flow for every dialog type
                                DorrotroLogger.d("Dismissing specific dialog type: $dialogType - Triggering cleanupAllUi")
                                cleanupAllUi()
                            }
                        }
                    }
                    .launchIn(activity.lifecycleScope)
                viewModel.dismissWholeFlowEvent
                    .flowWithLifecycle(activity.lifecycle)
                    .onEach {
                        // Dismiss the whole flow
                        dismissAll()
                    }
                    .launchIn(activity.lifecycleScope)
            }
        }
    }

    internal fun dismissAllUi() {
        cleanupAllUi()
    }

    private fun cleanupAllUi() {
        // Dismiss dialog if present - check state before dismissing
        currentDialogFragment?.let { dialog ->
            if (dialog.isAdded && !dialog.isRemoving) {
                dialog.dismissAllowingStateLoss()
            }
        }
        // References are cleared even when nothing was dismissed, so a stale fragment is never
        // tracked again.
        currentDialogFragment = null
        
        // Remove fullscreen fragment if present. Popping the entry that showed it also brings
        // back the fragments it replaced.
        currentFullscreenFragmentTag?.let { tag ->
            fragmentManager.findFragmentByTag(tag)?.let { fragment ->
                if (fragment.isAdded && !fragment.isRemoving) {
                    fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }
        currentFullscreenFragmentTag = null
    }
}
