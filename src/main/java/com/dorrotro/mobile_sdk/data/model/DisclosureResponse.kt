/*
 * Wraps a list of disclosures as one response object.
 */
package com.dorrotro.mobile_sdk.data.model

data class DisclosureResponse(
    val disclosures: List<Disclosure>
)
