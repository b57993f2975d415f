package com.dorrotro.mobile_sdk.ui.consent_variant

import android.os.Bundle
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dorrotro.mobile_sdk.data.model.DEFAULT_CONFIG
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.ui.consent_categories.ConsentCategoriesScreen
import com.dorrotro.mobile_sdk.ui.theme.createColorSchemeFromPalette
import com.dorrotro.mobile_sdk.ui.theme.createDrawerColorSchemeFromPalette
import com.dorrotro.mobile_sdk.ui.third_parties.StoragePreferenceDisclosureScreen
import com.dorrotro.mobile_sdk.ui.third_parties.ThirdPartiesScreen
import com.dorrotro.mobile_sdk.util.DorrotroLogger

/**
 * Determines whether forward or backward navigation is occurring based on screen indices.
 *
 * **Design:**
 * - Forward: Moving to a later screen in the linear flow (drawer = 0, preferences = 1, third-parties = 2, storage-disclosures = 3)
 * - Backward: Moving to an earlier screen in the linear flow
 * - None: Same screen or no previous screen
 *
 * @param from Previous screen (null for initial)
 * @param to Target screen
 * @return NavigationDirection (FORWARD/BACKWARD/NONE)
 */
private fun determineNavigationDirection(from: ConsentScreen?, to: ConsentScreen): NavigationDirection {
    if (from == null) return NavigationDirection.NONE

    // Define logical navigation flow indices
    val screenIndices = listOf(
        ConsentScreen.DRAWER,
        ConsentScreen.PREFERENCES,
        ConsentScreen.THIRD_PARTIES,
        ConsentScreen.STORAGE_DISCLOSURES
    )

    // A screen absent from screenIndices gets -1 and so counts as earlier than every listed
    // screen. For example, going from an unlisted screen to DRAWER (-1 to 0) reads as FORWARD.
    val fromIndex = screenIndices.indexOf(from)
    val toIndex = screenIndices.indexOf(to)

    // Equal indices, including two unlisted screens (both -1), give NONE.
    return when {
        toIndex > fromIndex -> NavigationDirection.FORWARD
        toIndex < fromIndex -> NavigationDirection.BACKWARD
        else -> NavigationDirection.NONE
    }
}

/**
 * Content for the Dorrotro Consent UI.
 *
 * Picks the color scheme for the current screen, applies any custom colors from [bundle]
 * and hosts [RootConsentScreen] inside a [MaterialTheme].
 *
 * @param viewModel The shared ViewModel managing screen state and navigation
 * @param onDismissRequest Handler for dismiss requests
 * @param onPrivacyPolicyClick Handler for privacy policy link clicks
 * @param onAdditionalLinkClick Handler for additional links from the configuration
 * @param onDorrotroClick Handler for Powered by Dorrotro click events
 * @param displayMode Display mode for the consent UI (e.g. dialog or bottom sheet)
 * @param bundle Optional custom colors; a missing key or a value of 0 keeps the base color
 */
