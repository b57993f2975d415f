package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.iab.TCFUIState
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

private fun getPurposeConsent(purposeConsents: State<TCFUIState?>, purposeId: Int): Boolean {

    // The map is keyed by the purpose id as a string. A missing state, map or entry counts as not
    // consented.
    return purposeConsents.value?.purpose?.consents?.get(purposeId.toString()) ?: false
}

private fun getPurposeLegitimateInterest(purposeLegitimateInterests: State<TCFUIState?>, purposeId: Int): Boolean {

    return purposeLegitimateInterests.value?.purpose?.legitimateInterests?.get(purposeId.toString()) ?: false
}

private fun isPurposeEnabled(purposes: State<Set<Category>>, purposeId: Int): Boolean {
    // Ids outside 1–11 are never enabled. For example, purpose 6 is enabled only while
    // Category.Personalization is in the set.
    return when (purposeId) {
        // Storage Purposes
        1 -> purposes.value.contains(Category.Storage)
        // Marketing Purposes
        2, 3, 4 -> purposes.value.contains(Category.Marketing)
        // Personalization Purposes
        5, 6, 11 -> purposes.value.contains(Category.Personalization)
        // Analytics Purposes
        7, 8, 9, 10 -> purposes.value.contains(Category.Analytics)
        // Any other purpose is not enabled
        else -> false
    }
}

private fun showStorageAllThirdPartiesAction(model: RootConsentViewModel, purposeId: Int) {
    // The key is built from the id, for example purpose 3 gives "iab.purposes.3.name".
    val purposeNameKey = "iab.purposes.$purposeId.name"
    model.showStorageAllThirdParties(model.getTranslation(purposeNameKey))
}

private fun togglePurposeConsentAction(purposeId: Int, model: RootConsentViewModel, purposeConsents: State<TCFUIState?>) {
    // The new value is the inverse of what is stored now. A missing entry reads as false, so the
    // first toggle sets consent to true.
    val newConsent = !getPurposeConsent(purposeConsents, purposeId)
    model.setPurposePreferenceBoolean(purposeId, newConsent)
}

private fun togglePurposeLegitimateInterestAction(
    purposeId: Int,
    model: RootConsentViewModel,
    purposeLegitimateInterests: State<TCFUIState?>
) {
    // Same inversion as consent: an absent legitimate-interest entry reads as false, so the first
    // toggle sets it to true.
    val newLi = !getPurposeLegitimateInterest(purposeLegitimateInterests, purposeId)
    model.setPurposeLegitimateInterestBoolean(purposeId, newLi)

}

@Composable
private fun StorageItem(
    cookieName: String,
    provider: String?,
    expiry: String?,
    purpose: String?,
    color: Color,
    model: RootConsentViewModel
) {
    // The cookie name row is always shown. Provider, expiry and purpose rows appear only when
    // their value is neither null nor blank.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Cookie Name (always present)
        val cookieNameLabel = model.getTranslation("disclosure.cookie.name").takeIf { it.isNotEmpty() }
            ?: stringResource(R.string.dorrotro_disclosure_cookie_name)
        Text(
            text = cookieNameLabel,
            color = color.copy(alpha = 0.6f),
            fontSize = 12.sp
        )
        Text(
            text = cookieName,
            color = color,
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 4.dp)
        )

        // Provider
        if (!provider.isNullOrBlank()) {
            // An empty translation falls back to the bundled string resource.
            val providerLabel = model.getTranslation("disclosure.cookie.provider").takeIf { it.isNotEmpty() }
                ?: stringResource(R.string.dorrotro_disclosure_cookie_provider)
            Text(
                text = providerLabel,
                color = color.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Text(
                text = provider,
                color = color,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }

        // Expiry
        if (!expiry.isNullOrBlank()) {
            val expiryLabel = model.getTranslation("disclosure.cookie.expiry").takeIf { it.isNotEmpty() }
                ?: stringResource(R.string.dorrotro_disclosure_cookie_expiry)
            Text(
                text = expiryLabel,
                color = color.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Text(
                text = expiry,
                color = color,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }

        // Purpose
        if (!purpose.isNullOrBlank()) {
            val purposeLabel = model.getTranslation("disclosure.cookie.purpose").takeIf { it.isNotEmpty() }
                ?: stringResource(R.string.dorrotro_disclosure_cookie_purpose)
            Text(
                text = purposeLabel,
                color = color.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            // This is the last row, so it has no bottom padding.
            Text(
                text = purpose,
                color = color,
                fontSize = 14.sp
            )
        }
    }
}
