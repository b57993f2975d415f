/*
 * Renders the vendor screen of the consent UI: a header, a preamble, accept-all and reject-all
 * buttons, and one card per vendor with consent and legitimate-interest switches, policy links and
 * an expandable details panel. ThirdPartiesScreen lays out the frame and hands the vendor map to
 * VendorSection, which builds a VendorItem for each entry. VendorItem in turn uses Item for every
 * purpose, feature and data category line. Switch states are read from the view model's tcfUiState
 * flow, and every change is written back through RootConsentViewModel methods, so the UI keeps no
 * consent state of its own apart from each card's expanded flag. Most labels come from
 * viewModel.getTranslation, falling back to a bundled string resource when the translation is
 * empty.
 */
package com.dorrotro.mobile_sdk.ui.third_parties

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.data.model.Vendor
import com.dorrotro.mobile_sdk.ui.VendorContentType
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.StringFormatter

import java.util.concurrent.TimeUnit

/**
 * Draws one detail line: a tappable title and, when title2 is not empty, a second line beneath it.
 * Tapping the title, not the second line, calls viewModel.showStorageAllThirdParties with name
 * rather than title1. Callers can therefore show a decorated title while passing a plain label;
 * for example VendorItem passes title1 "Label (12) " with name "Label". color1 colors the title
 * and color2 the second line, and the callers in VendorItem pass tertiary and onSurface.
 */
@Composable
fun Item(
    title1: String,
    title2: String,
    color1: Color,
    color2: Color,
    viewModel: RootConsentViewModel,
    name: String
) {

    Column {
        Text(
            title1,
            modifier = Modifier.clickable {
                viewModel.showStorageAllThirdParties(name)
            },
            color = color1,
            fontSize = 15.sp
        )
        // An empty title2 means the item has no secondary line, as for features and data
        // categories.
        if (title2.isNotEmpty()) {
            Text(title2, color = color2, fontSize = 15.sp)
        }
    }

}


/**
 * Builds the vendor list screen. isEmbedded removes the status and navigation bar padding, shrinks
 * the title's side padding from 16dp to 8dp, and collapses the placeholder for a missing back
 * button to zero width. onBack decides whether a back button is shown at all.
 * onAdditionalPolicyClick receives every URL the vendor cards open, and thirdPartiesList is shown
 * in its own iteration order.
 */