@Composable
fun DorrotroConsentUiContent(
    viewModel: RootConsentViewModel,
    onDismissRequest: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onAdditionalLinkClick: (String) -> Unit,
    onDorrotroClick: () -> Unit,
    displayMode: DisplayMode,
    bundle: Bundle? = null
) {
    val isDarkTheme = isSystemInDarkTheme()

    // Observe currentScreen state directly to ensure recomposition on navigation.
    val currentScreen = viewModel.currentScreen.collectAsState().value

    // Any exception while reading the config falls back to the default palette, so the UI still
    // renders without a usable config.
    val palette = try {
        viewModel.consentManager.getCurrentConfig().palette
    } catch (e: Exception) {
        DorrotroLogger.w("Failed to get palette from config, using default: ${e.message}")
        DEFAULT_CONFIG.palette
    }

    // PREFERENCES, THIRD_PARTIES and STORAGE_DISCLOSURES share the drawer scheme. Every other
    // screen, DRAWER included, uses the standard scheme. Because currentScreen is read here,
    // navigating also rebuilds the theme.
    val baseColorScheme = when (currentScreen) {
        ConsentScreen.PREFERENCES,
        ConsentScreen.THIRD_PARTIES,
        ConsentScreen.STORAGE_DISCLOSURES -> {
            createDrawerColorSchemeFromPalette(palette, isDarkTheme)
        }
        else -> {
            createColorSchemeFromPalette(palette, isDarkTheme)
        }
    }
    // A null or empty bundle uses the base scheme unchanged. Otherwise each key overrides only the
    // roles it maps to.
    val finalColorScheme = if (bundle != null && !bundle.isEmpty) {
        DorrotroLogger.d("DorrotroConsentUiContent: Applying custom colors, bundle size: ${bundle.size()}")
        // Log all keys in the bundle to help debug
        bundle.keySet().forEach { key ->
            DorrotroLogger.d("DorrotroConsentUiContent: Found custom color $key = ${bundle.getInt(key)}")
        }

        // The value 0 means "no override", so fully transparent black (ARGB 0x00000000) can never
        // be chosen as a custom color. The same rule holds for every key below.
        val primaryColor = bundle.getInt("positiveColor", 0)
            .takeIf { it != 0 }
            ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding primary with positiveColor: $it") }
            ?.let { Color(it) }
            ?: baseColorScheme.primary

        val onPrimaryColor = bundle.getInt("positiveTextColor", 0)
            .takeIf { it != 0 }
            ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding onPrimary with positiveTextColor: $it") }
            ?.let { Color(it) }
            ?: baseColorScheme.onPrimary

        val secondaryColor = bundle.getInt("negativeColor", 0)
            .takeIf { it != 0 }
            ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding secondary with negativeColor: $it") }
            ?.let { Color(it) }
            ?: baseColorScheme.secondary

        val onSecondaryColor = bundle.getInt("negativeTextColor", 0)
            .takeIf { it != 0 }
            ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding onSecondary with negativeTextColor: $it") }
            ?.let { Color(it) }
            ?: baseColorScheme.onSecondary

        val backgroundColor = bundle.getInt("backgroundColor", 0)
            .takeIf { it != 0 }
            ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding background with backgroundColor: $it") }
            ?.let { Color(it) }
            ?: baseColorScheme.background

        // backgroundColor drives both background and surface, so they cannot be set independently.
        // In the same way, textColor below drives both onBackground and onSurface.
        val surfaceColor = bundle.getInt("backgroundColor", 0)
            .takeIf { it != 0 }
            ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding surface with backgroundColor: $it") }
            ?.let { Color(it) }
            ?: baseColorScheme.surface

        // Roles not listed here, such as error and outline colors, keep their base values.
        baseColorScheme.copy(
            primary = primaryColor,
            onPrimary = onPrimaryColor,
            secondary = secondaryColor,
            onSecondary = onSecondaryColor,

            // Surface colors
            background = backgroundColor,
            onBackground = bundle.getInt("textColor", 0)
                .takeIf { it != 0 }
                ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding onBackground with textColor: $it") }
                ?.let { Color(it) }
                ?: baseColorScheme.onBackground,
            surface = surfaceColor,
            onSurface = bundle.getInt("textColor", 0)
                .takeIf { it != 0 }
                ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding onSurface with textColor: $it") }
                ?.let { Color(it) }
                ?: baseColorScheme.onSurface,
            tertiary = bundle.getInt("accentColor", 0)
                .takeIf { it != 0 }
                ?.also { DorrotroLogger.d("DorrotroConsentUiContent: Overriding tertiary with accentColor: $it") }
                ?.let { Color(it) }
                ?: baseColorScheme.tertiary,
            )
    } else {
        DorrotroLogger.d("DorrotroConsentUiContent: No custom colors provided, using base color scheme")
        baseColorScheme
    }

    MaterialTheme(colorScheme = finalColorScheme) {
        RootConsentScreen(
            viewModel = viewModel,
            onDismissRequest = onDismissRequest,
            onPrivacyPolicyClick = onPrivacyPolicyClick,
            onAdditionalLinkClick = onAdditionalLinkClick,
            onDorrotroClick = onDorrotroClick,
            displayMode = displayMode
        )
    }
}

/**
 * The modal content and root container composable.
 *
 * This is the stable root that contains the `AnimatedContent` for switching
 * between different screens.
 *
 * The dialog/bottom-sheet host is responsible to handle the dismiss actions
 *
 * @param viewModel The view model managing screen state
 * @param onDismissRequest Handler for dismiss requests
 * @param onPrivacyPolicyClick Handler for Privacy Policy link clicks
 * @param onAdditionalLinkClick Handler for additional link clicks from the dynamic list
 * @param onDorrotroClick Handler for Powered by Dorrotro click events
 * @param displayMode Display mode for the consent UI (e.g. dialog or bottom sheet)
 */
