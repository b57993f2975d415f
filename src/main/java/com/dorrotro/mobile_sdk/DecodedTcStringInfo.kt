/*
 * Holds the values decoded from one TC string as a plain data class, which gives it structural
 * equality and copy().
 */
package com.dorrotro.mobile_sdk

/**
 * The nullable fields can be left null when a value is absent. Each list holds integer IDs, and
 * publisher restrictions are kept only as a count.
 */
data class DecodedTcStringInfo(
    val version: Int,
    val cmpId: Int,
    val cmpVersion: Int,
    val consentScreen: Int,
    val consentLanguage: String,
    val vendorListVersion: Int,
    val createdTimestamp: Long,
    val lastUpdatedTimestamp: Long,
    val tcfPolicyVersion: Int?,
    val isServiceSpecific: Boolean?,
    val useNonStandardStacks: Boolean?,
    val purposeOneTreatment: Boolean?,
    val publisherCC: String?,
    val purposeConsents: List<Int>,
    val purposeLegitimateInterests: List<Int>,
    val specialFeatureOptIns: List<Int>,
    val vendorConsents: List<Int>,
    val vendorLegitimateInterests: List<Int>,
    val disclosedVendors: List<Int>,
    val allowedVendors: List<Int>,
    val publisherRestrictionsCount: Int
)
