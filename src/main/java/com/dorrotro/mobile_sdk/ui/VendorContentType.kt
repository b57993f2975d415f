package com.dorrotro.mobile_sdk.ui

/**
 * Defines the different types of vendor-related content that can be displayed.
 */
internal enum class VendorContentType {
    /**
     * Each constant names one kind of vendor content that can be displayed.
     */
    Purpose,
    SpecialPurpose,
    Feature,
    SpecialFeature,
    DataCategories,
    LegIntPurposes
}