@Composable
fun ThirdPartiesScreen(
    modifier: Modifier = Modifier,
    viewModel: RootConsentViewModel,
    onDismiss: () -> Unit,
    thirdPartiesList: Map<String, Vendor>,
    isEmbedded: Boolean = false,
    onBack: (() -> Unit)? = null,
    onAdditionalPolicyClick: (String) -> Unit
) {

    // This is fetched on every recomposition. The LaunchedEffect below is keyed on the result, so
    // the log line is written on first composition and again only when the map is not equal to the
    // previous one.
    val disclosuresByCategory = viewModel.getDisclosuresByCategory()
    LaunchedEffect(disclosuresByCategory) {
        DorrotroLogger.d("[DrawerScreen] Received disclosures map: $disclosuresByCategory")
    }

    // collectAsState subscribes to the flow while the screen is composed and recomposes the screen
    // on each new value.
    val currentPreferences by viewModel.currentConsentedCategories.collectAsState()
    // derivedStateOf recomputes only when snapshot state it reads changes, so this follows
    // viewModel.isSaving only if that property is backed by Compose state.
    val isSaving by remember { derivedStateOf { viewModel.isSaving } }

    // Theme colors are read once here and passed down, so VendorSection and its cards draw with
    // the enclosing MaterialTheme's colors.
    val tertiary = MaterialTheme.colorScheme.tertiary
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary

    // Modifier order matters here. clip comes before background, so the surface color is drawn
    // inside the large rounded shape. The system bar padding comes after background, so the
    // surface color also fills the area under the bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clip(MaterialTheme.shapes.large)
            .background(surface)
            .then(if (!isEmbedded) Modifier.statusBarsPadding() else Modifier)
            .then(if (!isEmbedded) Modifier.navigationBarsPadding() else Modifier)
    ) {


        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without onBack, a Spacer takes the button's place; at 48dp it keeps the title where
            // it would sit beside a back button.
            if (onBack != null) {
                IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = onSurface
                    )
                }
            } else {
                // Empty spacer in place of the back button; zero width when embedded
                Spacer(modifier = if (!isEmbedded) Modifier.size(48.dp) else Modifier.width(0.dp))
            }

            // Adjust text weight and alignment
            Text(
                text = viewModel.getTranslation("iab.vendor.title").ifEmpty { stringResource(R.string.dorrotro_iab_vendor_title) },
                modifier = Modifier.weight(1f).padding(horizontal = if (!isEmbedded) 16.dp else 8.dp),
                color = onSurface,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Left
            )
        }


        // Main content
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {

            // This is the pattern used for most labels: getTranslation is tried first, and ifEmpty
            // swaps in the bundled resource string only when it returns an empty string.
            Text(
                text = viewModel.getTranslation("iab.vendor.preamble").ifEmpty { stringResource(R.string.dorrotro_iab_vendor_preamble) },
                modifier = Modifier.padding(bottom = 16.dp),
                color = onSurface,
                fontSize = 14.sp
            )

            // Accept/Reject Buttons
            Spacer(modifier = Modifier.height(24.dp))
            // The accept and reject buttons sit inside the scrolling column, so they scroll away
            // with the preamble instead of staying pinned.
            AllPartiesAcceptDeclineButton(viewModel, onDismiss)
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                color = onSurface.copy(alpha = 0.1f)
            )

            // The scroll container is a plain Column, so every vendor card is composed at once
            // rather than lazily; a large vendor map means a long first composition.
            VendorSection(
                viewModel = viewModel,
                onSurface = onSurface,
                tertiary = tertiary,
                primary = primary,
                thirdPartiesList = thirdPartiesList,
                onUrlClick = onAdditionalPolicyClick
            )

        }

    }
}


/**
 * Shows two equal-width buttons that set every storage preference at once. Each click first
 * updates the preferences and then calls saveConsent, so the save runs after the change; swapping
 * the two calls would make the save run before it.
 */
@Composable
private fun AllPartiesAcceptDeclineButton(
    viewModel: RootConsentViewModel,
    onDismiss: () -> Unit
) {
    // Both buttons use weight(1f), so they split the width left after the 12dp gap in half.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                viewModel.acceptAllStoragePreference()
                viewModel.saveConsent()
            },
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onPrimary),
            shape = MaterialTheme.shapes.small
        ) {
            Text(
                text = viewModel.getTranslation("buttons.acceptAll").ifEmpty { stringResource(R.string.dorrotro_buttons_acceptAll) },
                fontSize = 16.sp,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // This button is styled the same as the accept button; only its action and label differ.
        Button(
            onClick = {
                viewModel.rejectAllStoragePreference()
                viewModel.saveConsent()
            },
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onPrimary),
            shape = MaterialTheme.shapes.small
        ) {
            // The reject label depends on consentManager.isIabActive(). When that returns true,
            // the button uses the rejectNonEssential key; otherwise it uses denyAll. The click
            // action is the same either way.
            Text(
                text = if (viewModel.consentManager.isIabActive()) {
                    viewModel.getTranslation("buttons.rejectNonEssential").ifEmpty { stringResource(R.string.dorrotro_buttons_rejectNonEssential) }
                } else {
                    viewModel.getTranslation("buttons.denyAll").ifEmpty { stringResource(R.string.dorrotro_buttons_denyAll) }
                },
                fontSize = 16.sp,
                style = MaterialTheme.typography.labelLarge
            )
        }

    }
}

/**
 * Turns the vendor map into a column of VendorItem cards. Map keys are ignored and each card works
 * from the Vendor value. Its consent toggle writes through setVendorPreferenceBoolean, keyed by
 * vendor id.
 */
