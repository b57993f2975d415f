/*
 * Renders the consent preferences drawer in Jetpack Compose and routes each user choice back into
 * RootConsentViewModel. ConsentCategoriesScreen collects the consented-category and
 * config-property flows. It lays out a fixed header, a scrolling body and a fixed Save button, and
 * hands the category set to CategorySection. CategorySection builds a fixed sequence of
 * CategoryItem rows, each tied to one Category and, in IAB mode, to a list of IAB purpose ids;
 * CategoryItem nests SubCategoryItem for purpose checkboxes and StorageItem for each disclosure.
 * Switch and checkbox changes call updateConsent or the purpose setters, while saveConsent runs
 * only from Save or from the accept/reject pair. Most labels come from getTranslation first and
 * fall back to a string resource or literal when the translation is empty.
 */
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
import androidx.compose.material3.LocalContentColor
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
import androidx.compose.ui.graphics.Color
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.iab.iabStackMap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.rotate
import com.dorrotro.mobile_sdk.data.model.Disclosure
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import com.dorrotro.mobile_sdk.iab.legitimateInterestPurposeIds
import com.dorrotro.mobile_sdk.ui.VendorContentType
import androidx.compose.runtime.State
import com.dorrotro.mobile_sdk.iab.TCFUIState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator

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
    val disclosures = viewModel.getDisclosuresByCategory()
    // The effect is keyed on the map itself, so the log line runs on first composition and again
    // only when a recomposition produces a map that is not equal to the previous one;
    // getDisclosuresByCategory is still called on every recomposition.
    LaunchedEffect(disclosures) {
        DorrotroLogger.d("[DrawerScreen] Received disclosures map: $disclosures")
    }

    // Collecting the flow here makes the screen recompose whenever the consented set changes,
    // which is what moves the category switches after updateConsent or an accept/reject call.
    val consentedCategories by viewModel.currentConsentedCategories.collectAsState()
    // The remembered derivedStateOf is handed down as a State rather than a Boolean, so only
    // SaveButtonContent reads it; its value follows viewModel.isSaving only as far as that
    // property is itself observable snapshot state.
    val isSaving = remember { derivedStateOf { viewModel.isSaving } }

    // Theme colors
    val tertiary = MaterialTheme.colorScheme.tertiary
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    val onPrimary = MaterialTheme.colorScheme.onPrimary // Get onPrimary color for text

    // clip comes before background so the surface colour is cut to the large shape's rounded
    // corners. In compact mode both system-bar insets are skipped and the content runs to the
    // modifier's edges.
    val mainModifier = modifier
        .fillMaxSize()
        .clip(MaterialTheme.shapes.large)
        .background(surface)
        .then(if (!compact) Modifier.statusBarsPadding() else Modifier)
        .then(if (!compact) Modifier.navigationBarsPadding() else Modifier)

    // Only the middle Column has weight(1f) and verticalScroll, so the header above and the Save
    // button below stay fixed while the body scrolls between them.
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
                // Back appears only when the drawer did not open directly on preferences and a
                // handler was given; Close below needs startOnPreferences, so the two never show
                // together.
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
            // A non-empty translation for drawer.header wins; an empty string from getTranslation
            // falls back to the bundled resource.
            val headerText =
                viewModel.getTranslation(titleKey).ifEmpty {
                    stringResource(R.string.dorrotro_drawer_header)
                }
            // The weighted title takes the width left between the two side slots, so it sits
            // centred on the row only when both slots are equally wide; in compact mode the
            // placeholders are 0 dp, so a Back button on one side shifts the centre.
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
                // In compact mode Close is never drawn, even when startOnPreferences is true, so
                // in that mode the header has no Close button at all.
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
                    // The IAB description comes only from the translation bundle; unlike the
                    // non-IAB branch there is no string-resource fallback, so an empty translation
                    // gives an empty Text.
                    val iabKey = "iab.drawer.description"
                    var translatedDescription = viewModel.getTranslation(iabKey)
                    // Apply consent max age if present
                    val consentMaxAgeSeconds = viewModel.consentManager.getConsentExpirationSeconds()
                    // The expiry is read from the consent manager in seconds and converted to
                    // months by TimeUtils before it can be substituted.
                    val consentMaxAgeMonths =
                        TimeUtils.secondsToMonths(consentMaxAgeSeconds)
                    // Substitution runs only when the literal placeholder %{consentMaxAgeMonths}
                    // is in the text; a description without it is shown unchanged, and the month
                    // value is computed either way.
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
                    // Outside IAB mode the drawer.description translation is used, with the
                    // bundled resource when it is empty; no placeholder substitution happens on
                    // this branch.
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
                // The config's policyLinkText, or privacyPolicy when the config or that field is
                // null, is passed through getDynamicPolicyLinkText to get the bundle key to look
                // up.
                val policyLinkTranslationKey = getDynamicPolicyLinkText(policyLinkTextKey)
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
                        // Each map needs both a text and a url entry; a map missing either one
                        // maps to null and is dropped by mapNotNull, so it never reaches the link
                        // rows.
                        val url = linkMap["url"]
                        if (text != null && url != null) {
                            // The link text is treated as a translation key in the same way as the
                            // policy link, with the same absent-or-empty fallback to the raw text.
                            val translationKey = getDynamicPolicyLinkText(text)
                            val translatedText = if (viewModel.translatedResourceBundle.containsKey(translationKey)) {
                                viewModel.getTranslation(translationKey).ifEmpty { text }
                            } else {
                                text
                            }
                            // translatedText already falls back to text, so this check only
                            // matters when text itself is empty; then displayText is empty and the
                            // entry becomes null. Example: text "" with any url is dropped, while
                            // text "cookies" with no translation shows cookies.
                            val displayText = if (translatedText.isNotEmpty()) translatedText else text
                            if (displayText.isNotEmpty()) displayText to url else null
                        } else {
                            null
                        }
                    } ?: emptyList()

                // With additional links the first one shares a row with the policy link and the
                // rest stack below; with none only the policy link is drawn. A null config or null
                // additionalLinks gives the empty list and takes the else branch.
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
                        // weight(1f, fill = false) lets each of the two links shrink and wrap when
                        // together they exceed the row width, without stretching short labels.
                        Text(
                            text = cookiePolicyText,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .clickable {
                                    // The click goes through onAdditionalLinkClicked, which opens
                                    // the url of the list's first entry, the same entry whose text
                                    // is shown here.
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

                    // Destructuring gives each remaining pair's display text and url; with exactly
                    // one additional link drop(1) is empty and nothing is drawn here.
                    remainingLinks.forEach { (text, url) ->
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = text,
                            modifier = Modifier.clickable {
                                // Unlike the first link, these rows pass their own url straight to
                                // onAdditionalPolicyClick.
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

                // IAB mode adds the vendor list link, the legal text link and the accept/reject
                // pair inside the links column, above the divider.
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
                    // These buttons change storage preferences and save in one tap, separately
                    // from the Save button at the bottom.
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
                textFont = onSurface,
                backgroundColor = tertiary,
                linkColor = primary,
                consent = consentedCategories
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
        // Save calls saveConsent; while isSaving is true SaveButtonContent swaps the label for a
        // spinner.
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
            // this is the Button content's RowScope, passed so SaveButtonContent can run its
            // content with that receiver.
            SaveButtonContent(viewModel, isSaving, this)
        }
    } // Closing for the outermost Compose function's Column
} // Closing for ConsentCategoriesScreen function

/**
 * Draws two equal-width buttons: one sets all storage preferences to accepted, the other to
 * rejected, and each calls saveConsent right after. Colours, shape and border match the Save
 * button, so the three read as one set.
 */
@Composable
private fun AllPartiesAcceptDeclineButton(
    model: RootConsentViewModel,
    onDismiss: () -> Unit,

) {



    // Theme colours are read once here and shared by both buttons.
    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimaryColor = MaterialTheme.colorScheme.onPrimary


    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {

        // The bulk change is made before saveConsent within the same click, so the save is
        // requested after the model has been updated; swapping the two calls would request the
        // save before the change.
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

        // Rejection mirrors acceptance: rejectAllStoragePreference first, then saveConsent, in one
        // click.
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
                // Only the label depends on consentManager.isIabActive(); the click action is the
                // same rejectAllStoragePreference in both cases. This check uses the consent
                // manager rather than the model's isIAB flag used elsewhere in the drawer.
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
    // ifEmpty is inline, so the composable stringResource call in its lambda is allowed and is
    // made only when the translation is empty.
    return model.getTranslation(translationKey).ifEmpty { stringResource(stringResId) }
}

// Builds the category section of the consent drawer: each consent category's labels and its toggle,
// with IAB-specific text where the model provides it.
@Composable
private fun CategorySection(
    model: RootConsentViewModel,
    textFont: Color,
    backgroundColor: Color,
    linkColor: Color,
    consent: Set<Category>
) {
    // Disclosures are looked up by string keys: ESSENTIAL, MARKETING, PERSONALIZATION, ANALYTICS
    // and the two StorageSpecialFeature keys. A missing key becomes an empty list, which
    // CategoryItem shows as the none message.
    val disclosuresByCategory = model.getDisclosuresByCategory()

    // Essential
    if (model.isIAB) {
        // In IAB mode this row reads and updates Category.Storage rather than Category.Essential,
        // but its disclosures still come from the "ESSENTIAL" key. Only this branch passes
        // enabled = true.
        val essentialText = model.getTranslation("categories.STORAGE.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_STORAGE_label) }
        val essentialExplanation = model.getTranslation("categories.STORAGE.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_STORAGE_description) }

        // Across the IAB rows, the subcategory ids run 1 through 11 with no number used twice: 1
        // here, 2–4 marketing, 5, 6 and 11 personalization, 7–10 analytics. Moving a number to
        // another row changes which row CategoryItem gives it to.
        CategoryItem(
            title = essentialText,
            description = essentialExplanation,
            checked = consent.contains(Category.Storage),
            onCheckedChange = { model.updateConsent(Category.Storage, it) },
            color = textFont,
            accentColor = backgroundColor,
            tint = linkColor,
            enabled = true,
            disclosures = disclosuresByCategory["ESSENTIAL"] ?: emptyList(),
            subCategoryIds = listOf(1),
            model = model
        )
    } else {
        // Outside IAB mode the first row is the Essential category, and its switch is passed
        // enabled = false, so the user sees its consent state but cannot change it; the
        // onCheckedChange callback is still supplied.
        val essentialText = model.getTranslation("categories.ESSENTIAL.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_ESSENTIAL_label) }
        val essentialExplanation = model.getTranslation("categories.ESSENTIAL.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_ESSENTIAL_description) }

        CategoryItem(
            title = essentialText,
            description = essentialExplanation,
            checked = consent.contains(Category.Essential),
            onCheckedChange = { model.updateConsent(Category.Essential, it) },
            color = textFont,
            accentColor = backgroundColor,
            tint = linkColor,
            enabled = false,
            disclosures = disclosuresByCategory["ESSENTIAL"] ?: emptyList(),
            subCategoryIds = emptyList(),
            model = model
        )
    }

    // Marketing
    val marketingText = if (model.isIAB && iabStackMap.containsKey(Category.Marketing)) {
        // The stack id from iabStackMap is interpolated into the key, giving iab.stacks.<id>.name.
        // An empty translation falls back to an English literal here rather than a string
        // resource.
        model.getTranslation("iab.stacks.${iabStackMap[Category.Marketing]}.name")
            .ifEmpty { "Targeted Advertising" }
    } else {
        model.getTranslation("categories.MARKETING.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_MARKETING_label) }
    }
    // The same two-part test as the title, so title and description come from the same source:
    // both from the stack keys or both from categories.MARKETING.
    val marketingExplanation = if (model.isIAB && iabStackMap.containsKey(Category.Marketing)) {
        model.getTranslation("iab.stacks.${iabStackMap[Category.Marketing]}.description")
            .ifEmpty { "Used to deliver advertising that is more relevant to you and your interests. May also be used to limit the number of times you see an advertisement and measure the effectiveness of advertising campaigns. Advertising networks usually place them with the website operator's permission." }
    } else {
        model.getTranslation("categories.MARKETING.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_MARKETING_description) }
    }

    // Marketing takes its enabled flag from the model's isMarketingDisabled flag, inverted.
    // Personalization and analytics pass no such hint and get CategoryItem's default.
    CategoryItem(
        title = marketingText,
        description = marketingExplanation,
        checked = consent.contains(Category.Marketing),
        onCheckedChange = { model.updateConsent(Category.Marketing, it) },
        color = textFont,
        accentColor = backgroundColor,
        tint = linkColor,
        enabled = !model.isMarketingDisabled(),
        disclosures = disclosuresByCategory["MARKETING"] ?: emptyList(),
        subCategoryIds = listOf(2, 3, 4),
        model = model
    )

    // Personalization
    val personalizationText = if (model.isIAB && iabStackMap.containsKey(Category.Personalization)) {
        // Personalization follows the Marketing pattern: stack-based text in IAB mode when
        // iabStackMap has an entry for it, category text otherwise.
        model.getTranslation("iab.stacks.${iabStackMap[Category.Personalization]}.name")
            .ifEmpty { "Personalization" }
    } else {
        model.getTranslation("categories.PERSONALIZATION.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_PERSONALIZATION_label) }
    }
    val personalizationExplanation = if (model.isIAB && iabStackMap.containsKey(Category.Personalization)) {
        model.getTranslation("iab.stacks.${iabStackMap[Category.Personalization]}.description")
            .ifEmpty { "Allow the website to remember choices you make (such as your username, language, or the region you are in) and provide enhanced, more personal features. For example, a website may provide you with local weather reports or traffic news by storing data about your general location." }
    } else {
        model.getTranslation("categories.PERSONALIZATION.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_PERSONALIZATION_description) }
    }

    // No enabled argument is passed, so the switch uses CategoryItem's default of true; purpose
    // ids 5, 6 and 11 are shown in that order.
    CategoryItem(
        title = personalizationText,
        description = personalizationExplanation,
        checked = consent.contains(Category.Personalization),
        onCheckedChange = { model.updateConsent(Category.Personalization, it) },
        color = textFont,
        accentColor = backgroundColor,
        tint = linkColor,
        disclosures = disclosuresByCategory["PERSONALIZATION"] ?: emptyList(),
        subCategoryIds = listOf(5, 6, 11),
        model = model
    )

    // Analytics
    val analyticsText = if (model.isIAB && iabStackMap.containsKey(Category.Analytics)) {
        // Analytics uses the same stack-or-category choice, with its own English literal as the
        // last fallback.
        model.getTranslation("iab.stacks.${iabStackMap[Category.Analytics]}.name")
            .ifEmpty { "Analytics" }
    } else {
        model.getTranslation("categories.ANALYTICS.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_ANALYTICS_label) }
    }
    val analyticsExplanation = if (model.isIAB && iabStackMap.containsKey(Category.Analytics)) {
        model.getTranslation("iab.stacks.${iabStackMap[Category.Analytics]}.description")
            .ifEmpty { "Help the website operator understand how its website performs, how visitors interact with the site, and whether there may be technical issues." }
    } else {
        model.getTranslation("categories.ANALYTICS.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_ANALYTICS_description) }
    }

    // Purposes 7 to 10 go to this row's checkbox list; the switch again uses the default enabled =
    // true.
    CategoryItem(
        title = analyticsText,
        description = analyticsExplanation,
        checked = consent.contains(Category.Analytics),
        onCheckedChange = { model.updateConsent(Category.Analytics, it) },
        color = textFont,
        accentColor = backgroundColor,
        tint = linkColor,
        disclosures = disclosuresByCategory["ANALYTICS"] ?: emptyList(),
        subCategoryIds = listOf(7, 8, 9, 10),
        model = model
    )

    // Opt Out
    if (model.showOptOut) {
        // The opt-out row is composed only when showOptOut is set. It is marked hideDetails,
        // has no disclosures or subcategory ids, and still writes its toggle through
        // updateConsent.
        val optOutText = model.getTranslation("categories.OPT_OUT.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_OPT_OUT_label) }
        val optOutExplanation = model.getTranslation("categories.OPT_OUT.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_OPT_OUT_description) }

        // hideDetails removes the disclosures header and list, and the empty subCategoryIds skip
        // the purpose list, so this row shows only title, switch, description and divider.
        CategoryItem(
            title = optOutText,
            description = optOutExplanation,
            checked = consent.contains(Category.OptOut),
            onCheckedChange = { model.updateConsent(Category.OptOut, it) },
            color = textFont,
            accentColor = backgroundColor,
            tint = linkColor,
            hideDetails = true,
            disclosures = emptyList(),
            subCategoryIds = emptyList(),
            model = model
        )
    }

    // IAB Special Features
    if (model.isIAB) {
        // Special feature rows appear only in IAB mode, after every category row. They are the
        // only rows that pass showDisclosures = false.
        val sf1Text = model.getTranslation("iab.specialFeatures.1.name")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_1_name) }
        val sf1Explanation = model.getTranslation("iab.specialFeatures.1.description")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_1_description) }

        // The disclosures for StorageSpecialFeature1 are passed, but showDisclosures = false keeps
        // them from being drawn; the empty id list also skips SubCategoryItem.
        CategoryItem(
            title = sf1Text,
            description = sf1Explanation,
            checked = consent.contains(Category.StorageSpecialFeature1),
            onCheckedChange = { model.updateConsent(Category.StorageSpecialFeature1, it) },
            color = textFont,
            accentColor = backgroundColor,
            tint = linkColor,
            disclosures = disclosuresByCategory["StorageSpecialFeature1"] ?: emptyList(),
            subCategoryIds = emptyList(),
            model = model,
            showDisclosures = false
        )

        val sf2Text = model.getTranslation("iab.specialFeatures.2.name")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_2_name) }
        val sf2Explanation = model.getTranslation("iab.specialFeatures.2.description")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_2_description) }

        // The second special feature is built the same way and writes through
        // Category.StorageSpecialFeature2.
        CategoryItem(
            title = sf2Text,
            description = sf2Explanation,
            checked = consent.contains(Category.StorageSpecialFeature2),
            onCheckedChange = { model.updateConsent(Category.StorageSpecialFeature2, it) },
            color = textFont,
            accentColor = backgroundColor,
            tint = linkColor,
            disclosures = disclosuresByCategory["StorageSpecialFeature2"] ?: emptyList(),
            subCategoryIds = emptyList(),
            model = model,
            showDisclosures = false
        )
    }
}

/**
 * Draws one category row: title and switch, then the description, purpose checkboxes in IAB mode,
 * an expandable disclosures list and a closing divider. The expanded flag is remembered per call
 * site, so it starts collapsed each time the row enters composition and is not shared between
 * rows.
 */
@Composable
private fun CategoryItem(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    color: Color,
    accentColor: Color,
    tint: Color,
    enabled: Boolean = true,
    hideDetails: Boolean = false,
    disclosures: List<Disclosure> = emptyList(),
    subCategoryIds: List<Int>,
    model: RootConsentViewModel,
    showDisclosures: Boolean = true
) {
    // Animation state for the expand/collapse arrow
    val isExpanded = remember { mutableStateOf(false) }
    // The arrow animates between 0 and 180 degrees, so the down arrow points up while the list is
    // open.
    val rotationState = animateFloatAsState(
        targetValue = if (isExpanded.value) 180f else 0f,
        label = "ArrowRotation"
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = color,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)
            )

            // The switch only reports the requested value through onCheckedChange; it moves when
            // the caller's consent set changes and checked is recomputed.
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    checkedTrackColor = MaterialTheme.colorScheme.primaryContainer,
                    uncheckedThumbColor = MaterialTheme.colorScheme.outlineVariant,
                    uncheckedTrackColor = MaterialTheme.colorScheme.outline,
                    disabledCheckedThumbColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f),
                    disabledCheckedTrackColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
                    disabledUncheckedThumbColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    disabledUncheckedTrackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                )
            )
        }

        Text(
            text = description,
            color = color.copy(alpha = 0.8f),
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
        )

        // Purpose checkboxes need both IAB mode and at least one id; the non-IAB Essential row,
        // the opt-out row and the special features pass empty lists and skip this.
        if (model.isIAB && subCategoryIds.isNotEmpty()) {
            // Use the SubCategoryItem component
            SubCategoryItem(
                color,
                accentColor,
                subCategoryIds,
                model
            )
        }

        // hideDetails takes precedence over showDisclosures: a row with hideDetails = true draws
        // no disclosures header whatever showDisclosures says.
        if (!hideDetails) {
            if (showDisclosures) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The whole header row is the tap target and flips isExpanded, which
                            // drives both the arrow rotation and AnimatedVisibility.
                            isExpanded.value = !isExpanded.value
                        }
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header text uses accentColor, which the screen passes as its tertiary
                    // colour, matching the policy links.
                    Text(
                        text = model.getTranslation("disclosure.label").ifEmpty { stringResource(R.string.dorrotro_disclosure_label) },
                        color = accentColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f)
                    )

                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = if (isExpanded.value) "Collapse" else "Expand",
                        modifier = Modifier
                            .rotate(rotationState.value)
                            .size(24.dp),
                        tint = accentColor
                    )
                }

                // AnimatedVisibility fades and expands the list in, and fades and shrinks it out,
                // removing the content once the exit animation ends.
                AnimatedVisibility(
                    visible = isExpanded.value,
                    enter = fadeIn(initialAlpha = 0f) + expandVertically(),
                    exit = fadeOut(targetAlpha = 0f) + shrinkVertically()
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // An empty disclosures list still expands, showing the disclosure.none
                        // message instead of items.
                        if (disclosures.isEmpty()) {
                            Text(
                                text = model.getTranslation("disclosure.none").ifEmpty { stringResource(R.string.dorrotro_disclosure_none) },
                                color = color.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                        } else {
                            // Each disclosure becomes one StorageItem; its optional fields are
                            // passed as they are, and StorageItem decides which to show.
                            disclosures.forEachIndexed { index, disclosure ->
                                StorageItem(
                                    disclosure.name,
                                    disclosure.provider,
                                    disclosure.expiry,
                                    disclosure.purpose,
                                    color,
                                    model
                                )

                                // Dividers go only between items: with three disclosures, indices
                                // 0 and 1 get one and index 2 does not.
                                if (index < disclosures.size - 1) {
                                    HorizontalDivider(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 0.dp, vertical = 8.dp),
                                        color = color.copy(alpha = 0.1f)
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }
                }
            }
        }

        // Add a divider
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            color = color.copy(alpha = 0.1f)
        )
    }
}

