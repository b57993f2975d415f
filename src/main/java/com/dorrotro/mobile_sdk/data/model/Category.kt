package com.dorrotro.mobile_sdk.data.model

import com.google.gson.annotations.SerializedName

/**
 * Consent categories. The key is what is stored in preferences, sent to the server and used as
 * the disclosure classification; Gson writes a category as its key.
 */
enum class Category(val key: String) {
    /**
     * Gson writes and reads each category by this annotation, and fromKey matches the key, so the
     * two must stay equal.
     */
    @SerializedName("ESSENTIAL") Essential("ESSENTIAL"),
    @SerializedName("OPT_OUT") OptOut("OPT_OUT"),
    @SerializedName("MARKETING") Marketing("MARKETING"),
    @SerializedName("ANALYTICS") Analytics("ANALYTICS"),
    @SerializedName("PERSONALIZATION") Personalization("PERSONALIZATION"),
    @SerializedName("STORAGE") Storage("STORAGE"),
    /**
     * These two keys are mixed case, unlike the rest. Matching is exact, so
     * "STORAGESPECIALFEATURE1" names no category.
     */
    @SerializedName("StorageSpecialFeature1") StorageSpecialFeature1("StorageSpecialFeature1"),
    @SerializedName("StorageSpecialFeature2") StorageSpecialFeature2("StorageSpecialFeature2");

    companion object {
        /** Null for a key that names no category. */
        fun fromKey(key: String): Category? = entries.firstOrNull { it.key == key }
    }
}
