/*
 * Holds the fields of a decoded IAB TCF consent string as an immutable Kotlin data class. The
 * companion object turns the library's TCString into this class. It copies the fields every
 * version has directly. It reads the fields of later versions through a guard, so a version 1
 * string leaves them null instead of reading them. The one field specific to version 1 is filled
 * the opposite way.
 */
package com.dorrotro.mobile_sdk.iab

import com.iabtcf.decoder.TCString
import com.iabtcf.utils.IntIterable
import com.iabtcf.v2.PublisherRestriction
import java.time.Instant

/**
 * The non-null properties are the ones read for every version. The nullable ones stay null
 * whenever the source string is version 1. publisherRestrictions is nullable but has no default,
 * so every direct constructor call must pass it, even as null. The 279 default for cmpId only
 * applies when the constructor is called directly without a cmpId. The IntIterable properties keep
 * whatever objects the caller hands in.
 */
data class TCData(
    val version: Int,
    val created: Instant,
    val lastUpdated: Instant,
    val cmpId: Int = 279,
    val cmpVersion: Int,
    val consentScreen: Int,
    val consentLanguage: String,
    val vendorListVersion: Int,
    val purposesConsent: IntIterable,
    val vendorConsent: IntIterable,

    val tcfPolicyVersion: Int? = null,
    val isServiceSpecific: Boolean? = null,
    val useNonStandardStacks: Boolean? = null,
    val specialFeatureOptIns: IntIterable? = null,
    val purposesLITransparency: IntIterable? = null,
    val purposeOneTreatment: Boolean? = null,
    val publisherCC: String? = null,
    val vendorLegitimateInterest: IntIterable? = null,
    val disclosedVendors: IntIterable? = null,
    val allowedVendors: IntIterable? = null,
    val pubPurposesConsent: IntIterable? = null,

    val customPurposesConsent: IntIterable? = null,
    val customPurposesLITransparency: IntIterable? = null,
    val pubPurposesLITransparency: IntIterable? = null,

    val publisherRestrictions: List<PublisherRestriction>?,

    // v1
    val defaultConsent: Boolean? = null
) {
    /**
     * Only the factory is visible outside this object; the v2Only guard stays private to it. Any
     * version other than 1 goes through the version 2 reads. For a version 2 string,
     * tcfPolicyVersion is read and defaultConsent becomes null. For a version 1 string, it is the
     * reverse: tcfPolicyVersion is null and defaultConsent takes defaultVendorConsent.
     */
    companion object {
        /**
         * Copies every field the string's version carries from the decoded TCString, including
         * cmpId, so the 279 default on the constructor never applies here. defaultConsent is filled
         * only for version 1 strings and left null for any other version, so callers can tell a v1
         * default from an absent one.
         */
        fun fromDecodedTCString(decodedString: TCString) = TCData(
            version = decodedString.version,
            created = decodedString.created,
            lastUpdated = decodedString.lastUpdated,
            cmpId = decodedString.cmpId,
            cmpVersion = decodedString.cmpVersion,
            consentScreen = decodedString.consentScreen,
            consentLanguage = decodedString.consentLanguage,
            vendorListVersion = decodedString.vendorListVersion,
            purposesConsent = decodedString.purposesConsent,
            vendorConsent = decodedString.vendorConsent,

            tcfPolicyVersion = decodedString.v2Only { tcfPolicyVersion },
            isServiceSpecific = decodedString.v2Only { isServiceSpecific },
            useNonStandardStacks = decodedString.v2Only { useNonStandardStacks },
            specialFeatureOptIns = decodedString.v2Only { specialFeatureOptIns },
            purposesLITransparency = decodedString.v2Only { purposesLITransparency },
            purposeOneTreatment = decodedString.v2Only { purposeOneTreatment },
            publisherCC = decodedString.v2Only { publisherCC },
            vendorLegitimateInterest = decodedString.v2Only { vendorLegitimateInterest },
            disclosedVendors = decodedString.v2Only { disclosedVendors },
            allowedVendors = decodedString.v2Only { allowedVendors },
            pubPurposesConsent = decodedString.v2Only { pubPurposesConsent },

            customPurposesConsent = decodedString.v2Only { customPurposesConsent },
            customPurposesLITransparency = decodedString.v2Only { customPurposesLITransparency },
            pubPurposesLITransparency = decodedString.v2Only { pubPurposesLITransparency },

            publisherRestrictions = decodedString.v2Only { publisherRestrictions },

            defaultConsent = if (decodedString.version == 1) decodedString.defaultVendorConsent else null
        )

        /** The decoder throws for the fields only version 2 strings carry; a version 1 string leaves them null. */
        private fun <T> TCString.v2Only(field: TCString.() -> T): T? = if (version == 1) null else field()
    }

}
