package com.dorrotro.mobile_sdk.iab

import com.dorrotro.mobile_sdk.data.model.Category

/**
 * Purposes 1 through 11, inclusive.
 */
val purposeIds = (1..11).toList()
/**
 * Purposes 1, 3, 4, 5 and 6 are left out, so these never take legitimate interest.
 */
val legitimateInterestPurposeIds = listOf(2, 7, 8, 9, 10, 11)

// IAB purpose ids grouped under each consent category
val purposeMap = mapOf(
    Category.Analytics to listOf(7, 8, 9, 10),
    Category.Storage to listOf(1),
    Category.Marketing to listOf(2, 3, 4),
    Category.Personalization to listOf(5, 6, 11)
)

/**
 * Same ids as the values of iabStackMap.
 */
val stackIds = listOf(20, 3, 44)
val specialFeatureIds = listOf(1, 2)

// IAB stack id used for each consent category
val iabStackMap = mapOf(
    Category.Analytics to 20,
    Category.Marketing to 3,
    Category.Personalization to 44
)