// Draws one sub-category: its purposes, each with a label, a consent checkbox and,
// where it applies, a legitimate-interest checkbox.
@Composable
private fun SubCategoryItem(
    color: Color,
    accentColor: Color,
    idList: List<Int>,
    model: RootConsentViewModel
) {
    // The State object itself, not its value, is passed to the helpers, so the checked state read
    // during composition and the toggle read inside click lambdas both see the latest TCF UI
    // state.
    val tcfUiState = model.tcfUiState.collectAsState()
    model.currentConsentedCategories.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
    ) {
        // idList order is the display order, for example 5, 6, 11 for Personalization.
        idList.forEach { id ->
            var name = model.getTranslation("iab.purposes." + id + ".name")

            // The vendor count for the purpose is appended in brackets. If the purpose name
            // translation is empty, the label is just the count, such as " (3) " for a count of 3.
            name += " (" + model.getPartnerCountForVendorUsingContent(id, VendorContentType.Purpose) + ") "
            Text(
                text = name,
                modifier = Modifier
                    .clickable {
                        // Opens the legal texts scrolled to this purpose, found by its name.
                        showStorageAllThirdPartiesAction(model, id)
                    },
                color = accentColor,
                fontSize = 14.sp
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp , top = 8.dp)
            ) {
                // Tapping anywhere on the row toggles consent by writing the inverse of the
                // current value; the Checkbox inside handles its own taps and passes the new value
                // directly.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clickable {
                            model.setPurposePreferenceBoolean(id, !getPurposeConsent(tcfUiState, id))
                        },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An empty iab.terms.consent translation falls back to the bundled resource;
                    // the same text is shown for every purpose.
                    val iabTermsConsent = model.getTranslation("iab.terms.consent")
                    var iabTermsConsentText = iabTermsConsent
                    if (iabTermsConsent.isEmpty()) {
                        iabTermsConsentText = stringResource(R.string.dorrotro_iab_terms_consent)
                    }
                    Text(
                        text = iabTermsConsentText,
                        color = color.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                    )
                    // The checked state is read from the purpose consents map on each composition,
                    // so it changes when tcfUiState emits a new value.
                    Checkbox(
                        checked = getPurposeConsent(tcfUiState, id),
                        onCheckedChange = {
                            model.setPurposePreferenceBoolean(id, it)
                        },
                        modifier = Modifier.size(20.dp),
                        enabled = true,
                        colors = CheckboxDefaults.colors(
                            checkedColor = accentColor,
                            uncheckedColor = color.copy(alpha = 0.5f),
                            checkmarkColor = Color.White,
                            disabledCheckedColor = accentColor.copy(alpha = 0.3f),
                            disabledUncheckedColor = color.copy(alpha = 0.2f)
                        )
                    )
                }
                // Legitimate-interest row, only for purposes that allow it
                if (legitimateInterestPurposeIds.contains(id)) {
                    // The legitimate-interest row exists only for ids in
                    // legitimateInterestPurposeIds; other purposes show just the consent row.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .clickable {
                                // Same toggle pattern as the consent row, reading and writing the
                                // legitimate-interest map instead.
                                model.setPurposeLegitimateInterestBoolean(id, !getPurposeLegitimateInterest(tcfUiState, id))
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val iabTermsLegInt = model.getTranslation("iab.terms.legInt")
                        var iabTermsLegIntText = iabTermsLegInt
                        if (iabTermsLegInt.isEmpty()) {
                            iabTermsLegIntText = stringResource(R.string.dorrotro_iab_terms_legInt)
                        }
                        Text(
                            text = iabTermsLegIntText,
                            color = color.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                        )
                        // Reads the legitimateInterests map for this id; a missing entry or a null
                        // state shows unchecked.
                        Checkbox(
                            checked = getPurposeLegitimateInterest(tcfUiState,id),
                            onCheckedChange = {
                                model.setPurposeLegitimateInterestBoolean(id, it)
                            },
                            modifier = Modifier.size(20.dp),
                            enabled = true,
                            colors = CheckboxDefaults.colors(
                                checkedColor = accentColor,
                                uncheckedColor = color.copy(alpha = 0.5f),
                                checkmarkColor = Color.White,
                                disabledCheckedColor = accentColor.copy(alpha = 0.3f),
                                disabledUncheckedColor = color.copy(alpha = 0.2f)
                            )
                        )
                    }
                }
            }
            // Separates one purpose block from the next, and is also added after the last one.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}

