/*
 * Forwards a store failure to the listener; a null listener drops it.
 */
package com.dorrotro.mobile_sdk

internal fun notifyStoreFailure(listener: ConsentManager.OnConsentStoredListener?, e: Exception) {
    listener?.onFailure(e)
}
