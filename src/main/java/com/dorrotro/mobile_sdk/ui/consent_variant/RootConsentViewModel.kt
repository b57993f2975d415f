/*
 * Holds the state behind the consent screens: which screen is shown, which consent categories are
 * toggled, and, when consentManager.isIabActive() was true at construction, mirrors those toggles
 * into consentManager.tcfStateManager. provideFactory builds it with a SavedStateHandle, where the
 * current screen and the pending category set are kept under "current_screen" and
 * "temporary_consent_categories" so they survive configuration changes. An init coroutine keeps
 * configProperties in step with consentManager.managerState. UI actions edit the pending set
 * through updateConsent, acceptAll, rejectAll and their storage-preference twins, and saveConsent
 * hands the set to consentManager.storeConsent, forwards the outcome to the caller's listener and
 * dismisses the flow.
 */
package com.dorrotro.mobile_sdk.ui.consent_variant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.ConsentManagerState
import com.dorrotro.mobile_sdk.TranslatedResourceBundle
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.model.Vendor
import com.dorrotro.mobile_sdk.iab.TCFUIState
import com.dorrotro.mobile_sdk.iab.legitimateInterestPurposeIds
import com.dorrotro.mobile_sdk.iab.stackIds
import com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel
import com.dorrotro.mobile_sdk.ui.VendorContentType
import com.dorrotro.mobile_sdk.ui.common.mapConfigVariant
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.StringFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The constructor is meant to be reached through provideFactory, because the SavedStateHandle must
 * come from the creation extras so that screen and category state are restored with the ViewModel.
 */
