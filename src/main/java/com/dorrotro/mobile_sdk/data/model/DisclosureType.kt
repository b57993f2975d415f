/*
 * Each disclosure type carries its own string form; only STORAGE's string starts with a capital.
 */
package com.dorrotro.mobile_sdk.data.model

import androidx.annotation.Keep

@Keep
enum class DisclosureType(val typeString: String) {
    COOKIE("cookie"),
    SCRIPT("script"),
    IFRAME("iframe"),
    IMAGE("image"),
    THIRD_PARTY("third-party"),
    STORAGE("Storage"),
    NO_RESULTS("no-results"),
    TEXT("text")
}
