package com.dorrotro.mobile_sdk.iab

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.iabtcf.utils.BitSetIntIterable
import com.iabtcf.utils.IntIterable
import com.dorrotro.mobile_sdk.data.model.Vendor
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State manager for TCF consent data.
 * Exposes the consent data, the encoded TCF string and the UI state as reactive flows.
 */
class TCStateManager(
    private val context: Context,
    passedInitialTCData: TCData? = null,
    vendorData: Map<String, Vendor> = emptyMap(),
    private val vendorListVersion: Int = 1
) {

    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences("DorrotroTCFPrefs", Context.MODE_PRIVATE)
    
    private val defaultSharedPreferences: SharedPreferences = 
        PreferenceManager.getDefaultSharedPreferences(context)
    
    private val TCF_STRING_KEY = "IABTCF_TCString"

    private val UI_STATE_KEY = "IABTCF_UIState"
    private val TAG = "TCFStateManager"
    private var vendorData: Map<String, Vendor> = vendorData
    private val IAB_CONSENT_CMP_PRESENT = "IABConsent_CMPPresent"
    private val IAB_CONSENT_SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR"
    private val IAB_CONSENT_CONSENT_STRING = "IABConsent_ConsentString"
    private val IAB_CONSENT_PARSED_PURPOSE_CONSENTS = "IABConsent_ParsedPurposeConsents"
    private val IAB_CONSENT_PARSED_VENDOR_CONSENTS = "IABConsent_ParsedVendorConsents"
    
    init {
        DorrotroLogger.i("TCF initialized: ${vendorData.size} vendors, version=$vendorListVersion")
    }
    /**
     * Current TCData state
     */
    private val _state: MutableStateFlow<TCData>
    
    /**
     * Current TCF consent string
     */
    private val _tcString: MutableStateFlow<String>
        
    /**
     * Current UI state for reactive interface updates
     */
    private val _uiState: MutableStateFlow<TCFUIState>

    /**
     * Observable TCData state
     */
    val state: StateFlow<TCData>
        get() = _state.asStateFlow()
    
    /**
     * Observable TCF consent string
     */
    val tcString: StateFlow<String>
        get() = _tcString.asStateFlow()
    
    /**
     * Observable UI state for reactive interface updates
     */
    val uiState: StateFlow<TCFUIState>
        get() = _uiState.asStateFlow()

    /**
     * Initializers and init blocks run in declaration order, so the preferences and vendorData
     * properties above are already set here. The state flows declared above are assigned only at
     * the end of this block.
     */
    init { 
        var initialData: TCData? = null 
        var storedTCString = sharedPreferences.getString(TCF_STRING_KEY, null) ?: ""
        var wasLoadedFromStorage = false
        var decodingError: Exception? = null
        if (storedTCString.isNotEmpty()) {
            try {
                // Attempt to decode the string to ensure it's valid and to update state
                val decodedTCString = decodeTCString(storedTCString)
                initialData = TCData.fromDecodedTCString(decodedTCString)
                wasLoadedFromStorage = true
                DorrotroLogger.i("TCF restored from previous session")
            } catch (e: Exception) {
                decodingError = e
                // Clearing the string makes wasLoadedFromStorage stay false, so a fresh string is
                // encoded and written over the undecodable one at the end of init.
                storedTCString = "" // Reset storedTCString if decoding failed
                // With no decoded data, the passed-in data or a new default TCData is used
                // instead.
                initialData = null // Ensure initialData is null if decoding failed
            }
        }
        if (decodingError != null) {
            DorrotroLogger.w("Failed to decode stored TCF string: ${decodingError.message}. Will initialize with a new default.")
        }
        // Active vendors that either declare legitimate interest purposes or are special case vendors
        // (no purposes, no legitimate interest purposes, at least one special purpose)
        val defaultLegitimateInterestVendors = this.vendorData.values.filter { vendor ->
            vendor.deletedDate == null && // Active vendors only
            (vendor.legIntPurposes.isNotEmpty() ||
            (vendor.purposes.isEmpty() && vendor.legIntPurposes.isEmpty() && vendor.specialPurposes.isNotEmpty()))
        }.map { it.id }

        // Purposes that have legitimate interest enabled by default
        val defaultLegitimateInterestPurposes = legitimateInterestPurposeIds
        if (defaultLegitimateInterestPurposes.isEmpty() && defaultLegitimateInterestVendors.isNotEmpty()) {
            DorrotroLogger.w("Vendors have legitimate interest capability but no purposes defined. Check vendor configuration.")
        }

        val finalTCData = if (initialData != null) {

            val restoredPurposesLITransparency = initialData.purposesLITransparency
            val restoredVendorLegitimateInterest = initialData.vendorLegitimateInterest
            // Restored legitimate interest counts as set up when the string carries both the
            // purpose and the vendor sets, even empty ones, since an empty set is the user's
            // objection. Only a string without them (version 1) gets the defaults below.
            val hasInitializedState = restoredPurposesLITransparency != null &&
                                     restoredVendorLegitimateInterest != null


            if (hasInitializedState) {
                // Keep the restored legitimate interest state
                initialData
            } else {
                // Fill in legitimate interest state from defaults
                initialData.copy(
                    purposesLITransparency = if (defaultLegitimateInterestPurposes.isNotEmpty())
                        BitSetIntIterable.from(defaultLegitimateInterestPurposes.toSet()) else null,
                    vendorLegitimateInterest = if (defaultLegitimateInterestVendors.isNotEmpty())
                        BitSetIntIterable.from(defaultLegitimateInterestVendors.toSet()) else null
                )
            }
        } else if (passedInitialTCData == null) {
             TCData(
                2,
                created = Instant.now(),
                lastUpdated = Instant.now(),
                cmpVersion = 1,
                consentScreen = 0,
                consentLanguage = "EN",
                vendorListVersion = vendorListVersion,
                purposesConsent = BitSetIntIterable.newBuilder().build(),
                vendorConsent = BitSetIntIterable.newBuilder().build(),
                tcfPolicyVersion = 5,
                purposesLITransparency = if (defaultLegitimateInterestPurposes.isNotEmpty())
                    BitSetIntIterable.from(defaultLegitimateInterestPurposes.toSet()) else null,
                vendorLegitimateInterest = if (defaultLegitimateInterestVendors.isNotEmpty())
                    BitSetIntIterable.from(defaultLegitimateInterestVendors.toSet()) else null,
                isServiceSpecific = true, // Service-specific consent
                publisherRestrictions = emptyList() // Use empty list for optional restrictions
            )
        } else {
            // Use passed initial data as-is to preserve as-received structure
            passedInitialTCData
        }

        

        // Clean deleted vendors from legitimate interest field
        val cleanedVendorLegitimateInterest = finalTCData.vendorLegitimateInterest?.let { legInt ->
            val activeVendorIds = legInt.toList().filter { vendorId ->
                val vendor = this.vendorData[vendorId.toString()]
                // Ids with no entry in vendorData give a null vendor and are kept. Only vendors
                // known to be deleted are removed.
                vendor?.deletedDate == null
            }
            // An empty result becomes null rather than an empty set, matching how the optional
            // field is treated elsewhere.
            activeVendorIds.takeIf { it.isNotEmpty() }?.let { BitSetIntIterable.from(it.toSet()) }
        }
        
        // Update the finalTCData with cleaned vendor lists before initializing _state
        val currentStateWithVendorCleaning = finalTCData.copy(
            vendorConsent = BitSetIntIterable.from(finalTCData.vendorConsent.toList().filter { vendorId ->
                val vendor = vendorData[vendorId.toString()]
                // vendorConsent is not optional, so an all-deleted list stays as an empty set
                // rather than null.
                vendor?.deletedDate == null 
            }.toSet()),
            vendorLegitimateInterest = cleanedVendorLegitimateInterest
        )
        
        // The flows are assigned once here, after the data has been cleaned, so collectors never
        // see deleted vendors in the first value.
        _state = MutableStateFlow(currentStateWithVendorCleaning)
        
        // Calculate the TCF string to save. A stored string is kept as received only while
        // cleaning and the defaults left its state unchanged, so the string matches the state.
        val isStoredStringCurrent = wasLoadedFromStorage && currentStateWithVendorCleaning == initialData
        val finalTCString = if (!isStoredStringCurrent) encodeTCString(currentStateWithVendorCleaning) else storedTCString
        
        _tcString = MutableStateFlow(finalTCString)
        _uiState = MutableStateFlow(createUIStateFromTCData(currentStateWithVendorCleaning))
        
        // Only save the TCF string if it was generated (not the stored one kept as received)
        if (!isStoredStringCurrent) {
            // Only the TCF string key is written here. The IABConsent_ and IABTCF_ keys are
            // written only on a later dispatch or reinitialize.
            sharedPreferences.edit {
                putString(TCF_STRING_KEY, _tcString.value)
            }
        }
    }

    /**
     * Dispatch an action to update state and UI
     */
    fun dispatch(action: TCAction) {
        // Both reductions start from the state before the action, and the UI reduction gets the
        // new TCData so it can rebuild from it.
        val newTCState = reduce(_state.value, action)
        val newUIState = reduceUIState(_uiState.value, action, newTCState)

        // Storage is written only when TCData really changed. Actions that change only the UI,
        // such as stack toggles and direct UI updates, never touch preferences.
        if (newTCState != _state.value) {
            _state.value = newTCState

            // The string is encoded after _state is updated, so the value written below always
            // matches the emitted state.
            _tcString.value = encodeTCString(newTCState)
            
            // Save the new TCF string to SharedPreferences
            sharedPreferences.edit {
                putString(TCF_STRING_KEY, _tcString.value)
            }
            
            // Update IAB consent keys for standard CMP integration
            saveIABConsentKeys(newTCState, _tcString.value)
        }

        // The UI flow is compared separately because a UI-only action can change it while TCData
        // stays the same.
        if (newUIState != _uiState.value) {
            _uiState.value = newUIState
        }
    }
    
    /**
     * Reinitialize the TCStateManager with clean data when vendor configuration changes.
     * This clears all consent data and creates a fresh TCString.
     * 
     * @param newVendorData The updated vendor configuration
     */
    fun reinitialize(newVendorData: Map<String, Vendor>) {
        DorrotroLogger.i("TCF reinitializing: ${newVendorData.size} vendors")

        // Capture current TCData to compare changes
        val previousTCData = _state.value

        val tcfSpecificKeys = listOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies", "IABTCF_EnableAdvertiserConsentMode", "IABTCF_PurposeConsents",
            "IABTCF_VendorConsents", "IABTCF_PurposeLegitimateInterests", "IABTCF_VendorLegitimateInterests",
            "IABTCF_SpecialFeaturesOptins", "IABConsent_CMPPresent", "IABConsent_SubjectToGDPR",
            "IABConsent_ConsentString", "IABConsent_ParsedPurposeConsents", "IABConsent_ParsedVendorConsents"
        )
        
        // clear() wipes every key in the private file, including the IABConsent_ keys, not just
        // the TCF string.
        sharedPreferences.edit {
            clear()
        }
        
        // In the shared default preferences only the listed keys are removed, so other entries
        // stored there are left alone.
        defaultSharedPreferences.edit {
            tcfSpecificKeys.forEach { remove(it) }
        }
        
        // Update vendor data first
        vendorData = newVendorData
        
        // Create fresh TCData state (this resets all consent arrays)
        // Legitimate interest is pre-enabled for the default purposes
        // All consent and legitimate interest choices are reset. Only metadata such as CMP,
        // language, policy version and publisher fields is carried over from the previous state.
        val freshTCData = TCData(
            2,
            created = Instant.now(),
            lastUpdated = Instant.now(),
            cmpId = previousTCData.cmpId,
            cmpVersion = previousTCData.cmpVersion,
            consentScreen = previousTCData.consentScreen,
            consentLanguage = previousTCData.consentLanguage,
            vendorListVersion = previousTCData.vendorListVersion,
            purposesConsent = BitSetIntIterable.from(emptySet<Int>()),
            vendorConsent = BitSetIntIterable.from(emptySet<Int>()),
            tcfPolicyVersion = previousTCData.tcfPolicyVersion,
            isServiceSpecific = previousTCData.isServiceSpecific,
            useNonStandardStacks = previousTCData.useNonStandardStacks,
            purposesLITransparency = BitSetIntIterable.from(legitimateInterestPurposeIds.toSet()),
            vendorLegitimateInterest = null,
            specialFeatureOptIns = null,
            publisherCC = previousTCData.publisherCC, // Preserve publisher country code
            purposeOneTreatment = previousTCData.purposeOneTreatment, // Preserve purpose one treatment
            publisherRestrictions = previousTCData.publisherRestrictions // Preserve publisher restrictions
        )
        
        // Update state flows
        _state.value = freshTCData
        // This runs after the clear above, so the new string is written to an emptied private
        // file.
        _tcString.value = encodeTCString(freshTCData)
        
        // Update UI state
        val freshUIState = createUIStateFromTCData(freshTCData)
        _uiState.value = freshUIState
        
        // Save the new TCF string to SharedPreferences
        sharedPreferences.edit {
            putString(TCF_STRING_KEY, _tcString.value)
        }
        
        // Update IAB consent keys for standard CMP integration
        saveIABConsentKeys(freshTCData, _tcString.value)
        
        DorrotroLogger.d("TCStateManager reinitialized with clean state. New TCF string: ${_tcString.value}")
        DorrotroLogger.d("Cleared purpose consents (was: ${previousTCData.purposesConsent.toSet()}, now: ${freshTCData.purposesConsent.toSet()})")
        DorrotroLogger.d("Reset purpose legitimate interests to defaults (was: ${previousTCData.purposesLITransparency?.toSet()}, now: ${freshTCData.purposesLITransparency?.toSet()})")
        DorrotroLogger.d("Cleared vendor consents (was: ${previousTCData.vendorConsent.toSet()}, now: ${freshTCData.vendorConsent.toSet()})")
        DorrotroLogger.d("Cleared vendor legitimate interests (was: ${previousTCData.vendorLegitimateInterest?.toSet()}, now: ${freshTCData.vendorLegitimateInterest?.toSet()})")
    }
    
    /**
     * Save IAB consent keys for standard CMP integration AND create common IABTCF_ preference keys
     * for compatibility with consumers expecting that format (e.g., AdMob)
     */
    private fun saveIABConsentKeys(tcfState: TCData, tcString: String) {
        // The GDPR flag is fixed, so gdprApplies is written as 1 on every save.
        val subjectToGDPR = determineSubjectToGDPR()
        val parsedPurposeConsents = buildPurposeConsentsString(tcfState)
        val parsedVendorConsents = buildVendorConsentsString(tcfState)
        
        // Save to SharedPreferences with IABConsent_ keys (primary location)
        sharedPreferences.edit {
            putBoolean(IAB_CONSENT_CMP_PRESENT, true)
            putString(IAB_CONSENT_SUBJECT_TO_GDPR, subjectToGDPR)
            putString(IAB_CONSENT_CONSENT_STRING, tcString)
            putString(IAB_CONSENT_PARSED_PURPOSE_CONSENTS, parsedPurposeConsents)
            putString(IAB_CONSENT_PARSED_VENDOR_CONSENTS, parsedVendorConsents)
            // ALSO save the common IABTCF_ keys directly to SharedPreferences
            putInt("IABTCF_gdprApplies", if (subjectToGDPR == "1") 1 else 0)
            putString("IABTCF_PurposeConsents", parsedPurposeConsents)
            putString("IABTCF_VendorConsents", parsedVendorConsents)
            putString("IABTCF_AddtlConsent", "")
        }

        // ALSO save to default SharedPreferences for common GDPR/IABTCF key access (e.g., AdMob)
        defaultSharedPreferences.edit {
            putInt("IABTCF_gdprApplies", if (subjectToGDPR == "1") 1 else 0)
            putString("IABTCF_AddtlConsent", "")
            putString("IABTCF_TCString", tcString) // Also save IABTCF_TCString (duplicate of IABConsent_ConsentString)
            putString("IABTCF_PurposeConsents", parsedPurposeConsents)
            putString("IABTCF_VendorConsents", parsedVendorConsents)
        }
        
        DorrotroLogger.d("Updated IAB consent keys (both legacy and IABTCF): CMP=true, SubjectToGDPR=$subjectToGDPR, PurposeConsents=${parsedPurposeConsents.length} chars, VendorConsents=${parsedVendorConsents.length} chars")
        DorrotroLogger.d("IABTCF keys set: gdprApplies=${if (subjectToGDPR == "1") 1 else 0}, TCString already saved via dispatch()")

        DorrotroLogger.d("\u2705 IABTCF keys ALSO saved to default SharedPreferences for AdMob compatibility")
    }
    
    /**
     * GDPR is always treated as applicable
     */
    private fun determineSubjectToGDPR(): String {

        return "1"
    }
    
    /**
     * Build purpose consents string in standard IAB format (24 purposes)
     */
    private fun buildPurposeConsentsString(tcfState: TCData): String {
        val purposeConsents = StringBuilder()
        // Each character i-1 holds the consent for purpose i, and the result is always 24
        // characters long. For example, purposes {1, 3} give "101" followed by 21 zeros.
        for (i in 1..24) {
            val hasConsent = tcfState.purposesConsent.contains(i)
            purposeConsents.append(if (hasConsent) "1" else "0")
        }
        return purposeConsents.toString()
    }
    
    /**
     * Build vendor consents string in standard IAB format
     */
    private fun buildVendorConsentsString(tcfState: TCData): String {
        val vendorIds = vendorData.keys.mapNotNull { it.toIntOrNull() }
        // The length comes from the largest numeric key in vendorData; non-numeric keys are
        // skipped. With keys "5" and "12" the string is 12 characters long. With no numeric keys
        // it is 1000 characters.
        val maxVendorId = vendorIds.maxOrNull() ?: 1000
        
        val vendorConsents = StringBuilder()
        
        // Vendor ids above the largest known key are not represented. A maximum below 1 gives an
        // empty string.
        for (i in 1..maxVendorId) {
            val hasConsent = tcfState.vendorConsent.contains(i)
            vendorConsents.append(if (hasConsent) "1" else "0")
        }
        return vendorConsents.toString()
    }
    
    // Generic action wrappers (clean API)
    fun togglePurpose(purposeId: Int, enabled: Boolean) {
        dispatch(TCAction.TogglePurpose(purposeId, enabled))
    }
    
    fun toggleVendor(vendorId: Int, enabled: Boolean) {
        dispatch(TCAction.ToggleVendor(vendorId, enabled))
    }
    
    fun setConsentLanguage(language: String) {
        dispatch(TCAction.SetConsentLanguage(language))
    }
    
    fun setCmpVersion(cmpVersion: Int) {
        dispatch(TCAction.SetCmpVersion(cmpVersion))
    }
    
    fun setConsentScreen(screen: Int) {
        dispatch(TCAction.SetConsentScreen(screen))
    }
    
    fun setVendorListVersion(version: Int) {
        dispatch(TCAction.SetVendorListVersion(version))
    }
    
    fun setCreated(created: Instant) {
        dispatch(TCAction.SetCreated(created))
    }
    
    fun setLastUpdated(lastUpdated: Instant) {
        dispatch(TCAction.SetLastUpdated(lastUpdated))
    }
    
    fun toggleSpecialFeatureOptIn(specialFeatureId: Int, enabled: Boolean) {
        dispatch(TCAction.ToggleSpecialFeatureOptIn(specialFeatureId, enabled))
    }
    
    fun togglePurposeLegitimateInterest(purposeId: Int, enabled: Boolean) {
        dispatch(TCAction.TogglePurposeLegitimateInterest(purposeId, enabled))
    }
    
    fun toggleVendorLegitimateInterest(vendorId: Int, enabled: Boolean) {
        dispatch(TCAction.ToggleVendorLegitimateInterest(vendorId, enabled))
    }
    
    fun setAllPurposeConsents(allPurposeIds: List<Int>, enabled: Boolean) {
        dispatch(TCAction.SetAllPurposeConsents(allPurposeIds, enabled))
    }
    
    fun setAllPurposeLegitimateInterests(relevantPurposeIds: List<Int>, enabled: Boolean) {
        dispatch(TCAction.SetAllPurposeLegitimateInterests(relevantPurposeIds, enabled))
    }
    
    fun setAllSpecialFeatureOptIns(allSpecialFeatureIds: List<Int>, enabled: Boolean) {
        dispatch(TCAction.SetAllSpecialFeatureOptIns(allSpecialFeatureIds, enabled))
    }
    
    fun setAllVendorConsents(allVendorIds: List<Int>, enabled: Boolean) {
        dispatch(TCAction.SetAllVendorConsents(allVendorIds, enabled))
    }
    
    fun setAllVendorLegitimateInterests(allVendorIds: List<Int>, enabled: Boolean) {
        dispatch(TCAction.SetAllVendorLegitimateInterests(allVendorIds, enabled))
    }
    
    fun setAllPurposeChoices(allAvailablePurposeIds: List<Int>, legitimateInterestCapablePurposeIds: Set<Int>, enabled: Boolean) {
        dispatch(TCAction.SetAllPurposeChoices(allAvailablePurposeIds, legitimateInterestCapablePurposeIds, enabled))
    }
    
    
    fun toggleStackConsent(stackId: Int, enabled: Boolean) {
        dispatch(TCAction.ToggleStackConsent(stackId, enabled))
    }
    
    /**
     * Update UI state directly (for extensibility)
     */
    fun updateUIState(uiState: TCFUIState) {
        dispatch(TCAction.UpdateUIState(uiState))
    }

    
    fun getPurposeConsent(purposeId: Int): Boolean {
        // The getters read the UI state, not TCData, so after a stack toggle they report the
        // toggled purposes even though TCData is unchanged. A missing id reads as false.
        return _uiState.value.purpose.consents[purposeId.toString()] ?: false
    }
    
    fun getPurposeLegitimateInterest(purposeId: Int): Boolean {
        return _uiState.value.purpose.legitimateInterests[purposeId.toString()] ?: false
    }
    
    fun getVendorConsent(vendorId: Int): Boolean {
        return _uiState.value.vendor.consents[vendorId.toString()] ?: false
    }
    
    fun getVendorLegitimateInterest(vendorId: Int): Boolean {
        return _uiState.value.vendor.legitimateInterests[vendorId.toString()] ?: false
    }
    
    fun getSpecialFeatureOptIn(specialFeatureId: Int): Boolean {
        return _uiState.value.specialFeatureOptins[specialFeatureId.toString()] ?: false
    }
    
    fun isStackEnabled(stackId: Int): Boolean {
        // Check if all purposes in the stack are consented
        val stackPurposes = getStackPurposes(stackId)
        // A stack with no known purposes has an empty list, so all() returns true for it.
        return stackPurposes.all { getPurposeConsent(it) }
    }

    /**
     * Get purposes for a vendor from vendor data
     */
    private fun getVendorPurposes(vendorId: Int): List<Int> {
        val vendor = vendorData[vendorId.toString()]
        return vendor?.purposes ?: emptyList()
    }
    
    /**
     * Get legitimate interest purposes for a vendor from vendor data
     */
    private fun getVendorLegIntPurposes(vendorId: Int): List<Int> {
        val vendor = vendorData[vendorId.toString()]
        return vendor?.legIntPurposes ?: emptyList()
    }
    
    /**
     * Get special purposes for a vendor from vendor data
     */
    private fun getVendorSpecialPurposes(vendorId: Int): List<Int> {
        val vendor = vendorData[vendorId.toString()]
        return vendor?.specialPurposes ?: emptyList()
    }
    
    /**
     * Check if vendor is a special case vendor (allowed without purposes)
     */
    private fun isSpecialCaseVendor(vendorId: Int): Boolean {
        val purposes = getVendorPurposes(vendorId)
        val legIntPurposes = getVendorLegIntPurposes(vendorId)
        val specialPurposes = getVendorSpecialPurposes(vendorId)
        
        // Special case vendors have no regular purposes or legitimate interest purposes,
        // but do have special purposes (must be 1 or more)
        return purposes.isEmpty() && legIntPurposes.isEmpty() && specialPurposes.isNotEmpty()
    }
    
    /**
     * Check if vendor is deleted (has a deletedDate timestamp)
     */
    private fun isDeletedVendor(vendorId: Int): Boolean {
        val vendor = vendorData[vendorId.toString()]
        // A vendor absent from vendorData does not count as deleted.
        return vendor?.deletedDate != null
    }
    
    /**
     * Get all active vendor IDs (non-deleted vendors)
     */
    private fun getActiveVendorIds(): List<Int> {
        return vendorData.values
            .filter { it.deletedDate == null } // Exclude deleted vendors
            .map { it.id }
    }

    /**
     * Filter vendor consents based on purpose consents.
     * A vendor keeps its consent only if at least one of its purposes is consented.
     * SPECIAL CASE: Vendors with purposes=[] AND legIntPurposes=[] and at least one special purpose
     * are kept without purposes.
     * DELETED VENDORS: Vendors with deletedDate != null cannot have consent.
     */
    private fun filterVendorConsentsByPurposes(
        currentVendorConsents: IntIterable,
        purposeConsents: IntIterable
    ): IntIterable {
        val purposeConsentsSet = purposeConsents.toSet()
        // Deleted vendors are dropped first, so a deleted vendor never survives, even if it is a
        // special case vendor.
        val filteredConsents = currentVendorConsents.filter { vendorId ->
            // Special case: deleted vendors should never have consent
            if (isDeletedVendor(vendorId)) {
                return@filter false
            }
            
            val vendorPurposes = getVendorPurposes(vendorId)
            // One consented purpose is enough to keep a vendor. Special case vendors are kept with
            // no purpose consent at all.
            vendorPurposes.any { it in purposeConsentsSet } || isSpecialCaseVendor(vendorId)
        }.toSet()
        return BitSetIntIterable.from(filteredConsents)
    }

    /**
     * Filter vendor legitimate interests based on purpose legitimate interests.
     * A vendor keeps its legitimate interest only if at least one of its legitimate interest
     * purposes is enabled.
     * SPECIAL CASE: Vendors with purposes=[] AND legIntPurposes=[] and at least one special purpose
     * are kept without purposes.
     * DELETED VENDORS: Vendors with deletedDate != null cannot have legitimate interests.
     */
    private fun filterVendorLegitimateInterestsByPurposes(
        currentVendorLegInts: IntIterable?,
        purposeLegInts: IntIterable?
    ): IntIterable? {
        if (currentVendorLegInts == null) return null
        
        // A null set of purpose legitimate interests is treated as empty, so only special case
        // vendors can remain.
        val purposeLegIntsSet = purposeLegInts?.toSet() ?: emptySet()
        val filteredLegInts = currentVendorLegInts.filter { vendorId ->
            // Special case: deleted vendors should never have legitimate interests
            if (isDeletedVendor(vendorId)) {
                return@filter false
            }
            
            val vendorLegIntPurposes = getVendorLegIntPurposes(vendorId)
            vendorLegIntPurposes.any { it in purposeLegIntsSet } || isSpecialCaseVendor(vendorId)
        }.toSet()
        // An empty result becomes null, because the field is optional.
        return if (filteredLegInts.isNotEmpty()) BitSetIntIterable.from(filteredLegInts) else null
    }
    
    /**
     * Helper function for reducing boolean toggle operations.
     */
    private fun reduceUpdateIntIterable(list: IntIterable, value: Int, enabled: Boolean, isVendorId: Boolean): IntIterable {
        // This helper is also used for purpose ids, so only vendor ids are looked up in
        // vendorData for the deleted check.
        val newList = list.toMutableSet()
        if (enabled) {
            // Never allow deleted vendors to be enabled
            if (!isVendorId || !isDeletedVendor(value)) {
                newList.add(value)
            }
        } else {
            newList.remove(value)
        }
        return BitSetIntIterable.from(newList)
    }
    
    /**
     * Helper function for reducing nullable boolean toggle operations.
     */
    private fun reduceUpdateNullableIntIterable(list: IntIterable?, value: Int, enabled: Boolean, isVendorId: Boolean): IntIterable? {
        
        // A null list starts out empty, so enabling an id in an absent field creates the field.
        // Purpose and special feature ids are never looked up as vendors.
        val newList = list?.toMutableSet() ?: mutableSetOf()
        if (enabled) {
            // Never allow deleted vendors to be enabled
            if (!isVendorId || !isDeletedVendor(value)) {
                newList.add(value)
            }
        } else {
            // Special case vendors are never removed
            val shouldProtect = if (isVendorId && list != null) {
                isSpecialCaseVendor(value)
            } else {
                false
            }
            
            if (shouldProtect) {
                // Don't remove special case vendors from legitimate interests
            } else {
                newList.remove(value)
            }
        }
        // Removing the last id turns the field back into null rather than leaving an empty set.
        return if (newList.isEmpty()) null else BitSetIntIterable.from(newList)
    }
    
    /**
     * Helper function for batch operations (set all items to true or false).
     */
    private fun reduceSetAllIntIterable(idList: List<Int>, enabled: Boolean, isVendorId: Boolean): IntIterable {
        // Disabling returns an empty non-null set, because the consent fields this feeds are not
        // optional.
        return if (enabled) {
            // Special protection: filter out deleted vendors when enabling all
            val filteredList = idList.filterNot { isVendorId && isDeletedVendor(it) }
            BitSetIntIterable.from(filteredList.toSet())
        } else BitSetIntIterable.from(emptySet<Int>())
    }

    /**
     * Helper function for batch operations with nullable optional arrays.
     */
    private fun reduceSetAllNullableIntIterable(idList: List<Int>, enabled: Boolean): IntIterable? {
       
        // The nullable variant returns null both when disabling and when the list is empty. Its ids
        // are purposes and special features, never vendors, so none is dropped as a deleted vendor.
        return if (enabled) {
            if (idList.isNotEmpty()) BitSetIntIterable.from(idList.toSet()) else null
        } else null
    }
    
    /**
     * Special helper function for batch operations with vendor legitimate interests.
     * When disabling, special case vendors (purposes=[] AND legIntPurposes=[] with special purposes) are preserved.
     */
    private fun reduceSetAllVendorLegitimateInterests(tcState: TCData, idList: List<Int>, enabled: Boolean): IntIterable? {
        return if (enabled) {
            // Special protection: filter out deleted vendors when enabling all
            val filteredList = idList.filterNot { isDeletedVendor(it) }
            if (filteredList.isNotEmpty()) BitSetIntIterable.from(filteredList.toSet()) else null
        } else {
            // When disabling, only remove vendors that are NOT special case vendors
            val currentLegInts = tcState.vendorLegitimateInterest?.toSet() ?: emptySet()
            // Only active special case vendors that are already enabled are kept. Other special
            // case vendors in vendorData are not added.
            val preservedVendors = currentLegInts.filter { vendorId ->
                // Keep active special case vendors enabled (they're allowed without purposes)
                isSpecialCaseVendor(vendorId) && !isDeletedVendor(vendorId)
            }.toSet()
            if (preservedVendors.isNotEmpty()) BitSetIntIterable.from(preservedVendors) else null
        }
    }
    
    // Sync logic and state reduction
    private fun reduce(state: TCData, action: TCAction): TCData {

        val allVendorIds = vendorData.values.map { it.id }
        // Every known vendor id except deleted ones. This is recomputed on each action and
        // attached only by vendor-related actions and SetAllPurposeChoices.
        val newAllowedVendors: IntIterable? = reduceSetAllIntIterable(allVendorIds, true, isVendorId = true)
        return when (action) {
            is TCAction.TogglePurpose -> {
                val newPurposes = reduceUpdateIntIterable(state.purposesConsent, action.purposeId, action.enabled, isVendorId = false)
                // Vendor consents are filtered against the new purpose set, so turning off a
                // purpose also drops vendors with no remaining consented purpose.
                val filteredVendors = filterVendorConsentsByPurposes(state.vendorConsent, newPurposes)
               
                state.copy(
                    purposesConsent = newPurposes,
                    vendorConsent = filteredVendors
                )
            }
            is TCAction.ToggleVendor -> {
                // Purpose validation happens during purpose toggling, which removes invalid vendor consents.
                val newVendors = reduceUpdateIntIterable(state.vendorConsent, action.vendorId, action.enabled, isVendorId = true)
                state.copy(
                    vendorConsent = newVendors,
                    allowedVendors = newAllowedVendors
                )
            }
            is TCAction.SetConsentLanguage -> state.copy(consentLanguage = action.language)
            is TCAction.SetCmpVersion -> state.copy(cmpVersion = action.cmpVersion)
            is TCAction.SetConsentScreen -> state.copy(consentScreen = action.screen)
            is TCAction.SetVendorListVersion -> state.copy(vendorListVersion = action.version)
            is TCAction.SetCreated -> state.copy(created = action.created)
            is TCAction.SetLastUpdated -> state.copy(lastUpdated = action.lastUpdated)
            is TCAction.ToggleSpecialFeatureOptIn -> {
                val newSpecialFeatures = reduceUpdateNullableIntIterable(state.specialFeatureOptIns, action.specialFeatureId, action.enabled, isVendorId = false)
                state.copy(specialFeatureOptIns = newSpecialFeatures)
            }
            is TCAction.TogglePurposeLegitimateInterest -> {
                val newLegInts = reduceUpdateNullableIntIterable(state.purposesLITransparency, action.purposeId, action.enabled, isVendorId = false)
                // Vendor legitimate interests follow the new purpose legitimate interest set in
                // the same way, and they become null once nothing is left.
                val filteredVendorLegInts = filterVendorLegitimateInterestsByPurposes(state.vendorLegitimateInterest, newLegInts)
                state.copy(
                    purposesLITransparency = newLegInts,
                    vendorLegitimateInterest = filteredVendorLegInts  // Filter vendor legitimate interests based on purpose LI
                )
            }
            is TCAction.ToggleVendorLegitimateInterest -> {
                val newVendorLegInts = reduceUpdateNullableIntIterable(state.vendorLegitimateInterest, action.vendorId, action.enabled, isVendorId = true)
                state.copy(
                    vendorLegitimateInterest = newVendorLegInts,
                    allowedVendors = newAllowedVendors
                )
            }
            is TCAction.SetAllPurposeConsents -> {
                val newPurposes = reduceSetAllIntIterable(action.allPurposeIds, action.enabled, isVendorId = false)
                val filteredVendors = filterVendorConsentsByPurposes(state.vendorConsent, newPurposes)
                
                state.copy(
                    purposesConsent = newPurposes,
                    vendorConsent = filteredVendors
                )
            }
            is TCAction.SetAllPurposeLegitimateInterests -> {
                val newLegInts = reduceSetAllNullableIntIterable(action.relevantPurposeIds, action.enabled)
                val filteredVendorLegInts = filterVendorLegitimateInterestsByPurposes(state.vendorLegitimateInterest, newLegInts)
                state.copy(
                    purposesLITransparency = newLegInts,
                    vendorLegitimateInterest = filteredVendorLegInts
                )
            }
            is TCAction.SetAllSpecialFeatureOptIns -> {
                val newSpecialFeatures = reduceSetAllNullableIntIterable(action.allSpecialFeatureIds, action.enabled)
                state.copy(specialFeatureOptIns = newSpecialFeatures)
            }
            is TCAction.SetAllVendorConsents -> {
                // Purpose validation happens during purpose toggling, which removes invalid vendor consents.
                val newVendors = reduceSetAllIntIterable(action.allVendorIds, action.enabled, isVendorId = true)
                state.copy(
                    vendorConsent = newVendors,
                    allowedVendors = newAllowedVendors
                )
            }
            is TCAction.SetAllVendorLegitimateInterests -> {
                // Use special handling for vendor legitimate interests to preserve special case vendors
                val newVendorLegInts = reduceSetAllVendorLegitimateInterests(state, action.allVendorIds, action.enabled)
           
                state.copy(
                    vendorLegitimateInterest = newVendorLegInts,
                    allowedVendors = newAllowedVendors
                )
            }
            is TCAction.SetAllPurposeChoices -> {
                val newPurposes = reduceSetAllIntIterable(action.allAvailablePurposeIds, action.enabled, isVendorId = false)
                // Only set legitimate interests for purposes that are LI-capable
                val liCapablePurposeIds = if (action.enabled) {
                    // The list keeps the order of allAvailablePurposeIds. LI-capable ids that are
                    // not in that list are ignored.
                    action.allAvailablePurposeIds.filter { it in action.legitimateInterestCapablePurposeIds }
                } else {
                    emptyList()
                }
                val newLegInts = reduceSetAllNullableIntIterable(liCapablePurposeIds, action.enabled)
                
                val newVendorConsents = if (action.enabled) {
                    // When enabling purposes, enable consent for all active vendors that declare purposes
                    val vendorsWithPurposes = vendorData.values
                        .filter { vendor ->
                            vendor.deletedDate == null &&
                                    vendor.purposes.isNotEmpty()
                        }
                        .map { it.id }
                    // Only active vendors that declare purposes get consent. Vendors with no
                    // purposes are left out even if they are special case vendors.
                    reduceSetAllIntIterable(vendorsWithPurposes, true, isVendorId = true)
                } else {
                    // When disabling purposes, clear all vendor consents
                    BitSetIntIterable.from(emptySet<Int>())
                }
                // Handle vendor legitimate interests based on operation type
                val newVendorLegInts = if (action.enabled) {
                    // When enabling purposes, enable legitimate interests for active vendors with
                    // legitimate interest purposes, flexible purposes, or special case vendors
                    val allowedVendors = vendorData.values
                        .filter { vendor ->
                            vendor.deletedDate == null &&
                                    (vendor.legIntPurposes.isNotEmpty() ||
                                            vendor.flexiblePurposes.isNotEmpty() ||
                                            (vendor.purposes.isEmpty() &&
                                                    vendor.legIntPurposes.isEmpty() &&
                                                    vendor.specialPurposes.isNotEmpty()))
                        }
                        .map { it.id }
                    // The enabled branch replaces the current vendor legitimate interest set
                    // instead of merging with it.
                    reduceSetAllVendorLegitimateInterests(state, allowedVendors, true)
                } else {
                    // When disabling purposes, keep legitimate interests only for active special case vendors
                    val currentLegInts = state.vendorLegitimateInterest?.toSet() ?: emptySet()
                    val preservedVendors = currentLegInts.filter { vendorId ->
                        val vendor = vendorData[vendorId.toString()]
                        vendor?.let {
                            // A vendor id that is not in vendorData falls through to false and is
                            // dropped.
                            val isSpecialCase = it.purposes.isEmpty() && it.legIntPurposes.isEmpty() &&
                                    it.specialPurposes.isNotEmpty()
                            val isNotDeleted = it.deletedDate == null
                            isNotDeleted && isSpecialCase
                        } ?: false
                    }.toSet()
                    
                    if (preservedVendors.isNotEmpty()) BitSetIntIterable.from(preservedVendors) else null
                }
                state.copy(
                    purposesConsent = newPurposes,
                    vendorConsent = newVendorConsents,
                    purposesLITransparency = newLegInts,
                    vendorLegitimateInterest = newVendorLegInts,
                    allowedVendors = newAllowedVendors
                )
            }
                is TCAction.ToggleStackConsent -> state
                is TCAction.UpdateUIState -> state
            }
    }
    
    // UI interaction logic
    private fun reduceUIState(previousUIState: TCFUIState, action: TCAction, newTCState: TCData): TCFUIState {
        return when (action) {
            is TCAction.ToggleStackConsent -> {
                handleStackToggle(previousUIState, action.stackId, action.enabled)
            }
            is TCAction.UpdateUIState -> {
                action.uiState
            }
            is TCAction.TogglePurpose,
            is TCAction.ToggleVendor,
            is TCAction.ToggleSpecialFeatureOptIn,
            is TCAction.TogglePurposeLegitimateInterest,
            is TCAction.ToggleVendorLegitimateInterest,
            is TCAction.SetAllPurposeConsents,
            is TCAction.SetAllPurposeLegitimateInterests,
            is TCAction.SetAllSpecialFeatureOptIns,
            is TCAction.SetAllVendorConsents,
            is TCAction.SetAllVendorLegitimateInterests,
            is TCAction.SetAllPurposeChoices -> {
                // Rebuild UI state from TCData
                createUIStateFromTCData(newTCState)
            }
            else -> {
                // For other actions, just return current UI state
                previousUIState
            }
        }
    }
    
    /**
     * Only the UI map changes. reduce returns TCData unchanged for stack toggles, so nothing is
     * encoded or saved.
     */
    private fun handleStackToggle(currentUIState: TCFUIState, stackId: Int, enabled: Boolean): TCFUIState {
        // Set the consent of every purpose in the stack
        val stackPurposes = getStackPurposes(stackId)
        val consents = currentUIState.purpose.consents.toMutableMap()
        stackPurposes.forEach { consents[it.toString()] = enabled }
        return currentUIState.copy(
            purpose = currentUIState.purpose.copy(consents = consents)
        )
    }
    
    
    /**
     * Creates TCFUIState from TCData for UI initialization and updates.
     */
    private fun createUIStateFromTCData(tcfState: TCData): TCFUIState {
        // Create purpose consents map for purposes 1 through 11
        val consentPurposesMap = mutableMapOf<String, Boolean>()
        val legIntPurposesMap = mutableMapOf<String, Boolean>()
        // Create vendor consents map for vendors in vendorData and those present in consent strings
        val vendorConsentsMap = mutableMapOf<String, Boolean>()
        val vendorLegIntsMap = mutableMapOf<String, Boolean>()
        // Create special features map for special features 1-2
        val specialFeatureOptins = mutableMapOf<String, Boolean>()
        
        // Create maps for all possible IDs, defaulting to false. We'll set them to true if they're in the TCData.
        
        // Initialize all values based on TCData
        purposeIds.forEach { consentPurposesMap[it.toString()] = tcfState.purposesConsent.contains(it) }
        legitimateInterestPurposeIds.forEach { legIntPurposesMap[it.toString()] = tcfState.purposesLITransparency?.contains(it) ?: false }
        
        // Active vendors plus every vendor present in the consent or legitimate interest data
        val activeVendorIds = getActiveVendorIds()
        // Ids found only in the consent data are included too, so restored consent for a vendor
        // missing from vendorData still shows up in the UI.
        val consentVendorIDs = activeVendorIds + tcfState.vendorConsent.toSet() + (tcfState.vendorLegitimateInterest?.toSet() ?: emptySet())
        // An id can come from more than one source, so duplicates are removed before building the
        // maps.
        consentVendorIDs.distinct().forEach { 
            vendorConsentsMap[it.toString()] = tcfState.vendorConsent.contains(it)
            vendorLegIntsMap[it.toString()] = tcfState.vendorLegitimateInterest?.contains(it) ?: false
        }
        specialFeatureIds.forEach { specialFeatureOptins[it.toString()] = tcfState.specialFeatureOptIns?.contains(it) ?: false }
        return TCFUIState(
            purpose = PurposeUIState(
                consents = consentPurposesMap,
                legitimateInterests = legIntPurposesMap
            ),
            vendor = VendorUIState(
                consents = vendorConsentsMap,
                legitimateInterests = vendorLegIntsMap
            ),
            specialFeatureOptins = specialFeatureOptins
        )
    }
    

    /**
     * Any other stack id maps to no purposes, so toggling it leaves the UI unchanged.
     */
    private fun getStackPurposes(stackId: Int): List<Int> {
        return when (stackId) {
            3 -> listOf(2, 3, 4)
            20 -> listOf(7, 8, 9, 10)
            44 -> listOf(5, 6, 11)
            else -> emptyList()
        }
    }
    

}
