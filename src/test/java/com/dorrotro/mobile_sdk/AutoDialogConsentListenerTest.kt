/*
 * Checks how AutoDialogConsentListener maps stored-consent callbacks onto the dialog's result
 * listener. A set of only Essential and OptOut, a pending set of only Essential and a failure each
 * become a deny, while a set with another category becomes an accept that lists every category
 * key.
 */
package com.dorrotro.mobile_sdk

import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import org.junit.Assert.assertEquals
import org.junit.Test

class AutoDialogConsentListenerTest {
    /**
     * Records callbacks in arrival order, so the assertion checks their order as well.
     */
    private val heard = mutableListOf<String>()
    private val listener = AutoDialogConsentListener(object : ConsentDialog.OnConsentResultListener {
        override fun onAccept(consentedTo: List<Category>) { heard += "accept ${consentedTo.map { it.key }}" }
        override fun onDeny() { heard += "deny" }
    })

    @Test
    fun onlyEssentialAndOptOutCountAsDenialAndFailuresDeny() {
        listener.onSuccess(setOf(Category.Essential, Category.OptOut))
        listener.onSuccess(setOf(Category.Essential, Category.Analytics))
        listener.onPending(setOf(Category.Essential))
        listener.onFailure(IllegalStateException("offline"))

        assertEquals(listOf("deny", "accept [ESSENTIAL, ANALYTICS]", "deny", "deny"), heard)
    }
}
