/*
 * Turns consent-storage callbacks into dialog accept or deny results; success and pending share
 * the same mapping, and failure always denies.
 */
package com.dorrotro.mobile_sdk

import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog

class AutoDialogConsentListener(
    private val listener: ConsentDialog.OnConsentResultListener,
) : ConsentManager.OnConsentStoredListener() {

    // Consent limited to essential / opt-out categories counts as a rejection.
    private fun isUserRejection(categories: Set<Category>): Boolean =
        categories.size <= 2 && categories.all { it == Category.Essential || it == Category.OptOut }

    override fun onSuccess(categories: Set<Category>) {
        // An empty set, {Essential} or {Essential, OptOut} all lead to onDeny, because all() is
        // true on an empty set.
        if (isUserRejection(categories)) {
            listener.onDeny()
        } else {
            listener.onAccept(categories.toList())
        }
    }

    /**
     * The throwable is dropped, so a failure reads as a denial.
     */
    override fun onFailure(throwable: Throwable) = listener.onDeny()

    override fun onPending(categories: Set<Category>) {
        if (isUserRejection(categories)) {
            listener.onDeny()
        } else {
            listener.onAccept(categories.toList())
        }
    }
}
