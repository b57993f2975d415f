/*
 * Forwards stored categories to the listener's onSuccess; nothing happens when the listener is
 * null.
 */
package com.dorrotro.mobile_sdk

import com.dorrotro.mobile_sdk.data.model.Category

internal fun notifyStoreSuccess(listener: ConsentManager.OnConsentStoredListener?, categories: Set<Category>) {
    listener?.onSuccess(categories)
}
