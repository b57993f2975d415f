/*
 * Serves translated strings through ResourceBundle from a concurrent map, keeping one cached
 * instance per locale in the companion's instances map. getInstanceSync returns the cached bundle
 * for a locale, updating its map in place, or creates and caches a new one. Because updates happen
 * in place, everyone holding that bundle sees the new strings. A Parcel stores the locale, then
 * the entry count, then key and value pairs, and CREATOR reads them back in that order. The bundle
 * built by CREATOR is never added to the cache.
 */
package com.dorrotro.mobile_sdk

import android.os.Parcel
import android.os.Parcelable
import java.util.Collections
import java.util.Enumeration
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so instances come only from the companion's factory methods or from
 * CREATOR.
 */
class TranslatedResourceBundle private constructor(
    private val dynamicTranslations: MutableMap<String, String>,
    private val locale: String
) : ResourceBundle(), Parcelable {

    fun getLocaleName(): String = locale

    /**
     * Replaces the whole map rather than merging, so keys absent from newTranslations disappear
     * for every holder of this instance. New values go in before the absent keys go out, so a
     * reader on another thread never sees the map empty.
     */
    internal fun updateTranslations(newTranslations: Map<String, String>) {
        dynamicTranslations.putAll(newTranslations)
        // retainAll on the keys view removes the matching map entries. For example, old {a, b} and
        // new {b, c} become {a, b, c} after putAll and then {b, c}.
        dynamicTranslations.keys.retainAll(newTranslations.keys)
    }

    override fun handleGetObject(key: String): Any? {
        var value = dynamicTranslations[key]
        // Dotted keys fall back to their underscore-separated form
        if (value == null && key.contains(".")) {
            // Every dot is replaced, so "menu.title" is looked up as "menu_title".
            val altKey = key.replace(".", "_")
            value = dynamicTranslations[altKey]
        }
        return value
    }

    override fun getKeys(): Enumeration<String> {
        return Collections.enumeration(dynamicTranslations.keys)
    }

    /**
     * Only the exact key is checked, with no underscore fallback. This can return false for a
     * dotted key that handleGetObject still resolves.
     */
    override fun containsKey(key: String): Boolean {
        return dynamicTranslations.containsKey(key)
    }

    override fun describeContents(): Int = 0

    /**
     * The write order must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(locale)
        parcel.writeInt(dynamicTranslations.size)
        dynamicTranslations.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    companion object {
        private val instances = ConcurrentHashMap<String, TranslatedResourceBundle>()

        @JvmField
        val CREATOR: Parcelable.Creator<TranslatedResourceBundle> =
            object : Parcelable.Creator<TranslatedResourceBundle> {
                override fun createFromParcel(parcel: Parcel): TranslatedResourceBundle {
                    val locale = parcel.readString() ?: "en"
                    val size = parcel.readInt()
                    val map = ConcurrentHashMap<String, String>()
                    for (i in 0 until size) {
                        // Null keys or values come back as empty strings, and a repeated key keeps
                        // its last value.
                        val key = parcel.readString() ?: ""
                        val value = parcel.readString() ?: ""
                        map[key] = value
                    }
                    return TranslatedResourceBundle(map, locale)
                }

                override fun newArray(size: Int): Array<TranslatedResourceBundle?> {
                    return arrayOfNulls(size)
                }
            }

        @Synchronized
        fun getInstance(
            dynamicTranslations: Map<String, String>?,
            locale: String?
        ): TranslatedResourceBundle {
            return getInstanceSync(dynamicTranslations, locale)
        }

        @JvmStatic
        fun getInstanceSync(
            dynamicTranslations: Map<String, String>?,
            locale: String?
        ): TranslatedResourceBundle {
            // Without a locale an empty, uncached bundle is returned
            if (locale == null) {
                return TranslatedResourceBundle(ConcurrentHashMap(), "en")
            }
            synchronized(instances) {
                val existingInstance = instances[locale]
                if (existingInstance != null) {
                    // A null or empty map leaves the cached translations unchanged, so this path
                    // can never clear a bundle.
                    if (dynamicTranslations != null && dynamicTranslations.isNotEmpty()) {
                        existingInstance.updateTranslations(dynamicTranslations)
                    }
                    return existingInstance
                }

                val newInstance = TranslatedResourceBundle(
                    ConcurrentHashMap(dynamicTranslations ?: emptyMap()),
                    locale
                )
                instances[locale] = newInstance
                return newInstance
            }
        }

        @JvmStatic
        fun clearAllInstances() {
            synchronized(instances) {
                // Only the cache is emptied. Bundles already handed out keep their maps but no
                // longer receive updates.
                instances.clear()
            }
        }

        @JvmStatic
        fun createInstanceForTesting(
            dynamicTranslations: Map<String, String>?,
            locale: String?
        ): TranslatedResourceBundle {
            // A null locale becomes "en", and the result is never cached.
            val normalizedLocale = locale ?: "en"
            return TranslatedResourceBundle(
                ConcurrentHashMap(dynamicTranslations ?: emptyMap()),
                normalizedLocale
            )
        }
    }
}