@Composable
private fun VendorSection(
    viewModel: RootConsentViewModel,
    onSurface: Color,
    tertiary: Color,
    primary: Color,
    thirdPartiesList: Map<String, Vendor>,
    onUrlClick: (String) -> Unit
) {

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        // No key() wraps the items, so composition tells them apart by position. A card's
        // remembered expanded state therefore stays with its slot, not its vendor, when entries
        // are added, removed or reordered.
        thirdPartiesList.forEach { (_, thirdParty) ->
            VendorItem(
                name = thirdParty.name,
                checked =
                viewModel.getVendorPreferenceBoolean(thirdParty.id),
                onCheckedChange = { newValue ->
                    viewModel.setVendorPreferenceBoolean(thirdParty.id, newValue)
                },
                onSurface = onSurface,
                tertiary = tertiary,
                primary = primary,
                vendor = thirdParty,
                viewModel = viewModel,
                onUrlClick = onUrlClick
            )
        }
    }
}

/**
 * Draws one vendor card: the name, the consent and legitimate-interest switches, the privacy and
 * legitimate-interest links, and a tappable row that expands a details panel. The panel lists
 * cookie age, purposes with retention, features and data categories. enabled greys out both
 * switches when false; it defaults to true and VendorSection does not override it.
 */
@Composable
private fun VendorItem(
    name: String,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    onSurface: Color,
    tertiary: Color,
    primary: Color,
    enabled: Boolean = true,
    vendor: Vendor,
    viewModel: RootConsentViewModel,
    onUrlClick: (String) -> Unit
) {
    // The flag starts false, so every card opens collapsed.
    var expanded by remember { mutableStateOf(false) }
    // Animates between 0 and 180 degrees. arrowRotation is read only inside the graphicsLayer
    // block, so animation frames update the icon's layer without recomposing the card.
    val arrowRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "ArrowRotation"
    )
    // The first padding is a 4dp margin outside the rounded background, and the second is 16dp of
    // inner padding inside it; swapping them would move the background's edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(16.dp)
    ) {

        Text(
            text = name,
            modifier = Modifier.padding(bottom = 16.dp),
            color = onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Every card collects the same tcfUiState flow. The state, its vendor part and each map
        // entry may be null, and any missing piece shows the matching switch as off.
        val tcfUiState by viewModel.tcfUiState.collectAsState()
        // The consent maps are keyed by the id as a string, so vendor 42 is looked up under "42".
        // The view model setters, however, take vendor.id directly.
        val vendorId = vendor.id.toString()

        val consent = tcfUiState?.vendor?.consents?.get(vendorId) ?: false
        val legitimate = tcfUiState?.vendor?.legitimateInterests?.get(vendorId) ?: false
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // First Row: consentText and Toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically, // Align items vertically centered
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = viewModel.getTranslation("iab.terms.consent").ifEmpty { stringResource(R.string.dorrotro_iab_terms_consent) },
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 16.dp), // Better spacing between text and toggle
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // The switch shows consent from tcfUiState, not the checked parameter. A toggle
                // goes through onCheckedChange, and the switch moves only once tcfUiState emits
                // the new value. A null onCheckedChange makes toggling do nothing.
                Switch(
                    checked = consent,
                    onCheckedChange = { onCheckedChange?.invoke(it) },
                    modifier = Modifier.padding(4.dp),
                    enabled = enabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = tertiary,
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = onSurface.copy(alpha = 0.3f),
                        disabledCheckedThumbColor = Color.White.copy(alpha = 0.5f),
                        disabledCheckedTrackColor = tertiary.copy(alpha = 0.3f),
                        disabledUncheckedThumbColor = Color.White.copy(alpha = 0.5f),
                        disabledUncheckedTrackColor = onSurface.copy(alpha = 0.2f)

                    )
                )
            }

            // Second Row: leg interest and Toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = viewModel.getTranslation("iab.terms.legInt").ifEmpty { stringResource(R.string.dorrotro_iab_terms_legInt) },
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 16.dp), // Better spacing between text and toggle
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // This switch writes straight to the view model instead of going through a
                // callback parameter. Like the consent switch, it reads its state back from
                // tcfUiState.
                Switch(
                    checked = legitimate,
                    onCheckedChange = {
                        viewModel.setVendorLegitimateInterestBoolean(
                            vendor.id,
                            it
                        )
                    },
                    modifier = Modifier.padding(4.dp),
                    enabled = enabled,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = tertiary,
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = onSurface.copy(alpha = 0.3f),
                        disabledCheckedThumbColor = Color.White.copy(alpha = 0.5f),
                        disabledCheckedTrackColor = tertiary.copy(alpha = 0.3f),
                        disabledUncheckedThumbColor = Color.White.copy(alpha = 0.5f),
                        disabledUncheckedTrackColor = onSurface.copy(alpha = 0.2f)
                    )
                )
            }

        }

        // Divider
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 16.dp),
            color = onSurface.copy(alpha = 0.12f)
        )


        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            // Opens the privacy URL of the first entry in vendor.urls through onUrlClick; the
            // visible text is the translated link label, not the URL.
            Text(
                text = viewModel.getTranslation("messaging.privacyPolicy").ifEmpty { stringResource(R.string.dorrotro_messaging_privacyPolicy) },
                modifier = Modifier
                    .clickable { onUrlClick(vendor.urls[0].privacy) }
                    .padding(vertical = 8.dp),
                color = tertiary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                style = LocalTextStyle.current.copy(
                    textDecoration = TextDecoration.Underline
                )
            )

            // Works like the privacy link but opens the first entry's legIntClaim URL.
            Text(
                text = viewModel.getTranslation("iab.terms.legIntClaim").ifEmpty { stringResource(R.string.dorrotro_iab_terms_legIntClaim) },
                modifier = Modifier
                    .clickable { onUrlClick(vendor.urls[0].legIntClaim) }
                    .padding(vertical = 8.dp),
                color = tertiary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                style = LocalTextStyle.current.copy(
                    textDecoration = TextDecoration.Underline
                )
            )

        }


        Spacer(modifier = Modifier.height(16.dp))

        //Dropdown
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Expansion state is local to this item and resets when the item leaves
                    // composition.
                    expanded = !expanded
                    // Every item writes the same viewModel.selectedVendor, so the expanded
                    // details below read this item's own vendor parameter instead.
                    viewModel.selectedVendor = vendor
                }
                .background(tertiary.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = viewModel.getTranslation("iab.legal.title").ifEmpty { stringResource(R.string.dorrotro_iab_legal_title) },
                modifier = Modifier.weight(1f),
                color = tertiary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // When expanded, the icon rotates to 180 degrees so the drop-down arrow points up, and
            // its content description changes to match.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = if (expanded) "Collapse details" else "Expand details",
                modifier = Modifier
                    .size(24.dp)
                    .graphicsLayer { rotationZ = arrowRotation },
                tint = tertiary
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        // After the exit animation ends, AnimatedVisibility removes the details from composition.
        // The getTranslation and partner-count calls below therefore run only while the panel is
        // shown or animating.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            Column() {


                // SpaceBetween pushes the label and the cookie age to opposite edges of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = viewModel.getTranslation("iab.vendor.maxCookieStorage").ifEmpty { stringResource(R.string.dorrotro_iab_vendor_maxCookieStorage) },
                        modifier = Modifier.padding(end = 16.dp),
                        color = onSurface,
                        fontSize = 14.sp
                    )
                    // Shows cookieMaxAgeSeconds in whole days. TimeUnit.toDays truncates, so 86399
                    // seconds shows "0 days" and 172800 shows "2 days". A vendor without a cookie
                    // max age shows no value.
                    Text(
                        text = vendor.cookieMaxAgeSeconds?.let { "${TimeUnit.SECONDS.toDays(it)} days" } ?: "",
                        modifier = Modifier.padding(end = 16.dp),
                        color = onSurface,
                        fontSize = 14.sp
                    )


                }
                Spacer(modifier = Modifier.height(18.dp))

                Text(
                    text = viewModel.getTranslation("iab.vendor.usesNonCookieAccess").ifEmpty { stringResource(R.string.dorrotro_iab_vendor_usesNonCookieAccess) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.height(18.dp))

                // The detail headings use getTranslation alone, with no bundled-string fallback.
                val processingTitle = viewModel.getTranslation("iab.basis.legit")
                Text(
                    text = processingTitle,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // Covers the legitimate-interest purposes. For each purpose number, maxDays starts
                // as the vendor's standard retention. It is replaced by the per-purpose value when
                // dataRetention.purposes has the number as a string key. With stdRetention 365 and
                // purposes {"3": 30}, purpose 3 shows 30 and purpose 1 shows 365. A null
                // legIntPurposes list leaves only the heading.
                vendor.legIntPurposes?.forEach { purpose ->

                    var maxDays = vendor.dataRetention?.stdRetention.toString()

                    // The !! throws if dataRetention or its purposes map is null.
                    // The default maxDays has already been set before this check runs.
                    if (vendor.dataRetention?.purposes?.containsKey(
                            purpose.toString())!!) {
                        maxDays =
                            vendor.dataRetention?.purposes?.get(purpose.toString())
                                .toString()
                    }
                    // For example, purpose 2 looks up "iab.purposes.2.name".
                    val labelKey = "iab.purposes.$purpose.name"
                    val label = viewModel.getTranslation(labelKey)
                    // The partner count is appended in parentheses with a trailing space, giving
                    // "Label (12) ". Item gets the bare label as its name, so the click handler
                    // never sees the count.
                    val vendorsCountLabel =
                        label + " (${viewModel.getPartnerCountForVendorUsingContent(purpose, VendorContentType.Purpose)}) "
                    // The retention label is looked up once per purpose inside the loop, with the
                    // same key each time.
                    val labelMaxDays = "iab.vendor.dataRetention"
                    val labelDataRetention = viewModel.getTranslation(labelMaxDays)
                    // StringFormatter.formatSingleValue gets the retention label, the literal
                    // "days" and maxDays; its result becomes the line under the purpose title.
                    Item(
                        vendorsCountLabel,
                        StringFormatter.formatSingleValue(
                            labelDataRetention,"days",
                            maxDays,
                        ),
                        tertiary,
                        onSurface,
                        viewModel,
                        label
                    )

                }

                Spacer(modifier = Modifier.height(18.dp))
                // Lists the consent purposes over vendor.purposes, using the same retention
                // lookup, label keys and partner count as the legitimate-interest section above.
                val consentTitle = viewModel.getTranslation("iab.basis.consent")
                Text(
                    text = consentTitle,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                vendor.purposes?.forEach { purpose ->


                    var maxDays = vendor.dataRetention?.stdRetention.toString()

                    if (vendor.dataRetention?.purposes?.containsKey(
                            purpose.toString())!!) {
                        maxDays =
                            vendor.dataRetention?.purposes?.get(purpose.toString())
                                .toString()
                    }
                    val labelKey = "iab.purposes.$purpose.name"
                    val label = viewModel.getTranslation(labelKey)
                    val vendorsCountLabel =
                        label + " (${viewModel.getPartnerCountForVendorUsingContent(purpose, VendorContentType.Purpose)}) "
                    val labelMaxDays = "iab.vendor.dataRetention"
                    val labelDataRetention = viewModel.getTranslation(labelMaxDays)
                    Item(
                        vendorsCountLabel,
                        StringFormatter.formatSingleValue(
                            labelDataRetention,"days",
                            maxDays,
                        ),
                        tertiary,
                        onSurface,
                        viewModel,
                        label
                    )

                }


                Spacer(modifier = Modifier.height(18.dp))

                // Flexible purposes reuse the standard purpose retention map, the iab.purposes
                // label keys and the Purpose content type for the partner count.
                val combinedSetting = viewModel.getTranslation("iab.basis.combined")
                Text(
                    text = combinedSetting,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                vendor.flexiblePurposes?.forEach { purpose ->

                    var maxDays = vendor.dataRetention?.stdRetention.toString()

                    if (vendor.dataRetention?.purposes?.containsKey(
                            purpose.toString())!!) {
                        maxDays =
                            vendor.dataRetention?.purposes?.get(purpose.toString())
                                .toString()
                    }
                    val labelKey = "iab.purposes.$purpose.name"
                    val label = viewModel.getTranslation(labelKey)
                    val vendorsCountLabel =
                        label + " (${viewModel.getPartnerCountForVendorUsingContent(purpose, VendorContentType.Purpose)}) "
                    val labelMaxDays = "iab.vendor.dataRetention"
                    val labelDataRetention = viewModel.getTranslation(labelMaxDays)
                    Item(
                        vendorsCountLabel,
                        StringFormatter.formatSingleValue(
                            labelDataRetention,"days",
                            maxDays,
                        ),
                        tertiary,
                        onSurface,
                        viewModel,
                        label
                    )

                }


                Spacer(modifier = Modifier.height(18.dp))

                val specialPurpose = viewModel.getTranslation("iab.terms.specialPurposes")
                Text(
                    text = specialPurpose,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                // Special purposes differ from the sections above in two ways: retention overrides
                // come from dataRetention.specialPurposes, and labels use
                // "iab.specialPurposes.N.name" keys. The title carries no partner count, so title1
                // and name are both the bare label.
                vendor.specialPurposes?.forEach { purpose ->

                    var maxDays = vendor.dataRetention?.stdRetention.toString()

                    if (vendor.dataRetention?.specialPurposes?.containsKey(
                            purpose.toString())!!) {
                        maxDays =
                            vendor.dataRetention?.specialPurposes?.get(
                                purpose.toString())
                                .toString()
                    }
                    val labelKey = "iab.specialPurposes.$purpose.name"
                    val label = viewModel.getTranslation(labelKey)
                    val labelMaxDays = "iab.vendor.dataRetention"
                    val labelDataRetention = viewModel.getTranslation(labelMaxDays)
                    Item(
                        label,
                        StringFormatter.formatSingleValue(
                            labelDataRetention,"days",
                            maxDays,
                        ),
                        tertiary,
                        onSurface,
                        viewModel,
                        label
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                val featuresTitle = viewModel.getTranslation("iab.terms.features")
                Text(
                    text = featuresTitle,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )


                // Features carry no retention value or partner count. Feature 1 looks up
                // "iab.features.1.name", and that label is both the title and the name passed to
                // showStorageAllThirdParties.
                vendor.features?.forEach { feature ->

                    val labelKey = "iab.features.$feature.name"
                    val label = viewModel.getTranslation(labelKey)
                    Item(
                        label,
                        "",
                        tertiary,
                        onSurface,
                        viewModel,
                        label
                    )


                }

                Spacer(modifier = Modifier.height(18.dp))

                val dataCategories = viewModel.getTranslation("iab.terms.dataCategories")
                Text(
                    text = dataCategories,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )


                // Each dataDeclaration entry is a data category number; category 4 looks up
                // "iab.dataCategories.4.name". A null list leaves only the heading.
                vendor.dataDeclaration?.forEach { category ->

                    val labelKey = "iab.dataCategories.$category.name"
                    val label = viewModel.getTranslation(labelKey)
                    Item(
                        label,
                        "",
                        tertiary,
                        onSurface,
                        viewModel,
                        label
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                // This heading shows even when the vendor has no deviceStorageDisclosureUrl.
                val deviceStorageTitle = viewModel.getTranslation("messaging.moreDetails")
                Text(
                    text = deviceStorageTitle,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )


                // The URL opens like the vendor's other links; a vendor without one shows none.
                vendor.deviceStorageDisclosureUrl?.let { url ->
                    Text(url, modifier = Modifier.clickable { onUrlClick(url) }, color = tertiary, fontSize = 15.sp)
                }
            }
        }
    }


}
