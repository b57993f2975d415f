package com.dorrotro.mobile_sdk.ui

import android.os.Bundle

/**
 * Interface providing configuration change awareness capabilities to UI components.
 */
internal interface ConfigurationChangeAware {
    /**
     * Handler for configuration changes.
     */
    val configurationChangeHandler: ConfigurationChangeHandler
    
    /**
     * Call this from Fragment.onViewCreated() to handle configuration changes.
     */
    fun onConfigurationChangeViewCreated(savedInstanceState: Bundle?) {
        // A null bundle means a fresh creation, while a non-null one goes through restoration
        // checks before any UI is restored.
        configurationChangeHandler.handleViewCreated(savedInstanceState)
    }
    
    /**
     * Call this from Fragment.onSaveInstanceState() to preserve UI state.
     */
    fun onConfigurationChangeSaveInstanceState(
        outState: Bundle,
        displayMode: DisplayMode,
        wasShowing: Boolean,
        currentScreen: String? = null
    ) {
        // The display mode and showing flag are always written, and the current screen is stored
        // only when non-null.
        configurationChangeHandler.handleSaveInstanceState(outState, displayMode, wasShowing, currentScreen)
    }
}
