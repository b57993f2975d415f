package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.iab.legitimateInterestPurposeIds
import com.dorrotro.mobile_sdk.ui.VendorContentType
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

// Draws one sub-category: its purposes, each with a label, a consent checkbox and,
// where it applies, a legitimate-interest checkbox.
@Composable
private fun SubCategoryItem(
    Color0: Color,
    Color1: Color,
    idList: List<Int>,
    model: RootConsentViewModel
) {
    // Held as State rather than unwrapped, so each checked value and toggle reads the latest value
    // at the moment of the read or click.
    val tfcCollection = model.tcfUiState.collectAsState()
    // The result is unused, but collecting still subscribes this composable, so any change to
    // currentConsentedCategories recomposes the list.
    model.currentConsentedCategories.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
    ) {
        // An empty idList leaves this column with no children.
        idList.forEach { id ->
            val myId = id.toInt()
            // The translation key is built from the id; for example, id 3 looks up
            // "iab.purposes.3.name".
            var name = model.getTranslation("iab.purposes." + myId + ".name")

            // Appends the partner count and a trailing space; for example, "Storage" with 12
            // partners becomes "Storage (12) ".
            name += " (" + model.getPartnerCountForVendorUsingContent(myId, VendorContentType.Purpose) + ") "
            Text(
                text = name,
                modifier = Modifier
                    .clickable {
                        // The detail key is the purpose id with a "p" prefix; for example, id 3
                        // gives "p3".
                        model.changeDrawerDetailShowing("p" + myId)
                    },
                color = Color1,
                fontSize = 14.sp
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp , top = 8.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable {
                            // A click anywhere on the row flips the stored consent for this
                            // purpose, while the checkbox below passes its new value directly.
                            // Both paths write the same preference.
                            model.setPurposePreferenceBoolean(myId, !getPurposeConsent(tfcCollection, myId))
                        },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val iabTermsConsent = model.getTranslation("iab.terms.consent")
                    var iabTermsConsentText = iabTermsConsent
                    // An empty translation falls back to the bundled string resource, so the label
                    // is never blank.
                    if (iabTermsConsent.isEmpty()) {
                        iabTermsConsentText = stringResource(R.string.dorrotro_iab_terms_consent)
                    }
                    Text(
                        text = iabTermsConsentText,
                        color = Color0.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                    Checkbox(
                        checked = getPurposeConsent(tfcCollection, myId),
                        onCheckedChange = {
                            model.setPurposePreferenceBoolean(myId, it)
                        },
                        modifier = Modifier.size(20.dp),
                        enabled = true,
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color1,
                            uncheckedColor = Color0.copy(alpha = 0.5f),
                            checkmarkColor = Color.White,
                            disabledCheckedColor = Color1.copy(alpha = 0.3f),
                            disabledUncheckedColor = Color0.copy(alpha = 0.2f)
                        )
                    )
                }
                // Legitimate-interest row, only for purposes that allow it
                if (legitimateInterestPurposeIds.contains(myId)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .clickable {
                                // Same toggle as the consent row, but it writes the
                                // legitimate-interest flag for this purpose.
                                model.setPurposeLegitimateInterestBoolean(myId, !getPurposeLegitimateInterest(tfcCollection, myId))
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val iabTermsLegInt = model.getTranslation("iab.terms.legInt")
                        var iabTermsLegIntText = iabTermsLegInt
                        // Same fallback as the consent label, using the legitimate-interest string
                        // resource.
                        if (iabTermsLegInt.isEmpty()) {
                            iabTermsLegIntText = stringResource(R.string.dorrotro_iab_terms_legInt)
                        }
                        Text(
                            text = iabTermsLegIntText,
                            color = Color0.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                        )
                        Checkbox(
                            checked = getPurposeLegitimateInterest(tfcCollection,myId),
                            onCheckedChange = {
                                model.setPurposeLegitimateInterestBoolean(myId, it)
                            },
                            modifier = Modifier.size(20.dp),
                            enabled = true,
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color1,
                                uncheckedColor = Color0.copy(alpha = 0.5f),
                                checkmarkColor = Color.White,
                                disabledCheckedColor = Color1.copy(alpha = 0.3f),
                                disabledUncheckedColor = Color0.copy(alpha = 0.2f)
                            )
                        )
                    }
                }
            }
            // Separates one purpose block from the next.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
