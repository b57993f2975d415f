/*
 * Converts between IAB TCF consent strings and TCData using the IAB tcf library. Decoding passes
 * the string straight to TCString.decode. Encoding copies TCData's fields into a TCStringEncoder
 * builder. It logs the purpose consents, vendor consents and final string at debug level.
 */
package com.dorrotro.mobile_sdk.iab

import com.iabtcf.decoder.TCString
import com.iabtcf.encoder.TCStringEncoder
import com.dorrotro.mobile_sdk.util.DorrotroLogger

/**
 * Decoding is fully delegated, so malformed input raises whatever the library throws; nothing is
 * caught here.
 */
internal fun decodeTCString(tcString: String): TCString =
    TCString.decode(tcString)

internal fun encodeTCString(tcData: TCData): String {
    DorrotroLogger.d("Encoding TCString with purpose consents: ${tcData.purposesConsent.toSet()}")
    DorrotroLogger.d("Encoding TCString with vendor consents: ${tcData.vendorConsent.toSet()}")

    // Required fields are set in one chain and the nullable ones follow, so a null TCData field
    // leaves that field as the builder had it.
    val builder = TCStringEncoder.newBuilder()
        .version(tcData.version)
        .created(tcData.created)
        .lastUpdated(tcData.lastUpdated)
        .cmpId(tcData.cmpId)
        .cmpVersion(tcData.cmpVersion)
        .consentScreen(tcData.consentScreen)
        .consentLanguage(tcData.consentLanguage)
        .vendorListVersion(tcData.vendorListVersion)
        .addPurposesConsent(tcData.purposesConsent)
        .addVendorConsent(tcData.vendorConsent)

    // Optional fields are only set when present
    tcData.tcfPolicyVersion?.let { builder.tcfPolicyVersion(it) }
    tcData.isServiceSpecific?.let { builder.isServiceSpecific(it) }
    tcData.useNonStandardStacks?.let { builder.useNonStandardStacks(it) }
    tcData.specialFeatureOptIns?.let { builder.addSpecialFeatureOptIns(it) }
    tcData.purposesLITransparency?.let { builder.addPurposesLITransparency(it) }
    tcData.purposeOneTreatment?.let { builder.purposeOneTreatment(it) }
    tcData.publisherCC?.let { builder.publisherCC(it) }
    tcData.vendorLegitimateInterest?.let { builder.addVendorLegitimateInterest(it) }
    tcData.disclosedVendors?.let { builder.addDisclosedVendors(it) }
    tcData.allowedVendors?.let { builder.addAllowedVendors(it) }
    tcData.pubPurposesConsent?.let { builder.addPubPurposesConsent(it) }
    tcData.pubPurposesLITransparency?.let { builder.addPubPurposesLITransparency(it) }
    tcData.defaultConsent?.let { builder.defaultConsent(it) }

    // encode() serialises only what has been set so far, so every field must be applied before
    // this call.
    val encodedString = builder.encode()
    DorrotroLogger.d("Final encoded TCString: $encodedString")

    return encodedString
}
