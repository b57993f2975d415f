package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.ui.common.getDynamicPolicyLinkText
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.StringFormatter
import com.dorrotro.mobile_sdk.util.TimeUtils

// Drawer screen that shows the consent categories.
// It lays out the header, the scrolling body with the policy links, the category
// list and the footer text, followed by the save button.
@Composable
fun ConsentCategoriesScreen(
    modifier: Modifier = Modifier,
    viewModel: RootConsentViewModel,
    onDismiss: () -> Unit,
    iabEnabled: Boolean,
    onPolicyClick: () -> Unit,
    onThirdParties: () -> Unit,
    onAllThirdParties: () -> Unit,
    onAdditionalPolicyClick: (String) -> Unit, // Click action for additional policy links
    onDorrotroClick: () -> Unit,
    compact: Boolean = false,
    onBack: (() -> Unit)? = null
) {
    // Log disclosures data
    val disclosures = viewModel.disclosuresByCategory
    // Keyed on the map, so the log is written once per distinct disclosures value rather than on
    // every recomposition.
    LaunchedEffect(disclosures) {
        DorrotroLogger.d("[DrawerScreen] Received disclosures map: $disclosures")
    }

    val consentedCategories by viewModel.currentConsentedCategories.collectAsState()
    // Remembered without a key, so the same derived State object lives across recompositions. It
    // is handed to the button content as a State rather than a plain Boolean.
    val isSaving = remember { derivedStateOf { viewModel.isSaving } }

    // Theme colors
    val tertiary = MaterialTheme.colorScheme.tertiary
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary // Get onPrimary color for text

    // Background comes before the system bar padding, so the surface colour also fills the area
    // under the status and navigation bars. In compact mode no bar insets are applied at all.
    val mainModifier = modifier
        .fillMaxSize()
        .background(surface)
        .clip(MaterialTheme.shapes.large)
        .then(if (!compact) Modifier.statusBarsPadding() else Modifier)
        .then(if (!compact) Modifier.navigationBarsPadding() else Modifier)

    // The scrolling column takes weight(1f), so the save button after it stays pinned at the
    // bottom while everything above it scrolls.
    Column(
        modifier = mainModifier,
        verticalArrangement = Arrangement.Top, // Ensure content starts at the top
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween, // Arrangement for Back, Title, Close
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back button
            if (!viewModel.startOnPreferences && onBack != null) {
                // The back button needs startOnPreferences to be false and the close button needs
                // it to be true. So the header never shows both icons at once.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = onSurface
                    )
                }
            } else {
                // Placeholder to maintain title centering
                Spacer(modifier = if (!compact) Modifier.size(48.dp) else Modifier.width(0.dp))
            }

            // Title
            val titleKey = "drawer.header"
            // An empty translation falls back to the bundled string resource. The same pattern is
            // used for the other fixed texts below.
            val headerText =
                viewModel.getTranslation(titleKey).ifEmpty {
                    stringResource(R.string.dorrotro_drawer_header)
                }
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = if (!compact) 16.dp else 8.dp),
                color = onSurface,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // Close button, shown when the drawer starts on the preferences and is not compact
            if (viewModel.startOnPreferences && !compact) {
                // Close is hidden in compact mode, and a zero-width spacer takes its place.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(48.dp) // Standard icon button size
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        tint = onSurface
                    )
                }
            } else {
                // Use a placeholder of the same size to maintain centering
                Spacer(modifier = if (!compact) Modifier.size(48.dp) else Modifier.width(0.dp)) // Maintain space
            }
        }

        // Scrollable content area
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp) // Common horizontal padding for scrollable content
        ) {
            // Description text
            val description =
                if (iabEnabled) {
                    // This branch has no resource fallback, so an empty translation gives an empty
                    // description.
                    val iabKey = "iab.drawer.description"
                    var translatedDescription = viewModel.getTranslation(iabKey)
                    // Apply consent max age if present
                    val consentMaxAgeSeconds = viewModel.consentManager.getConsentExpirationSeconds()
                    // The expiration comes from the consent manager in seconds and is turned into
                    // months only for display.
                    val consentMaxAgeMonths =
                        TimeUtils.secondsToMonths(consentMaxAgeSeconds)
                    // The month count is substituted only when the translation contains the
                    // placeholder. A text without it is shown unchanged.
                    if (translatedDescription.contains("%{consentMaxAgeMonths}")) {
                        translatedDescription = StringFormatter.formatSingleValue(
                            translatedDescription,
                            "consentMaxAgeMonths",
                            consentMaxAgeMonths
                        )
                    }
                    translatedDescription
                } else {
                    val drawerKey = "drawer.description"
                    viewModel.getTranslation(drawerKey).ifEmpty {
                        stringResource(R.string.dorrotro_drawer_description)
                    }
                }
            Text(
                text = description,
                modifier = Modifier.padding(bottom = 16.dp),
                color = onSurface,
                fontSize = 14.sp
            )

            // Policy links
            Column(
                modifier = Modifier.padding(bottom = 12.dp)
            ) {
                // Get collected configProperties state
                val currentConfigProperties by viewModel.configProperties.collectAsState()

                // Get text for Privacy Policy
                val policyLinkTextKey: String = currentConfigProperties?.policyLinkText ?: "privacyPolicy"
                // The configured value plays two roles. It is the input for the translation key,
                // and it is also the text shown when no usable translation exists. When the config
                // or its policyLinkText is null, "privacyPolicy" is used for both.
                val policyLinkTranslationKey = getDynamicPolicyLinkText(policyLinkTextKey)
                // getTranslation is only called for keys present in the bundle. A missing key or
                // an empty translation shows the raw config value.
                val actualPolicyLinkText =
                    if (viewModel.translatedResourceBundle.containsKey(policyLinkTranslationKey)) {
                        viewModel.getTranslation(policyLinkTranslationKey).ifEmpty { policyLinkTextKey }
                    } else {
                        policyLinkTextKey
                    }

                // Get additionalLinks list - convert directly from List<Map<String, String>> to Pair<String, String>
                val additionalLinksList: List<Pair<String, String>> =
                    currentConfigProperties?.additionalLinks?.mapNotNull { linkMap ->
                        val text = linkMap["text"]
                        // Entries missing either "text" or "url" are dropped. An empty url is
                        // kept.
                        val url = linkMap["url"]
                        if (text != null && url != null) {
                            val translationKey = getDynamicPolicyLinkText(text)
                            val translatedText = if (viewModel.translatedResourceBundle.containsKey(translationKey)) {
                                viewModel.getTranslation(translationKey).ifEmpty { text }
                            } else {
                                text
                            }
                            // translatedText already falls back to text, so displayText is empty
                            // only when the configured text is empty. Such entries are dropped on
                            // the next line.
                            val displayText = if (translatedText.isNotEmpty()) translatedText else text
                            if (displayText.isNotEmpty()) displayText to url else null
                        } else {
                            null
                        }
                    } ?: emptyList()

                // The first additional link shares a row with the policy link. weight(1f, fill =
                // false) lets each of them wrap instead of pushing the other off the row.
                if (additionalLinksList.isNotEmpty()) {
                    // Case when additional links exist
                    // Row 1 contains: Privacy Policy, first additional link

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Privacy Policy link
                        Text(
                            text = actualPolicyLinkText,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .clickable(onClick = onPolicyClick),
                            color = tertiary,
                            fontSize = 15.sp,
                            style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline)
                        )

                        // Cookie Policy link (uses first item from additionalLinksList)
                        // additionalLinksList is guaranteed to be non-empty if this branch is taken.
                        val cookiePolicyText = additionalLinksList.first().first
                        Text(
                            text = cookiePolicyText,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .clickable {
                                    // The whole list is passed here, not this entry's url, so
                                    // onAdditionalLinkClicked decides what is opened.
                                    onAdditionalLinkClicked(
                                        onAdditionalPolicyClick,
                                        additionalLinksList
                                    )
                                },
                            color = tertiary,
                            fontSize = 15.sp,
                            style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline)
                        )
                    }


                    // Remaining additional links (from the second onward) displayed vertically
                    val remainingLinks = additionalLinksList
                        .drop(1) // Remove the item displayed in the row above

                    // Unlike the first entry, each of these opens its own url directly. The list
                    // is in config order with the first entry removed.
                    remainingLinks.forEach { (text, url) ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = text,
                            modifier = Modifier.clickable {
                                onAdditionalPolicyClick(url)
                            },
                            color = tertiary,
                            fontSize = 15.sp,
                            style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline)
                        )
                    }

                } else {
                    // When there are no additional links: only the Privacy Policy link
                    Text(
                        text = actualPolicyLinkText,
                        modifier = Modifier.clickable(onClick = onPolicyClick),
                        color = tertiary,
                        fontSize = 15.sp,
                        style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline)
                    )
                }

                // With IAB enabled, the vendor link, the legal link and the accept/decline buttons
                // are placed inside the scrolling area under the policy links.
                if (iabEnabled) {
                    Spacer(modifier = Modifier.height(8.dp))
                    val vendorKey = "iab.vendor.title"
                    val vendorTitleText =
                        viewModel.getTranslation(vendorKey).ifEmpty {
                            stringResource(R.string.dorrotro_iab_vendor_title)
                        }
                    Text(
                        text = vendorTitleText,
                        modifier = Modifier.clickable(onClick = onThirdParties),
                        color = tertiary,
                        fontSize = 15.sp,
                        style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline)
                    )

                    Spacer(modifier = Modifier.height(8.dp))
                    val legalKey = "iab.legal.title"
                    val legalText =
                        viewModel.getTranslation(legalKey).ifEmpty {
                            stringResource(R.string.dorrotro_iab_legal_title)
                        }
                    Text(
                        text = legalText,
                        modifier = Modifier.clickable(onClick = onAllThirdParties),
                        color = tertiary,
                        fontSize = 15.sp,
                        style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline)
                    )

                    Spacer(modifier = Modifier.height(24.dp))
                    // These buttons scroll with the content, while the save button below stays
                    // fixed.
                    AllPartiesAcceptDeclineButton(viewModel, onDismiss)
                }
            }

            // Divider
            HorizontalDivider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                color = onSurface.copy(alpha = 0.1f)
            )

            // Category Section
            CategorySection(
                model = viewModel,
                onSurface = onSurface,
                tertiary = tertiary,
                primary = primary,
                consentedCategories = consentedCategories
            )

            // "Powered by" text
            val poweredByKey = "messaging.poweredBy"
            // Tapping this text calls onDorrotroClick, not a policy link handler.
            val poweredByText =
                viewModel.getTranslation(poweredByKey).ifEmpty {
                    stringResource(R.string.dorrotro_messaging_poweredBy)
                }
            Text(
                text = poweredByText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .clickable(onClick = onDorrotroClick),
                color = tertiary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        } // Closing for the main scrollable Column

        // Save button
        val buttonShape = RoundedCornerShape(8.dp)
        // Saving always goes through the view model. The button itself has no enabled flag set
        // here.
        Button(
            onClick = { viewModel.saveConsent() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(48.dp),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = primary,
                contentColor = onPrimary,
                disabledContainerColor = primary.copy(alpha = 0.5f),
                disabledContentColor = onPrimary.copy(alpha = 0.7f)
            ),
            border = BorderStroke(1.dp, onPrimary)
        ) {
            // The Button's RowScope is passed on so the content can lay itself out inside the
            // button row.
            acceptDeclineButtonContent(viewModel, isSaving, this)
        }
    } // Closing for the outermost Compose function's Column
} // Closing for ConsentCategoriesScreen function