class RootConsentViewModel(
    internal val consentManager: ConsentManager,
    val translatedResourceBundle: TranslatedResourceBundle,
    private val listenerId: String?,
    private val consentFlowViewModel: ConsentFlowViewModel,
    internal val startOnPreferences: Boolean,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    companion object {
        /**
         * Captures the non-saved dependencies in a closure and adds a SavedStateHandle per
         * creation; the extras must carry what createSavedStateHandle needs or that call throws.
         */
        fun provideFactory(
            consentManager: ConsentManager,
            translatedResourceBundle: TranslatedResourceBundle,
            listenerId: String?,
            consentFlowViewModel: ConsentFlowViewModel,
            startOnPreferences: Boolean
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Any class this ViewModel can be assigned to passes, so asking for ViewModel
                // itself also yields a RootConsentViewModel.
                if (modelClass.isAssignableFrom(RootConsentViewModel::class.java)) {
                    return RootConsentViewModel(
                        consentManager = consentManager,
                        translatedResourceBundle = translatedResourceBundle,
                        listenerId = listenerId,
                        consentFlowViewModel = consentFlowViewModel,
                        startOnPreferences = startOnPreferences,
                        savedStateHandle = extras.createSavedStateHandle()
                    ) as T
                }
                // Reached for any requested class unrelated to RootConsentViewModel.
                throw IllegalArgumentException("Unknown ViewModel class")
            }
        }
    }

    /**
     * Snapshot of the config values the screens read; additionalLinks holds one map per link with
     * the keys "text" and "url".
     */
    data class ConfigProperties(
        val policyUrl: String?,
        val managePreferencesEnabled: Boolean,
        val forceManagePreferences: Boolean,
        val additionalLinks: List<Map<String, String>>?,
        val policyLinkText: String?,
        val timeoutSeconds: Int,
        val allowTimeout: Boolean
    )

    /**
     * Plain field, not stored in savedStateHandle, so unlike the screen and category set it starts
     * as null again in a fresh instance.
     */
    internal var selectedVendor: Vendor? = null

    // State for tracking if user is coming from storage preference flow
    var isFromStoragePreference: Boolean by mutableStateOf(false)
        private set

    /**
     * Takes the override first, then getVariant(), then an empty string; read once, so later
     * variant changes in consentManager are not seen here.
     */
    val variantId: String = consentManager.variantOverride ?: consentManager.getVariant() ?: ""
    private val _configProperties = MutableStateFlow<ConfigProperties?>(null)
    val configProperties: StateFlow<ConfigProperties?> = _configProperties.asStateFlow()

    init {
        viewModelScope.launch {
            // Collects for the whole life of viewModelScope; each state that carries a config
            // replaces configProperties, and states without one leave the last value in place.
            consentManager.managerState.collect { state ->
                val config = when (state) {
                    is ConsentManagerState.Ready -> state.config
                    is ConsentManagerState.Offline -> state.fallbackConfig
                    is ConsentManagerState.Error -> state.fallbackConfig
                    else -> {
                        DorrotroLogger.d("RootConsentViewModel: No config available for state: $state")
                        null
                    }
                }

                // Offline and Error states still update the properties from their fallback config,
                // so the screens keep working without a network config.
                if (config != null) {
                    val newProperties = ConfigProperties(
                        policyUrl = config.storagePolicyHref,
                        managePreferencesEnabled = config.managePreferencesEnabled,
                        forceManagePreferences = config.forceManagePreferences,
                        additionalLinks = config.additionalLinks?.mapNotNull {
                            // Each link arrives as a list such as [text, url] and becomes
                            // mapOf("text" to text, "url" to url); a list of any other size is
                            // dropped by mapNotNull rather than failing.
                            if (it.size == 2) {
                                mapOf("text" to it[0], "url" to it[1])
                            } else {
                                null
                            }
                        },
                        policyLinkText = config.policyLinkText,
                        timeoutSeconds = config.timeoutSeconds,
                        allowTimeout = config.allowTimeout
                    )

                    DorrotroLogger.d("RootConsentViewModel: Updating configProperties with policyUrl: ${newProperties.policyUrl}")
                    // StateFlow equality suppresses a re-emit when the data class equals the
                    // previous value.
                    _configProperties.value = newProperties
                } else {
                    DorrotroLogger.w("RootConsentViewModel: Config is null, not updating configProperties")
                }
            }
        }
    }

    /**
     * False only for the variants "one" and "three"; an empty variantId counts as having
     * reject-all.
     */
    val hasRejectAll: Boolean = variantId != "one" && variantId != "three"
    private val analyticsAlwaysConsentedVariant: Boolean = mapConfigVariant(variantId).analyticsAlwaysConsentTo()
    /**
     * Computed once from the country code; it controls whether OptOut is added on reject and
     * whether isMarketingDisabled can return true.
     */
    val showOptOut: Boolean = consentManager.getCountryCode().lowercase() == "us"

    /**
     * getStateFlow emits every later write to "current_screen", so the show* methods change the
     * screen just by setting that key; the default applies only when the handle has no saved
     * value.
     */
    private val _currentScreen = savedStateHandle.getStateFlow(
        "current_screen",
        if (startOnPreferences) ConsentScreen.PREFERENCES else ConsentScreen.DRAWER
    )
    internal val currentScreen: StateFlow<ConsentScreen> = _currentScreen

    /**
     * Runs once, inside the initializer of _currentConsentedCategories, so it relies on variantId
     * being set above. A set saved before recreation wins over stored consent, so edits not yet
     * saved survive rotation.
     */
    private fun getInitialConsentCategories(): Set<Category> {
        // First check if we have temporary categories from SavedStateHandle (after rotation)
        val temporaryCategories = savedStateHandle.get<Set<Category>>("temporary_consent_categories")
        val categories = if (temporaryCategories != null) {
            DorrotroLogger.d("Restored temporary consent categories from SavedStateHandle: $temporaryCategories")
            temporaryCategories.toMutableSet()
        } else {
            // Fall back to the original logic if no temporary state exists
            val initialCategories = consentManager.getConsentedCategories().toMutableSet()

            // Handle variant "one" logic - if no consent exists and it's variant one, default to ALL consent categories
            if (variantId == "one" && !consentManager.hasUserConsented()) {
                DorrotroLogger.d("Variant one without prior consent - enabling all consent categories by default")
                // Discards whatever getConsentedCategories returned, so for variant "one" with no
                // prior consent the four categories below are the exact starting set.
                initialCategories.clear()
                initialCategories.addAll(
                    listOf(
                        Category.Essential,
                        Category.Marketing,
                        Category.Personalization,
                        Category.Analytics
                    )
                )
            }
            DorrotroLogger.d("Initialized consent categories: $initialCategories")
            initialCategories
        }
        return categories
    }

    /**
     * Holds the pending, unsaved choices; nothing reaches consentManager storage until
     * saveConsent.
     */
    private val _currentConsentedCategories = MutableStateFlow(getInitialConsentCategories())
    val currentConsentedCategories: StateFlow<Set<Category>> = _currentConsentedCategories.asStateFlow()

    /**
     * Mutable fields read and written by the screens; itemPositionOnColumnSelected is also set by
     * showStorageAllThirdParties.
     */
    var itemPositionOnColumnForStorage: HashMap<String, Int> = hashMapOf<String, Int>()
    var itemPositionOnColumnSelected: String = ""

    // Saving state flag to prevent double-clicks
    var isSaving: Boolean by mutableStateOf(false)
        private set

    /**
     * Read once from consentManager at construction; tcfUiState and every IAB branch below depend
     * on this value.
     */
    var isIAB: Boolean by mutableStateOf(consentManager.isIabActive())
        private set

    fun getSelectedVendor(): Vendor? = selectedVendor
    fun setSelectedVendor(selectedVendor: Vendor?) {
        this.selectedVendor = selectedVendor
    }

    /**
     * Each show method writes the screen key inside viewModelScope, so the write is skipped once
     * the ViewModel has been cleared.
     */
    fun showDrawer() {
        viewModelScope.launch {
            savedStateHandle["current_screen"] = ConsentScreen.DRAWER
        }
    }

    fun showPreferences() {
        DorrotroLogger.d("showPreferences called. managePreferencesEnabled = ${_configProperties.value?.managePreferencesEnabled}")
        viewModelScope.launch {
            DorrotroLogger.d("Emitting PREFERENCES screen state.")
            savedStateHandle["current_screen"] = ConsentScreen.PREFERENCES
        }
    }

    /**
     * The flag is set before the screen change so the third-parties screen can tell which screen
     * opened it.
     */
    fun showThirdParties(fromStoragePreference: Boolean) {
        // Set the flag to track where the user came from
        isFromStoragePreference = fromStoragePreference

        DorrotroLogger.d("showThirdParties called.")
        viewModelScope.launch {
            DorrotroLogger.d("Emitting Third Parties screen state.")
            savedStateHandle["current_screen"] = ConsentScreen.THIRD_PARTIES
        }
    }

    /**
     * The default empty string clears any earlier scroll target.
     */
    fun showStorageAllThirdParties(itemPositionToScroll: String = "") {
        DorrotroLogger.d("showAllThirdParties called.")
        itemPositionOnColumnSelected = itemPositionToScroll
        viewModelScope.launch {
            DorrotroLogger.d("Emitting All Third Parties screen state.")
            savedStateHandle["current_screen"] = ConsentScreen.STORAGE_DISCLOSURES
        }
    }

    /**
     * Works on a copy and replaces the whole set so the StateFlow emits a new value. Example: with
     * {Essential, OptOut}, updateConsent(Marketing, true) gives {Essential, Marketing};
     * updateConsent(OptOut, true) afterwards gives {Essential, OptOut} again.
     */
    fun updateConsent(category: Category, isConsented: Boolean) {
        val currentCategories = _currentConsentedCategories.value.toMutableSet()

        // Can't uncheck essential
        if (category == Category.Essential && !isConsented) return

        // Update consent state
        if (isConsented) {
            currentCategories.add(category)

            // Handle mutual exclusivity
            if (category == Category.Marketing) {
                currentCategories.remove(Category.OptOut)
            } else if (category == Category.OptOut) {
                currentCategories.remove(Category.Marketing)
            }
        } else {
            currentCategories.remove(category)
        }

        // Update state flow
        _currentConsentedCategories.value = currentCategories

        // Save temporary consent state to SavedStateHandle to survive rotation
        savedStateHandle["temporary_consent_categories"] = currentCategories.toSet()

        // If IAB is active, update the TCF state accordingly
        if (isIAB) {
            // Only the changed category is pushed to the TCF state, not the whole set.
            updateTCFStateFromCategory(category, isConsented)
        }
    }

    /**
     * Translates one category into TCF calls: purpose toggles, matching legitimate-interest
     * toggles, then a stack toggle. Example: Analytics set to true toggles purposes 7, 8, 9 and
     * 10, toggles legitimate interest for those of them in legitimateInterestPurposeIds, then
     * toggles stack 20. Storage only touches purpose 1 and has no stack. This mapping has to stay
     * in step with isPurposeEnabled.
     */
    private fun updateTCFStateFromCategory(category: Category, isConsented: Boolean) {
        val purposeIds = when (category) {
            Category.Storage -> listOf(1)
            Category.Marketing -> listOf(2, 3, 4)
            Category.Personalization -> listOf(5, 6, 11)
            Category.Analytics -> listOf(7, 8, 9, 10)
            Category.StorageSpecialFeature1 -> {
                // Special feature 1: Use special feature opt-in instead of purpose consent
                consentManager.tcfStateManager?.toggleSpecialFeatureOptIn(1, isConsented)
                emptyList() // Don't update purposes for special features
            }

            Category.StorageSpecialFeature2 -> {
                // Special feature 2: Use special feature opt-in instead of purpose consent
                consentManager.tcfStateManager?.toggleSpecialFeatureOptIn(2, isConsented)
                emptyList() // Don't update purposes for special features
            }

            else -> emptyList()
        }

        // Update each purpose based on the category (for regular purposes)
        purposeIds.forEach { purposeId ->
            consentManager.tcfStateManager?.togglePurpose(purposeId, isConsented)

            // Also update legitimate interest for purposes that support it
            if (purposeId in legitimateInterestPurposeIds) {
                consentManager.tcfStateManager?.togglePurposeLegitimateInterest(purposeId, isConsented)
            }
        }

        // For stacks, check if the category matches a stack definition
        val stackId = when (category) {
            Category.Marketing -> 3
            Category.Personalization -> 44
            Category.Analytics -> 20
            else -> null
        }

        // Null for Storage, the special features and every other category, so no stack call is
        // made for them.
        stackId?.let {
            consentManager.tcfStateManager?.toggleStackConsent(it, isConsented)
        }
    }

    fun isConsentedTo(category: Category): Boolean {
        return _currentConsentedCategories.value.contains(category)
    }

    /**
     * True only when OptOut is in the pending set and the opt-out choice is shown for this
     * country.
     */
    fun isMarketingDisabled(): Boolean {
        return _currentConsentedCategories.value.contains(Category.OptOut) && showOptOut
    }

    fun isCategoryEnabled(category: Category): Boolean = currentConsentedCategories.value.contains(category)

    /**
     * Reverse of the category-to-purpose mapping in updateTCFStateFromCategory, for example
     * purpose 9 reads the Analytics category; ids outside 1 to 11 give false.
     */
    fun isPurposeEnabled(purposeId: Int): Boolean {
        return when (purposeId) {
            1 -> isCategoryEnabled(Category.Storage)
            2, 3, 4 -> isCategoryEnabled(Category.Marketing)
            5, 6, 11 -> isCategoryEnabled(Category.Personalization)
            7, 8, 9, 10 -> isCategoryEnabled(Category.Analytics)
            else -> false
        }
    }


    /**
     * These setters change only the TCF state, not the category set, so isPurposeEnabled and
     * isCategoryEnabled do not reflect them.
     */
    fun setPurposePreferenceBoolean(key: Int, value: Boolean) {
        // Update the TCF state manager
        consentManager.tcfStateManager?.togglePurpose(key, value)
    }

    fun setVendorPreferenceBoolean(key: Int, value: Boolean) {
        // Update the TCF state manager
        consentManager.tcfStateManager?.toggleVendor(key, value)
    }

    fun setPurposeLegitimateInterestBoolean(key: Int, value: Boolean) {
        // Update the TCF state manager
        consentManager.tcfStateManager?.togglePurposeLegitimateInterest(key, value)
    }

    // Flow to get the current UI state from TCFStateManager
    val tcfUiState = if (isIAB && consentManager.tcfStateManager != null) {
        consentManager.tcfStateManager!!.uiState
    } else {
        MutableStateFlow<TCFUIState?>(null).asStateFlow()
    }

    val countryCode: String = consentManager.getCountryCode().lowercase()
    val languageCode = consentManager.languageCode
    /**
     * Counted once at construction from the config available then; a config that arrives later
     * does not change it.
     */
    val vendorCount: String = getThirdPartiesVendors().size.toString()

    /**
     * The TCF maps are keyed by the id as a string, so key 7 looks up "7"; a missing state, map or
     * entry gives false.
     */
    fun getPurposePreferenceBoolean(key: Int): Boolean {
        // Get value from TCFStateManager
        val uiState = tcfUiState.value
        return uiState?.purpose?.consents?.get(key.toString()) ?: false
    }

    fun getVendorPreferenceBoolean(key: Int): Boolean {
        // Get value from TCFStateManager
        val uiState = tcfUiState.value
        return uiState?.vendor?.consents?.get(key.toString()) ?: false
    }

    fun setVendorLegitimateInterestBoolean(key: Int, value: Boolean) {
        // Update the TCF state manager
        consentManager.tcfStateManager?.toggleVendorLegitimateInterest(key, value)
    }

    fun getVendorLegitimateInterestBoolean(key: Int): Boolean {
        // Get value from TCFStateManager
        val uiState = tcfUiState.value
        return uiState?.vendor?.legitimateInterests?.get(key.toString()) ?: false
    }

    fun getPurposeLegitimateInterestBoolean(key: Int): Boolean {
        // Get value from TCFStateManager
        val uiState = tcfUiState.value
        return uiState?.purpose?.legitimateInterests?.get(key.toString()) ?: false
    }

    /**
     * Counts vendors whose list for the given content type contains id, then picks a singular or
     * plural text for the number. Example: if 3 vendors list purpose 2, the key is
     * "iab.partnerCountPlural" and "%{partnerCount} Partners" becomes "3 Partners".
     */
    internal fun getPartnerCountForVendorUsingContent(id: Int, type: VendorContentType): String {
        val vendors = getThirdPartiesVendors()
        val count = vendors.values.count { vendor ->
            when (type) {
                VendorContentType.Purpose -> id in vendor.purposes
                VendorContentType.SpecialPurpose -> id in vendor.specialPurposes
                VendorContentType.Feature -> id in vendor.features
                VendorContentType.SpecialFeature -> id in vendor.specialFeatures
                VendorContentType.DataCategories -> id in vendor.dataDeclaration
                VendorContentType.LegIntPurposes -> id in vendor.legIntPurposes
            }

        }

        // Only a count of exactly 1 is singular; 0 uses the plural key.
        val pluralOrSingular = if (count == 1) "iab.partnerCount" else "iab.partnerCountPlural"
        // Lookup order is customer, then global translations, then translatedResourceBundle, then
        // the built-in English text if the bundle throws.
        val partnerCountString = getTranslation(pluralOrSingular).ifEmpty {
            try {
                translatedResourceBundle.getString(pluralOrSingular)
            } catch (e: Exception) {
                if (count == 1) "%{partnerCount} Partner" else "%{partnerCount} Partners"
            }
        }

        // Use StringFormatter to replace %{partnerCount} with the actual count
        return StringFormatter.formatSingleValue(partnerCountString, "partnerCount", count)
    }

    /**
     * Customer translations win over global ones, and a null map or missing key falls through to
     * the next source. The empty string at the end lets callers chain ifEmpty fallbacks.
     */
    fun getTranslation(key: String): String {
        // First check customer translations (they override global)
        val customerTranslation = consentManager.getCustomerTranslations()?.get(key)
        if (customerTranslation != null) {
            return customerTranslation
        }

        // Then check global translations
        val globalTranslation = consentManager.getGlobalTranslations()?.get(key)
        if (globalTranslation != null) {
            return globalTranslation
        }

        // Return empty string if no translation found
        return ""
    }

    /**
     * Sets the pending set to the four main categories and leaves OptOut out, so accepting also
     * clears a prior opt-out. In IAB mode it also adds Storage and sets every purpose from 1 to
     * getPurposesCount(), and every id in legitimateInterestPurposeIds, to true.
     */
    fun acceptAll() {
        val allCategories = mutableSetOf(
            Category.Essential,
            Category.Marketing,
            Category.Personalization,
            Category.Analytics
        )
        // Analytics is already in the set, so adding it again leaves the set unchanged.
        if (analyticsAlwaysConsentedVariant) {
            allCategories.add(Category.Analytics)
        }
        // For IAB mode, explicitly call setAllPurposeChoices
        if (isIAB) {
            allCategories.add(Category.Storage) // Add storage category for IAB
            // With names for purposes 1 through 11 in the bundle and none for 12, this is the list
            // 1 to 11.
            val allPurposes = (1..getPurposesCount()).toList()
            val allLegitimateInterests = legitimateInterestPurposeIds.toSet()
            consentManager.tcfStateManager?.setAllPurposeChoices(allPurposes, allLegitimateInterests, true)
        }
        // Update UI state for immediate display
        _currentConsentedCategories.value = allCategories

        // Save temporary state to SavedStateHandle to survive rotation
        savedStateHandle["temporary_consent_categories"] = allCategories.toSet()
    }

    /**
     * Leaves only Essential, plus OptOut where the opt-out choice is shown, so Storage and the
     * other categories are cleared; in IAB mode every purpose and legitimate interest is set to
     * false.
     */
    fun rejectAll() {
        val essentialCategories = mutableSetOf(Category.Essential)
        if (showOptOut) {
            essentialCategories.add(Category.OptOut)
        }
        _currentConsentedCategories.value = essentialCategories

        // Save temporary state to SavedStateHandle to survive rotation
        savedStateHandle["temporary_consent_categories"] = essentialCategories.toSet()

        // For IAB mode, explicitly call setAllPurposeChoices to ensure all purposes are locked to rejected state
        if (isIAB) {
            val allPurposes = (1..getPurposesCount()).toList()
            val allLegitimateInterests = legitimateInterestPurposeIds.toSet()
            consentManager.tcfStateManager?.setAllPurposeChoices(allPurposes, allLegitimateInterests, false)
        }
    }

    /**
     * Same result as acceptAll, with debug logging around each step.
     */
    fun acceptAllStoragePreference() {
        DorrotroLogger.d("acceptAllStoragePreference: Starting Accept All")
        val allCategories = mutableSetOf(
            Category.Essential,
            Category.Marketing,
            Category.Personalization,
            Category.Analytics
        )
        if (analyticsAlwaysConsentedVariant) {
            allCategories.add(Category.Analytics)
        }
        // For IAB mode, explicitly call setAllPurposeChoices
        if (isIAB) {
            DorrotroLogger.d("acceptAllStoragePreference: IAB mode detected, adding Storage category")
            allCategories.add(Category.Storage) // Add storage category for IAB
            val allPurposes = (1..getPurposesCount()).toList()
            val allLegitimateInterests = legitimateInterestPurposeIds.toSet()
            DorrotroLogger.d("acceptAllStoragePreference: Calling setAllPurposeChoices with purposes: $allPurposes, LI purposes: $allLegitimateInterests")
            consentManager.tcfStateManager?.setAllPurposeChoices(allPurposes, allLegitimateInterests, true)
            DorrotroLogger.d("acceptAllStoragePreference: setAllPurposeChoices completed")
        }

        DorrotroLogger.d("acceptAllStoragePreference: Setting categories to: $allCategories")
        // Update UI state for immediate display
        _currentConsentedCategories.value = allCategories

        // Save temporary state to SavedStateHandle to survive rotation
        savedStateHandle["temporary_consent_categories"] = allCategories.toSet()
        DorrotroLogger.d("acceptAllStoragePreference: Completed")
    }

    /**
     * Counts purposes by probing "iab.purposes.N.name" from N = 1 upward. A missing key ends the
     * loop through the exception without counting that N; a key whose value is empty is counted
     * and then ends the loop.
     */
    private fun getPurposesCount(): Int {
        var count = 0
        while (true) {
            try {
                val key = "iab.purposes.${count + 1}.name"
                val value = translatedResourceBundle.getString(key)
                if (value.isNotEmpty()) {
                    count++
                } else {
                    count++
                    break
                }
            } catch (_: Exception) {
                break
            }
        }
        return count
    }

    /**
     * Same result as rejectAll, with the TCF reset done by rejectAllIABConsents.
     */
    fun rejectAllStoragePreference() {
        val essentialCategories = mutableSetOf(Category.Essential)
        if (showOptOut) {
            essentialCategories.add(Category.OptOut)
        }
        _currentConsentedCategories.value = essentialCategories

        // Save temporary state to SavedStateHandle to survive rotation
        savedStateHandle["temporary_consent_categories"] = essentialCategories.toSet()

        // For IAB mode, explicitly call setAllPurposeChoices to ensure all purposes are locked to rejected state
        if (isIAB) {
            rejectAllIABConsents()
        }
    }

    private fun rejectAllIABConsents() {
        val allPurposes = (1..getPurposesCount()).toList()
        val allLegitimateInterests = legitimateInterestPurposeIds.toSet()
        consentManager.tcfStateManager?.setAllPurposeChoices(allPurposes, allLegitimateInterests, false)
    }

    /**
     * Stores the pending set once and routes the result to the caller's listener and to flow
     * dismissal. isSaving blocks repeat calls until one of the callbacks resets it.
     */
    fun saveConsent() {
        // Prevent double-clicks
        if (isSaving) return

        isSaving = true

        val consentsToStore = _currentConsentedCategories.value.toMutableSet()
        // Essential is always stored, even if the pending set lost it.
        consentsToStore.add(Category.Essential)

        // Keeps Marketing and OptOut from being stored together in countries where opt-out is
        // shown.
        if (consentsToStore.contains(Category.Marketing) && showOptOut) {
            consentsToStore.remove(Category.OptOut)
        }

        // Clear temporary state from SavedStateHandle after saving
        savedStateHandle.remove<Set<Category>>("temporary_consent_categories")

        // Retrieve listener from registry if listenerId exists
        val listener =
            listenerId?.let {
                // The listener is taken out of the ConsentManager.CREATOR registry here, once per
                // saveConsent call.
                ConsentManager.CREATOR.retrieveAndRemoveListener(it)
            }

        // Create flow dismisser that handles all cases
        val flowDismisser = object : ConsentManager.OnConsentStoredListener() {
            // Volatile so a callback on another thread sees the flag set by an earlier one.
            @Volatile
            private var hasNotified = false

            override fun onSuccess(categories: Set<Category>) {
                if (!hasNotified) {
                    hasNotified = true
                    // Notify the caller's listener on the main thread and dismiss the flow
                    viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                        listener?.onSuccess(categories)
                        consentFlowViewModel.triggerFlowDismiss()
                    }
                }
                // Clear the saving flag
                viewModelScope.launch {
                    isSaving = false
                }
            }

            override fun onPending(categories: Set<Category>) {
                if (!hasNotified) {
                    hasNotified = true
                    // Notify the caller's listener on the main thread and dismiss the flow
                    viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                        listener?.onPending(categories)
                        consentFlowViewModel.triggerFlowDismiss()
                    }
                }
                // Clear the saving flag
                viewModelScope.launch {
                    isSaving = false
                }
            }

            override fun onFailure(throwable: Throwable) {
                if (!hasNotified) {
                    hasNotified = true
                    // Notify the caller's listener on the main thread and dismiss the flow
                    viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                        listener?.onFailure(throwable)
                        consentFlowViewModel.triggerFlowDismiss()
                    }
                }
                // Clear the saving flag
                viewModelScope.launch {
                    isSaving = false
                }
            }
        }

        // Store consent; the wrapping listener dismisses the flow
        consentManager.storeConsent(consentsToStore, flowDismisser)
    }

    /**
     * Reads the current disclosures value once; groupBy keeps the first-seen order of each
     * classification and the input order inside each list.
     */
    fun getDisclosuresByCategory(): Map<String, List<Disclosure>> {
        val disclosures = consentManager.disclosures.value
        return disclosures.groupBy { it.classification }
    }

    /**
     * Any exception in the config chain is logged and turns into an empty map, which makes
     * vendorCount and partner counts 0.
     */
    fun getThirdPartiesVendors(): Map<String, Vendor> {
        return try {
            // Access vendors directly from the config structure
            consentManager
                .getCurrentConfig()
                .iab
                .tcf
                .v2
                .vendors
        } catch (e: Exception) {
            DorrotroLogger.w("Failed to get vendors from config: ${e.message}")
            emptyMap()
        }
    }

    // IAB string formatter data

    var vendorAllPurposeNames = ""; //update value in getStringFormatterDataForIAB()
    /**
     * These three strings start empty and are only filled by getStringFormatterDataForIAB.
     */
    var vendorAllFeatureNames = ""; //update value in getStringFormatterDataForIAB()
    var vendorAllStackNames = "";   //update value in getStringFormatterDataForIAB()

    /**
     * Starts true and becomes false only after getStringFormatterDataForIAB has filled the three
     * strings, so the UI can tell when they are ready.
     */
    var isStringFormatter by mutableStateOf(true)
        private set

    /**
     * Resets the three strings, then rebuilds them: stack names into one sentence, then feature
     * and purpose names used by any vendor. A failure while building the stack text is logged and
     * leaves vendorAllStackNames empty, while the vendor part still runs.
     */
    fun getStringFormatterDataForIAB() {
        vendorAllPurposeNames = ""
        vendorAllFeatureNames = ""
        vendorAllStackNames = "";

        try {
            val iabStacks = HashMap<Int, String>()

            // Get IAB stacks from the maintained list - strict validation only
            stackIds.sorted().forEach { stackId ->
                try {
                    // Probes each stack id in sorted order; an empty value or a
                    // MissingResourceException leaves that stack out of iabStacks.
                    val key = "iab.stacks.${stackId}.name"
                    val value = translatedResourceBundle.getString(key)
                    // Only add if translation exists and is not empty
                    if (value.isNotEmpty()) {
                        iabStacks[stackId] = value
                    }
                    // Skip stacks without proper translations instead of using fallback
                } catch (e: java.util.MissingResourceException) {
                    // Skip this stack if translation doesn't exist
                }
            }

            // Build lowercase stack names string, starting with the name of purpose 1
            var str = try {
                // The sentence always starts with purpose 1's name in lowercase, or with an empty
                // string if that key is missing.
                val purposeString = translatedResourceBundle.getString("iab.purposes.1.name")
                purposeString.lowercase()
            } catch (_: java.util.MissingResourceException) {
                DorrotroLogger.d("IAB purpose 1 translation not available, using empty string")
                ""
            }

            // Walks stackIds in their own order; each translated name is appended in lowercase,
            // and the last id gets ", and ". Example: with purpose name P and stacks A and B, the
            // text is "p, a, and b".
            stackIds.forEachIndexed { index, stackId ->
                try {
                    val key = "iab.stacks.${stackId}.name"
                    val value = translatedResourceBundle.getString(key)
                    // Only include in string if translation exists and is not empty
                    if (value.isNotEmpty()) {
                        // The test uses the position in stackIds, so if the last stack has no
                        // translation no ", and " is written.
                        val isFinal = (index == stackIds.size - 1)
                        val separatorText = if (isFinal) ", and " else ", "
                        str = "${str}${separatorText}${value.lowercase()}"
                    }
                    // Skip this stack if no translation exists
                } catch (_: java.util.MissingResourceException) {
                    // Skip this stack if translation doesn't exist
                    DorrotroLogger.d("IAB stack $stackId translation not available for stacks string")
                }
            }
            // Assigned only when the whole stack block finishes without an exception.
            vendorAllStackNames = str;

        } catch (e: Exception) {
            DorrotroLogger.e("Error building IAB string formatter data", e)
        }

        // Collect the purpose and feature names used by the vendors
        val purposesMap = HashMap<Int, String>()
        // Keyed by id, so a feature or purpose shared by many vendors appears once.
        val featuresMap = HashMap<Int, String>()

        // A feature or purpose without a translated name is skipped, like a stack above.
        getThirdPartiesVendors().entries.forEach { mapEntry ->
            val vendor = mapEntry.value;
            // IAB features
            vendor.features.forEach { featureId ->
                try {
                    // Any id missing from the bundle is logged and skipped.
                    val feature = translatedResourceBundle.getString("iab.features.${featureId}.name")
                    featuresMap[featureId] = feature
                } catch (_: java.util.MissingResourceException) {
                    DorrotroLogger.d("IAB feature $featureId translation not available")
                }
            }
            // IAB purposes
            vendor.purposes.forEach { purposeId ->
                try {
                    val purpose = translatedResourceBundle.getString("iab.purposes.${purposeId}.name")
                    purposesMap[purposeId] = purpose
                } catch (_: java.util.MissingResourceException) {
                    DorrotroLogger.d("IAB purpose $purposeId translation not available")
                }
            }
        }

        // Joins names with ", " in HashMap iteration order, which follows neither vendor nor id
        // order.
        featuresMap.entries.forEach { mapEntry ->
            val value = mapEntry.value;
            vendorAllFeatureNames =
                if (vendorAllFeatureNames.isNotEmpty()) "${vendorAllFeatureNames}, ${value}" else value
        }

        // Same join for purpose names.
        purposesMap.entries.forEach { mapEntry ->
            val value = mapEntry.value;
            vendorAllPurposeNames =
                if (vendorAllPurposeNames.isNotEmpty()) "${vendorAllPurposeNames}, ${value}" else value
        }

        // Set even when parts of the data could not be built, so false means the build ran, not
        // that every name was found.
        isStringFormatter = false;
    }
}
