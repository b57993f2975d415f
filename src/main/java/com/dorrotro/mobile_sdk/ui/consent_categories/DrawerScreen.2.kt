package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

/**
 * Row of two equal buttons that set every storage preference at once and then save consent.
 */
@Composable
private fun AllPartiesAcceptDeclineButton(
    model: RootConsentViewModel,
    onSaveCallback: () -> Unit,

) {



    // Read once so both buttons share the same container, content and border colors.
    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimaryColor = MaterialTheme.colorScheme.onPrimary


    // Both buttons use weight(1f), so they split the width left after the 16dp gap equally.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {

        // The preference change runs before saveConsent so the saved consent carries the accepted
        // state; swapping the two calls would save the earlier choices instead.
        Button(
            onClick = {
                // Accept all storage preferences and save consent
                model.acceptAllStoragePreference()
                model.saveConsent()
            },
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryColor,
                contentColor = onPrimaryColor,
                disabledContainerColor = primaryColor.copy(alpha = 0.5f),
                disabledContentColor = onPrimaryColor.copy(alpha = 0.7f)
            ),
            border = BorderStroke(1.dp, onPrimaryColor)
        ) {
            Text(
                getTranslation(model, com.dorrotro.mobile_sdk.R.string.dorrotro_buttons_acceptAll, "buttons.acceptAll"),
                style = MaterialTheme.typography.labelLarge,
                fontSize = 16.sp
            )
        }

        // As with accept, the rejection is applied before saveConsent so the denied state is what
        // gets saved.
        Button(
            onClick = {
                model.rejectAllStoragePreference()
                model.saveConsent()
            },
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryColor,
                contentColor = onPrimaryColor,
                disabledContainerColor = primaryColor.copy(alpha = 0.5f),
                disabledContentColor = onPrimaryColor.copy(alpha = 0.7f)
            ),
            border = BorderStroke(1.dp, onPrimaryColor)
        ) {
            // With IAB active the button rejects non-essential purposes instead of denying all
            val rejectButtonText = if (model.consentManager.isIabActive()) {
                getTranslation(model, com.dorrotro.mobile_sdk.R.string.dorrotro_buttons_rejectNonEssential, "buttons.rejectNonEssential")
            } else {
                getTranslation(model, com.dorrotro.mobile_sdk.R.string.dorrotro_buttons_denyAll, "buttons.denyAll")
            }
            Text(
                rejectButtonText,
                style = MaterialTheme.typography.labelLarge,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Gets the model's translation for the key, falling back to the string resource when it is empty.
 */
@Composable
private fun getTranslation(
    model: RootConsentViewModel,
    stringResId: Int,
    translationKey: String
): String {
    // stringResource is read only when the model returns an empty string, so any non-empty
    // translation always wins over the bundled resource.
    return model.getTranslation(translationKey).ifEmpty { stringResource(stringResId) }
}