/**
 * Purpose maps are keyed by the id as a string, so purpose 7 is looked up as "7". A null state, a
 * null purpose or consents field, or a missing key all give false.
 */
private fun getPurposeConsent(purposeConsents: State<TCFUIState?>, purposeId: Int): Boolean {

    return purposeConsents.value?.purpose?.consents?.get(purposeId.toString()) ?: false
}

/**
 * Same lookup against legitimateInterests: a null anywhere along the chain or an absent key reads
 * as not granted.
 */
private fun getPurposeLegitimateInterest(purposeLegitimateInterests: State<TCFUIState?>, purposeId: Int): Boolean {

    return purposeLegitimateInterests.value?.purpose?.legitimateInterests?.get(purposeId.toString()) ?: false
}

private fun isPurposeEnabled(purposes: State<Set<Category>>, purposeId: Int): Boolean {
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

/**
 * Passes the translated purpose name, not the id, to showStorageAllThirdParties; if
 * iab.purposes.<id>.name has no translation, getTranslation's empty result is what gets passed.
 */
private fun showStorageAllThirdPartiesAction(model: RootConsentViewModel, purposeId: Int) {
    val purposeNameKey = "iab.purposes.$purposeId.name"
    model.showStorageAllThirdParties(model.getTranslation(purposeNameKey))
}

private fun togglePurposeConsentAction(purposeId: Int, model: RootConsentViewModel, purposeConsents: State<TCFUIState?>) {
    val newConsent = !getPurposeConsent(purposeConsents, purposeId)
    model.setPurposePreferenceBoolean(purposeId, newConsent)
}

private fun togglePurposeLegitimateInterestAction(
    purposeId: Int,
    model: RootConsentViewModel,
    purposeLegitimateInterests: State<TCFUIState?>
) {
    val newLi = !getPurposeLegitimateInterest(purposeLegitimateInterests, purposeId)
    model.setPurposeLegitimateInterestBoolean(purposeId, newLi)

}

/**
 * Lists one disclosure as label and value pairs. The name is always shown; provider, expiry and
 * purpose appear only when not null and not blank, and each label comes from a translation with a
 * resource fallback.
 */
@Composable
private fun StorageItem(
    cookieName: String,
    provider: String?,
    expiry: String?,
    purpose: String?,
    color: Color,
    model: RootConsentViewModel
) {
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
            // isNullOrBlank carries a contract, so inside this branch provider is smart-cast to
            // String and can go straight into Text. A value of only spaces counts as blank and is
            // hidden.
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
            // Expiry is shown as the disclosure's own string, with no parsing or formatting.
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
            // takeIf { it.isNotEmpty() } ?: works like ifEmpty: an empty translation selects the
            // resource.
            val purposeLabel = model.getTranslation("disclosure.cookie.purpose").takeIf { it.isNotEmpty() }
                ?: stringResource(R.string.dorrotro_disclosure_cookie_purpose)
            Text(
                text = purposeLabel,
                color = color.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Text(
                text = purpose,
                color = color,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Content of the Save button: its label, or a progress indicator while the save is running.
 */
@Composable
private fun SaveButtonContent(model: RootConsentViewModel, isSaving: State<Boolean>, rowScope: RowScope) {
    // with(rowScope) puts the Button's RowScope in receiver position, so RowScope modifiers are
    // available to the content.
    with(rowScope) {
        if (isSaving.value) {
            // Inside the Button, LocalContentColor is its contentColor, onPrimary, so the spinner
            // matches the label it replaces; at 20 dp it stays inside the 48 dp button.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
        } else {
            Text(
                getTranslation(model, R.string.dorrotro_buttons_save, "buttons.save"),
                style = MaterialTheme.typography.labelLarge,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Opens the first additional link, the one whose text shares the row with the policy link.
 */
private fun onAdditionalLinkClicked(onAdditionalPolicyClick: (String) -> Unit, links: List<Pair<String, String>>) {
    // firstOrNull makes an empty list a no-op; otherwise only the url of the first pair is used
    // and its text is ignored.
    links.firstOrNull()?.let { (_, url) -> onAdditionalPolicyClick(url) }
}
