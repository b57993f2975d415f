/*
 * Restores a Fragment's consent UI across configuration changes. handleSaveInstanceState writes a
 * saved flag, the display mode name, a showing flag and an optional screen name into the outgoing
 * Bundle, and handleViewCreated reads them back when the view is created again. With no Bundle, or
 * no flag in it, the handler only waits for the consent manager's config in the fragment's
 * lifecycle scope. With the flag, it waits for the manager to leave its startup states. If the UI
 * was showing and that state allows it, it passes the mode and screen to an overridable hook.
 */
package com.dorrotro.mobile_sdk.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.ConsentManagerState
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Utility class for handling Android configuration changes across Fragment components.
 */
internal open class ConfigurationChangeHandler(
    private val fragment: Fragment,
    private val consentManager: ConsentManager
) {

    /**
     * Save and restore share these keys, so renaming one on only one side makes restoration read
     * defaults.
     */
    companion object {
        private const val KEY_UI_STATE_SAVED = "dorrotro_ui_state_saved"
        private const val KEY_DISPLAY_MODE = "dorrotro_display_mode"
        private const val KEY_WAS_SHOWING = "dorrotro_was_showing"
        private const val KEY_CURRENT_SCREEN = "dorrotro_current_screen"
    }
    
    /**
     * Handles Fragment.onViewCreated() to detect and handle configuration changes.
     */
    fun handleViewCreated(savedInstanceState: Bundle?) {
        // A null Bundle means first creation. A non-null one means recreation, but it may hold no
        // state written by this class.
        if (savedInstanceState != null) {
            handleStateRestoration(savedInstanceState)
        } else {
            handleInitialCreation()
        }
    }
    
    /**
     * Call from Fragment.onSaveInstanceState() to save UI state before configuration change.
     */
    fun handleSaveInstanceState(
        outState: Bundle,
        displayMode: DisplayMode,
        wasShowing: Boolean,
        currentScreen: String? = null
    ) {
        // This flag lets restoration tell a Bundle written here apart from one saved only by other
        // code.
        outState.putBoolean(KEY_UI_STATE_SAVED, true)
        outState.putString(KEY_DISPLAY_MODE, displayMode.name)
        outState.putBoolean(KEY_WAS_SHOWING, wasShowing)
        // A null screen writes no key, so restoration reads it back as null.
        currentScreen?.let { outState.putString(KEY_CURRENT_SCREEN, it) }
        
        DorrotroLogger.d("UI state saved: displayMode=$displayMode, wasShowing=$wasShowing, currentScreen=$currentScreen")
    }
    
    private fun handleStateRestoration(savedInstanceState: Bundle) {
        // The false default sends any Bundle without the flag down the first-creation path.
        val wasSaved = savedInstanceState.getBoolean(KEY_UI_STATE_SAVED, false)
        if (!wasSaved) {
            DorrotroLogger.d("No saved UI state found, handling as initial creation")
            handleInitialCreation()
            return
        }
        
        // Extract saved state
        val displayModeString = savedInstanceState.getString(KEY_DISPLAY_MODE)
        // An unknown enum name becomes null instead of throwing. A null mode then skips
        // restoration even when wasShowing is true.
        val displayMode = displayModeString?.let { 
            try { DisplayMode.valueOf(it) } catch (e: Exception) { null }
        }
        val wasShowing = savedInstanceState.getBoolean(KEY_WAS_SHOWING, false)
        val currentScreen = savedInstanceState.getString(KEY_CURRENT_SCREEN)
        
        DorrotroLogger.d("Restoring UI state: displayMode=$displayMode, wasShowing=$wasShowing, currentScreen=$currentScreen")
        
        // Wait for ConsentManager to reach a stable state
        fragment.lifecycleScope.launch {
            try {
                // first suspends until a state other than Uninitialized or Initializing arrives,
                // then stops collecting. If the fragment's lifecycle is destroyed first, the wait
                // is cancelled along with the lifecycle scope.
                val state = consentManager.managerState.first { 
                    it !is ConsentManagerState.Uninitialized && 
                    it !is ConsentManagerState.Initializing 
                }
                
                // Only Ready, Offline and Error with a fallback config can lead to restoration.
                // Every path also needs wasShowing and a parsed mode.
                when (state) {
                    is ConsentManagerState.Ready, is ConsentManagerState.Offline -> {
                        DorrotroLogger.d("ConsentManager ready after configuration change, state: $state")
                        
                        // If UI was showing, restore it appropriately
                        if (wasShowing) {
                            displayMode?.let { mode ->
                                restoreUIState(mode, currentScreen)
                            }
                        }
                    }
                    is ConsentManagerState.Error -> {
                        DorrotroLogger.w("ConsentManager in error state after configuration change: ${state.error.message}")
                        
                        // If we have fallback config, we can still try to restore UI
                        if (state.fallbackConfig != null && wasShowing) {
                            displayMode?.let { mode ->
                                restoreUIState(mode, currentScreen)
                            }
                        }
                    }
                    else -> {
                        // Any other settled state is only logged, and no UI is restored.
                        DorrotroLogger.w("Unexpected ConsentManager state during restoration: $state")
                    }
                }
                
            } catch (e: Exception) {
                // Failures are logged and swallowed, so a failed restoration leaves the fragment
                // without any restored UI.
                DorrotroLogger.e("Error during UI state restoration", e)
            }
        }
    }
    
    private fun handleInitialCreation() {
        // For initial creation, just wait for ConsentManager to be ready
        // The fragment will handle displaying its own content
        fragment.lifecycleScope.launch {
            try {
                // The returned config is discarded. This call only waits and then logs readiness.
                consentManager.awaitConfig()
                DorrotroLogger.d("ConsentManager ready for initial UI creation")
            } catch (e: Exception) {
                DorrotroLogger.e("Error during initial ConsentManager wait", e)
            }
        }
    }
    
    private fun restoreUIState(displayMode: DisplayMode, currentScreen: String?) {
        DorrotroLogger.i("UI state restoration requested: displayMode=$displayMode, currentScreen=$currentScreen")
        
        // The hook runs inside the lifecycleScope coroutine, which uses the main dispatcher, so
        // overrides can touch views.
        onUIStateRestoreRequested(displayMode, currentScreen)
    }
    
    /**
     * Called when conditions are right to restore the UI state.
     */
    protected open fun onUIStateRestoreRequested(displayMode: DisplayMode, currentScreen: String?) {
        // The default only logs, so subclasses must override this for restoration to have any
        // effect.
        DorrotroLogger.d("Default UI state restoration - override in specific fragment for custom behavior")
    }
}

/**
 * Extension function to easily create ConfigurationChangeHandler for Fragments.
 */
internal fun Fragment.createConfigurationChangeHandler(
    consentManager: ConsentManager
): ConfigurationChangeHandler {
    // This builds the base class, whose hook only logs. Callers who need visible restoration must
    // subclass the handler instead.
    return ConfigurationChangeHandler(this, consentManager)
}