@Composable
fun RootConsentScreen(
    viewModel: RootConsentViewModel,
    onDismissRequest: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onAdditionalLinkClick: (String) -> Unit,
    onDorrotroClick: () -> Unit,
    displayMode: DisplayMode
) {
    val currentScreen by viewModel.currentScreen.collectAsState()
    val configProperties by viewModel.configProperties.collectAsState()

    // Check if this is bottom sheet mode
    val isBottomSheetMode = displayMode == DisplayMode.BOTTOM_SHEET

    // Track previous screen for determining navigation direction
    var previousScreen by remember { mutableStateOf<ConsentScreen?>(null) }

    // Determine navigation direction based on screen indices
    val navigationDirection = remember(currentScreen) {
        // Runs only when currentScreen changes, so the direction is computed against the screen
        // from the previous change before previousScreen is overwritten. Swapping these two lines
        // would always compare a screen with itself and yield NONE. Writing previousScreen here
        // does not recompose by itself, because the remember block only re-runs on a new
        // currentScreen.
        val direction = determineNavigationDirection(previousScreen, currentScreen)
        previousScreen = currentScreen
        direction
    }

    // A dialog centers its content within the full area. A bottom sheet pins its content to the
    // top-left, because its container only fills the width.
    val boxAlignment = if (displayMode == DisplayMode.DIALOG) {
        Alignment.Center
    } else {
        Alignment.TopStart
    }

    // Set modifier based on display mode
    val boxMod = when (displayMode) {
        DisplayMode.DIALOG -> Modifier.fillMaxSize()
        DisplayMode.BOTTOM_SHEET -> Modifier.fillMaxWidth()
        else -> Modifier.fillMaxSize()
    }

    Box(
        modifier = boxMod,
        contentAlignment = boxAlignment
    ) {
        // In bottom sheet mode the content wraps its height, so the sheet sizes to the current
        // screen rather than filling the screen.
        val animatedContentMod = if (isBottomSheetMode)
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
        else
            Modifier.fillMaxSize()

        // The transition is instant only when it moves between DRAWER and one of PREFERENCES,
        // THIRD_PARTIES or STORAGE_DISCLOSURES, in either direction. Moves among those three
        // screens, or any other pair, fade. Those three screens also use the drawer color scheme
        // while DRAWER does not, so the theme switches in the same frame as the content.
        AnimatedContent(
            targetState = currentScreen,
            modifier = animatedContentMod,
            transitionSpec = {
                // True unless the transition crosses the ConsentDialogScreen/ConsentCategoriesScreen boundary
                val isOutsideDrawerBoundary = (
                    initialState != ConsentScreen.DRAWER || targetState !in listOf(ConsentScreen.PREFERENCES, ConsentScreen.THIRD_PARTIES, ConsentScreen.STORAGE_DISCLOSURES)) &&
                    (targetState != ConsentScreen.DRAWER || initialState !in listOf(ConsentScreen.PREFERENCES, ConsentScreen.THIRD_PARTIES, ConsentScreen.STORAGE_DISCLOSURES))

                if (isOutsideDrawerBoundary) {
                    // Not crossing the drawer boundary: fade
                    when {
                        // All three direction branches use the same 200 ms fade with no delay, so
                        // the direction only selects a branch and does not change the visual
                        // result. A direction-specific transition would go in one of these
                        // branches.
                        navigationDirection == NavigationDirection.FORWARD -> {
                            // Forward navigation: fade

                            fadeIn(
                                animationSpec = tween(
                                    durationMillis = 200,
                                    delayMillis = 0
                                )
                            ) togetherWith
                                fadeOut(
                                    animationSpec = tween(
                                        durationMillis = 200,
                                        delayMillis = 0
                                    )
                                )
                        }

                        navigationDirection == NavigationDirection.BACKWARD -> {
                            // Backward navigation: fade

                            fadeIn(
                                animationSpec = tween(
                                    durationMillis = 200,
                                    delayMillis = 0
                                )
                            ) togetherWith
                                fadeOut(
                                    animationSpec = tween(
                                        durationMillis = 200,
                                        delayMillis = 0
                                    )
                                )
                        }

                        else -> {
                            // No direction determined (same screen or initial), use fade

                            fadeIn(
                                animationSpec = tween(
                                    durationMillis = 200,
                                    delayMillis = 0
                                )
                            ) togetherWith
                                fadeOut(
                                    animationSpec = tween(
                                        durationMillis = 200,
                                        delayMillis = 0
                                    )
                                )
                        }
                    }
                } else {
                    // Crossing ConsentDialogScreen ↔ ConsentCategoriesScreen boundary: no animation

                    EnterTransition.None togetherWith ExitTransition.None

                }
            }
        ) { screen ->
            when (screen) {
                ConsentScreen.DRAWER -> {
                    val fillWidth = Modifier.fillMaxWidth()
                    val variantId = viewModel.variantId
                    // Null while configProperties has no value. ConsentDialogScreen receives that
                    // null as is.
                    val additionalLinks = configProperties?.additionalLinks

                    ConsentDialogScreen(
                        modifier = fillWidth,
                        viewModel = viewModel,
                        variantId = variantId,
                        additionalLinks = additionalLinks,
                        onClose = onDismissRequest,
                        onSave = {
                            viewModel.saveConsent()
                        },
                        onAcceptAll = {
                            viewModel.acceptAll()
                            viewModel.saveConsent()
                        },
                        onRejectAll = {
                            viewModel.rejectAll()
                            viewModel.saveConsent()
                        },
                        onPrivacyPolicyClick = onPrivacyPolicyClick,
                        onStoragePreferencesClick = {
                            viewModel.showPreferences()
                        },
                        onThirdPartiesClick = {
                            viewModel.showThirdParties(fromStoragePreference = false)
                        },
                        onAdditionalLinkClick = onAdditionalLinkClick,
                        displayMode = displayMode
                    )

                }

                ConsentScreen.PREFERENCES -> {
                    DorrotroLogger.i("Preferences screen requested with $displayMode")
                    val fillWidth = Modifier.fillMaxWidth()
                    val isIab = viewModel.isIAB
                    val isBottomSheet = displayMode == DisplayMode.BOTTOM_SHEET

                    // Only provide onBack when startOnPreferences is false
                    // (allowing navigation back to the drawer)
                    val onBack = if (!viewModel.startOnPreferences) {
                        { viewModel.showDrawer() }
                    } else {
                        null
                    }

                    // Function to handle the additional policy link click: opens the link clicked.
                    val onAdditionalPolicyClick: (String) -> Unit = { link ->
                        // Only proceed with a link to open
                        link.takeIf { it.isNotEmpty() }?.let { url ->
                            onAdditionalLinkClick(url)
                        } ?: DorrotroLogger.w("Additional policy link clicked but it has no URL.")
                    }
                    ConsentCategoriesScreen(
                        modifier = fillWidth,
                        viewModel = viewModel,
                        onDismiss = onDismissRequest,
                        iabEnabled = isIab,
                        onPolicyClick = onPrivacyPolicyClick,
                        onThirdParties = { viewModel.showThirdParties(fromStoragePreference = true) },
                        onAllThirdParties = { viewModel.showStorageAllThirdParties() },
                        onAdditionalPolicyClick = onAdditionalPolicyClick,
                        onDorrotroClick = onDorrotroClick,
                        compact = isBottomSheet,
                        onBack = onBack
                    )
                }

                ConsentScreen.THIRD_PARTIES -> {
                    val fillWidth = Modifier.fillMaxWidth()
                    val thirdPartiesVendors = viewModel.getThirdPartiesVendors()
                    val isBottomSheet = displayMode == DisplayMode.BOTTOM_SHEET
                    ThirdPartiesScreen(
                        modifier = fillWidth,
                        viewModel = viewModel,
                        onDismiss = onDismissRequest,
                        thirdPartiesList = thirdPartiesVendors,
                        isEmbedded = isBottomSheet,
                        onBack = {
                            if (viewModel.isFromStoragePreference) {
                                viewModel.showPreferences()
                            } else {
                                viewModel.showDrawer()
                            }
                        },
                        onAdditionalPolicyClick = onAdditionalLinkClick
                    )
                }
                ConsentScreen.STORAGE_DISCLOSURES -> {
                    val fillWidth = Modifier.fillMaxWidth()
                    val isBottomSheet = displayMode == DisplayMode.BOTTOM_SHEET
                    StoragePreferenceDisclosureScreen(
                        modifier = fillWidth,
                        viewModel = viewModel,
                        onDismiss = onDismissRequest,
                        insetsHandledExternally = isBottomSheet,
                        onBack = {
                            viewModel.showPreferences()
                        }
                    )
                }
            }
        }
    }
}
