/*
 * Renders a consent dialog in Jetpack Compose whose message, links, category switches and buttons
 * change with a `variantId` string and a `DisplayMode`. `ConsentDialogScreen` reads two flows from
 * `RootConsentViewModel`: `configProperties` and `currentConsentedCategories`. It builds each text
 * from `getTranslation` keys and falls back to string resources when a translation is empty.
 * Clicks change the view model through `acceptAll`, `rejectAll` or `updateConsent`, and most of
 * them also call `saveConsent` and notify the host through the callback parameters.
 * `CategoryToggle` draws a label and switch row and `DialogButton` draws a full-width button.
 * `rememberCallback` gives the button handlers a stable identity while still running the newest
 * lambda.
 */
package com.dorrotro.mobile_sdk.ui.consent_variant

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.ui.common.chooseTranslation
import com.dorrotro.mobile_sdk.ui.common.getDynamicPolicyLinkText
import com.dorrotro.mobile_sdk.ui.common.getInterpolatedDefaultMessage
import com.dorrotro.mobile_sdk.ui.common.getPolicyTextResId
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.StringFormatter
import kotlinx.coroutines.delay

/**
 * Everything is drawn inside one `Card`. A null or unrecognised `variantId` falls into every else
 * branch: default message plus timer text, corner accept button, category switches and the
 * save/accept/reject buttons. `onClose` is only invoked by the variant "six" deny button. Entries
 * of `additionalLinks` need both a "text" and a "url" key to be shown. The host callbacks fire
 * alongside view model changes and do not replace them.
 */
@Composable
internal fun ConsentDialogScreen(
    modifier: Modifier = Modifier,
    viewModel: RootConsentViewModel,
    variantId: String?,
    additionalLinks: List<Map<String, String>>?,
    onClose: () -> Unit,
    onSave: (Set<Category>) -> Unit,
    onAcceptAll: (Set<Category>) -> Unit,
    onRejectAll: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onStoragePreferencesClick: () -> Unit,
    onThirdPartiesClick: () -> Unit,
    onAdditionalLinkClick: (String) -> Unit,
    displayMode: DisplayMode,
) {
    // Used to resolve policy title resource ids through `getString`, and handed to
    // `getInterpolatedDefaultMessage`.
    val context = LocalContext.current

    // rememberCallback calls the lambda from the latest composition, so a later onSave or
    // viewModel is picked up. The category set is read from the flow's value when the button is
    // clicked, not when the screen is composed.
    val saveCallback = rememberCallback { onSave(viewModel.currentConsentedCategories.value) }
    // `acceptAll` runs first, so the set read for `onAcceptAll` and the state written by
    // `saveConsent` both come after the acceptance. The host is notified before `saveConsent`
    // runs.
    val acceptAllCallback = rememberCallback {
        viewModel.acceptAll()
        onAcceptAll(viewModel.currentConsentedCategories.value)
        viewModel.saveConsent()
    }
    // Same order as accept-all, but `onRejectAll` receives no category set, so a host that needs
    // the result must read it elsewhere.
    val rejectAllCallback = rememberCallback {
        viewModel.rejectAll()
        onRejectAll()
        viewModel.saveConsent()
    }
    // The stable wrapper is used only by the first default button when it acts as "manage
    // preferences". Other manage-preferences buttons and the drawer link pass
    // `onStoragePreferencesClick` directly.
    val storagePreferencesCallback = rememberCallback { onStoragePreferencesClick() }

    // The call sits in the composable body rather than in an effect, so it runs on every
    // recomposition while `isStringFormatter` is true.
    if (viewModel.isStringFormatter) viewModel.getStringFormatterDataForIAB()
    // `configProperties` is nullable. While it is null, every check against it below takes its
    // false or default path: manage flags, `forceManagePreferences`, timeout, and the policy key
    // defaulting to "privacyPolicy".
    val configProperties by viewModel.configProperties.collectAsState()

    // Needs both IAB mode and the config flag. A null config gives false.
    val shouldShowManagePreferences = viewModel.isIAB && configProperties?.managePreferencesEnabled == true

    // Variant "one" accepts everything automatically once the configured timeout has elapsed.
    LaunchedEffect(variantId, configProperties) {
        // The effect is keyed on `variantId` and `configProperties`, so a new config value cancels
        // a pending delay and starts the wait over. Leaving composition cancels it too, and then
        // nothing is accepted.
        if (variantId == "one") {
            configProperties?.let { properties ->
                if (properties.allowTimeout && properties.timeoutSeconds > 0) {
                    // Seconds are turned into milliseconds with Long arithmetic, e.g.
                    // `timeoutSeconds` = 15 waits 15000 ms. A value of 0 or less skips the wait
                    // entirely because of the check above.
                    delay(properties.timeoutSeconds * 1000L)
                    // Unlike the accept buttons, the timeout path does not call `onAcceptAll`.
                    // Only the view model is updated and saved.
                    viewModel.acceptAll()
                    viewModel.saveConsent()
                }
            }
        }
    }

    // Fragment mode fills the screen and bottom sheet spans the full width. Any other mode is
    // treated as a floating dialog: 24 dp side inset and sized to its content.
    val containerModifier = when (displayMode) {
        DisplayMode.FRAGMENT -> Modifier.fillMaxSize()
        DisplayMode.BOTTOM_SHEET -> Modifier.fillMaxWidth()
        else -> Modifier
            .padding(horizontal = 24.dp)
            .wrapContentSize()
    }

    // Square corners for a fragment, rounded top corners only for a bottom sheet (its bottom sits
    // on the screen edge), and 16 dp on all corners otherwise.
    val shape = when (displayMode) {
        DisplayMode.FRAGMENT -> RectangleShape
        DisplayMode.BOTTOM_SHEET -> RoundedCornerShape(
            topStart = 28.dp,
            topEnd = 28.dp
        )
        else -> RoundedCornerShape(16.dp)
    }

    // True when variant "two" has `managePreferencesEnabled` (even outside IAB), or when
    // `shouldShowManagePreferences` holds in any variant. Example: variant "two", `isIAB` false,
    // flag true gives true. Any other variant with `isIAB` false gives false. It chooses the label
    // and action of the first default button.
    val effectiveShowManagePreferences =
        (variantId == "two" && configProperties?.managePreferencesEnabled == true) || shouldShowManagePreferences

    // The caller's modifier is applied before the size rules. Status bar padding is added only in
    // dialog mode, keeping the floating card below the status bar.
    val cardModifier = modifier
        .then(containerModifier)
        .then(
            if (displayMode != DisplayMode.FRAGMENT && displayMode != DisplayMode.BOTTOM_SHEET) {
                Modifier.statusBarsPadding()
            } else {
                Modifier
            }
        )

    // Flat card with no elevation. The disabled colours are the surface colours at half alpha.
    Card(
        modifier = cardModifier,
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The content scrolls vertically so long translations stay reachable. In fragment mode the
        // column also fills the card's height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    when (displayMode) {
                        DisplayMode.FRAGMENT -> Modifier
                            .fillMaxHeight()
                            .padding(horizontal = 16.dp)
                        DisplayMode.BOTTOM_SHEET -> Modifier.padding(horizontal = 24.dp, vertical = 24.dp)
                        else -> Modifier.padding(horizontal = 24.dp, vertical = 16.dp)
                    }
                )
                .verticalScroll(rememberScrollState())
        ) {
            // This corner button never appears for variants "three" and "six" or for bottom
            // sheets. It shows the close icon. Clicking it saves consent: it rejects all in "two"
            // and accepts all in every other variant.
            if (variantId != "three" && variantId != "six" && displayMode != DisplayMode.BOTTOM_SHEET) {
                // The full-width box lets the icon button align to its end edge.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)) {
                    // These clicks touch only the view model: neither `onAcceptAll` nor
                    // `onRejectAll` is called here.
                    IconButton(
                        onClick = {
                            when (variantId) {
                                "two" -> {
                                    viewModel.rejectAll(); viewModel.saveConsent()
                                }
                                else -> {
                                    viewModel.acceptAll(); viewModel.saveConsent()
                                }
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(48.dp),
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurface
                        ),
                    ) {
                        closeIconLambda()
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            val dialogContentTextColor = MaterialTheme.colorScheme.onSurface
            val dialogMessageBodyFontSize = 14.sp

            // Each branch uses the translation when it is non-empty and otherwise the bundled
            // string resource. `ifEmpty` only reacts to an empty string, so a blank but non-empty
            // translation is kept.
            val messageText = when (variantId) {
                "six" -> viewModel.getTranslation("messaging.usageWhat").ifEmpty {
                    stringResource(
                        R.string.dorrotro_messaging_usageWhat
                    )
                }
                "two" -> {
                    // In IAB mode the layer-one text is formatted from the vendor count, the stack
                    // names and the names of special features 1 and 2 (lowercased). It is then
                    // followed by the categories prompt and the close hint, joined with single
                    // spaces.
                    if (viewModel.isIAB) {
                        val iabLayer1 = viewModel.getTranslation("iab.layer1")
                        val specialFeature1 = viewModel.getTranslation("iab.specialFeatures.1.name").lowercase()
                        val specialFeature2 = viewModel.getTranslation("iab.specialFeatures.2.name").lowercase()
                        val formatted = StringFormatter.formatIabLayer1(
                            iabLayer1,
                            viewModel.vendorCount,
                            viewModel.vendorAllStackNames,
                            specialFeature1,
                            specialFeature2
                        )
                        val categoriesPrompt =
                            viewModel.getTranslation("messaging.categories").ifEmpty { stringResource(R.string.dorrotro_messaging_categories) }
                        val closeHint = viewModel.getTranslation("messaging.closeButton").ifEmpty { stringResource(R.string.dorrotro_messaging_closeButton) }
                        "$formatted $categoriesPrompt $closeHint"
                    } else {
                        // Outside IAB, variant "two" starts from the same interpolated default
                        // message as the other variants and adds the same two sentences.
                        val base = getInterpolatedDefaultMessage(context, viewModel)
                        val categoriesPrompt =
                            viewModel.getTranslation("messaging.categories").ifEmpty { stringResource(R.string.dorrotro_messaging_categories) }
                        val closeHint = viewModel.getTranslation("messaging.closeButton").ifEmpty { stringResource(R.string.dorrotro_messaging_closeButton) }
                        "$base $categoriesPrompt $closeHint"
                    }
                }
                else -> {
                    // For every variant not handled above (including null), the timer text is
                    // concatenated onto the message, except in variant "three". No space is
                    // inserted between the two, unlike the "two" branch.
                    var base = getInterpolatedDefaultMessage(context, viewModel)
                    if (variantId != "three") {
                        val timerText = viewModel.getTranslation("messaging.timer").ifEmpty { stringResource(R.string.dorrotro_messaging_timer) }
                        base += timerText
                    }
                    base
                }
            }
            Text(
                text = messageText,
                color = dialogContentTextColor,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = dialogMessageBodyFontSize
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Only variant "six" shows the usage list, and only when it has at least one item.
            // Otherwise neither the `usageHow` heading nor the list appears.
            if (variantId == "six") {
                val usageListString = viewModel.getTranslation("messaging.usageList")
                DorrotroLogger.d("[Variant6] Raw usageListString: '$usageListString'")
                // The translation is split on the literal two-character sequence `%n` and blank
                // pieces are dropped. For example "Ads%n Stats%n" gives ["Ads", " Stats"], and
                // each item is trimmed when drawn.
                val items = usageListString.split("%n").filter { it.isNotBlank() }
                DorrotroLogger.d("[Variant6] Split usageItems count: ${items.size}")
                if (items.isNotEmpty()) {
                    val usageHow = viewModel.getTranslation("messaging.usageHow").ifEmpty { stringResource(
                        R.string.dorrotro_messaging_usageHow
                    ) }
                    Text(
                        text = usageHow,
                        color = dialogContentTextColor,
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = dialogMessageBodyFontSize,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                    // Items are indented 8 dp, each with a bullet and a 4 dp gap after it.
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        items.forEach { item ->
                            Row(verticalAlignment = Alignment.Top) {
                                Text(
                                    text = "• ",
                                    color = dialogContentTextColor,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontSize = dialogMessageBodyFontSize
                                )
                                Text(
                                    text = item.trim(),
                                    color = dialogContentTextColor,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontSize = dialogMessageBodyFontSize
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            val linkStyleTextColor = MaterialTheme.colorScheme.tertiary
            // The key falls back to "privacyPolicy" when the config or its `policyLinkText` is
            // null. The same key picks both the resource string and the dynamic fallback title
            // passed to `chooseTranslation`.
            val configuredPolicyKey = configProperties?.policyLinkText ?: "privacyPolicy"
            val fallbackTitle = getDynamicPolicyLinkText(configuredPolicyKey)
            val finalTitle = chooseTranslation(
                context.getString(getPolicyTextResId(configuredPolicyKey)),
                fallbackTitle,
                viewModel
            )

            // Rebuilt on every composition from `additionalLinks`, keeping their order. An entry
            // is skipped when either key is missing or its translated label comes out empty.
            val validAdditionalLinks = mutableListOf<Pair<String, String>>()
            additionalLinks?.forEach { linkMap ->
                val label = linkMap["text"]
                val url = linkMap["url"]
                if (label != null && url != null) {
                    val fallbackLabel = getDynamicPolicyLinkText(label)
                    val translated = chooseTranslation(
                        context.getString(getPolicyTextResId(label)),
                        fallbackLabel,
                        viewModel
                    )
                    if (translated.isNotEmpty()) {
                        validAdditionalLinks.add(translated to url)
                    }
                }
            }

            // With extra links, the policy title and the first link share a row 24 dp apart.
            // `weight(1f, fill = false)` lets each take at most an equal share of the width
            // without stretching. Further links stack below it, each after an 8 dp gap.
            if (validAdditionalLinks.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    Text(
                        text = finalTitle,
                        color = linkStyleTextColor,
                        style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                        fontSize = 14.sp,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .clickable {
                                onPrivacyPolicyClick()
                            }
                    )
                    Text(
                        text = validAdditionalLinks[0].first,
                        color = linkStyleTextColor,
                        style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                        fontSize = 14.sp,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .clickable {
                                // The host receives the URL of the link, not its label.
                                onAdditionalLinkClick(validAdditionalLinks[0].second)
                            }
                    )
                }
                // The first link is already in the row above, so only the rest are listed here.
                validAdditionalLinks.drop(1).forEach { linkPair ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = linkPair.first,
                        color = linkStyleTextColor,
                        style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clickable {
                                onAdditionalLinkClick(linkPair.second)
                            }
                    )
                }
            } else {
                // Without valid extra links the policy title stands alone.
                Text(
                    text = finalTitle,
                    color = linkStyleTextColor,
                    style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable {
                            onPrivacyPolicyClick()
                        }
                )
            }

            // Taken together, these three conditions show the drawer link and the switches exactly
            // when `effectiveShowManagePreferences` is false in a variant other than "one",
            // "three" or "six". So the switches appear only when the first button below is "save".
            if (variantId != "one" && variantId != "three" && variantId != "six") {
                if (!(variantId == "two" && configProperties?.managePreferencesEnabled == true)) {
                    if (!shouldShowManagePreferences) {
                        Spacer(modifier = Modifier.height(8.dp))
                        // This link opens the storage preferences, the same action the
                        // manage-preferences buttons use.
                        Text(
                            text = viewModel.getTranslation("drawer.header").ifEmpty { stringResource(
                                R.string.dorrotro_drawer_header
                            ) },
                            color = linkStyleTextColor,
                            style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                            fontSize = 14.sp,
                            modifier = Modifier.clickable {
                                onStoragePreferencesClick()
                            }
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Collected here, inside the branch, so the switches recompose whenever
                        // the consented set changes. Each switch shows whether its category is in
                        // that set.
                        val currentConsentedCategories by viewModel.currentConsentedCategories.collectAsState()
                        // IAB mode adds a third-parties link and a Storage switch ahead of the
                        // other categories.
                        if (viewModel.isIAB) {
                            Text(
                                text = viewModel.getTranslation("iab.vendor.title").ifEmpty { stringResource(R.string.dorrotro_iab_vendor_title) },
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.Underline),
                                fontSize = 14.sp,
                                modifier = Modifier.clickable(onClick = onThirdPartiesClick)
                            )
                            Spacer(Modifier.height(16.dp))
                            // Arguments are label, checked state, change handler and enabled flag.
                            // Each handler calls `updateConsent` for its category without saving,
                            // so changes persist only through a later save or accept path.
                            CategoryToggle(viewModel.getTranslation("categories.STORAGE.label").ifEmpty { stringResource(R.string.dorrotro_categories_STORAGE_label) }, currentConsentedCategories.contains(Category.Storage), { viewModel.updateConsent(Category.Storage, it) }, true)
                        }
                        // Marketing is the only switch that can be disabled, controlled by
                        // `isMarketingDisabled()`. Storage, Personalization, Analytics and Opt-out
                        // are always enabled when shown.
                        CategoryToggle(viewModel.getTranslation("categories.MARKETING.label").ifEmpty { stringResource(R.string.dorrotro_categories_MARKETING_label) }, currentConsentedCategories.contains(Category.Marketing), { viewModel.updateConsent(Category.Marketing, it) }, !viewModel.isMarketingDisabled())
                        CategoryToggle(viewModel.getTranslation("categories.PERSONALIZATION.label").ifEmpty { stringResource(R.string.dorrotro_categories_PERSONALIZATION_label) }, currentConsentedCategories.contains(Category.Personalization), { viewModel.updateConsent(Category.Personalization, it) }, true)
                        CategoryToggle(viewModel.getTranslation("categories.ANALYTICS.label").ifEmpty { stringResource(R.string.dorrotro_categories_ANALYTICS_label) }, currentConsentedCategories.contains(Category.Analytics), { viewModel.updateConsent(Category.Analytics, it) }, true)
                        // The Opt-out switch exists only when `showOptOut` is true.
                        if (viewModel.showOptOut) {
                            CategoryToggle(viewModel.getTranslation("categories.OPT_OUT.label").ifEmpty { stringResource(R.string.dorrotro_categories_OPT_OUT_label) }, currentConsentedCategories.contains(Category.OptOut), { viewModel.updateConsent(Category.OptOut, it) }, true)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Default button set: manage-preferences or save, then accept all, then reject
            // non-essential only when `hasRejectAll` is true.
            if (variantId != "one" && variantId != "three" && variantId != "six") {
                DialogButton(viewModel.getTranslation(if (effectiveShowManagePreferences) "buttons.managePreferences" else "buttons.save").ifEmpty { stringResource(if (effectiveShowManagePreferences) R.string.dorrotro_buttons_managePreferences else R.string.dorrotro_buttons_save) }, if (effectiveShowManagePreferences) storagePreferencesCallback else saveCallback, variantId = variantId)
                Spacer(modifier = Modifier.height(8.dp))
                DialogButton(viewModel.getTranslation("buttons.acceptAll").ifEmpty { stringResource(R.string.dorrotro_buttons_acceptAll) }, acceptAllCallback, variantId = variantId)
                if (viewModel.hasRejectAll) {
                    Spacer(modifier = Modifier.height(8.dp))
                    DialogButton(viewModel.getTranslation("buttons.rejectNonEssential").ifEmpty { stringResource(R.string.dorrotro_buttons_rejectNonEssential) }, rejectAllCallback, isSecondary = true, variantId = variantId)
                }
            }
            // Variant "one" has no other buttons. Without `forceManagePreferences`, the only ways
            // out are the corner button and the timeout.
            if (variantId == "one" && configProperties?.forceManagePreferences == true) { DialogButton(viewModel.getTranslation("buttons.managePreferences").ifEmpty { stringResource(R.string.dorrotro_buttons_managePreferences) }, onStoragePreferencesClick, variantId = variantId) }
            if (variantId == "three") {
                // Variant "three" uses inline lambdas in the same order as the remembered
                // callbacks: view model change, host notification, then save.
                DialogButton(viewModel.getTranslation("buttons.accept").ifEmpty { stringResource(R.string.dorrotro_buttons_accept) }, { viewModel.acceptAll(); onAcceptAll(viewModel.currentConsentedCategories.value); viewModel.saveConsent() }, variantId = variantId)
                Spacer(modifier = Modifier.height(8.dp))
                DialogButton(viewModel.getTranslation("buttons.denyNonEssential").ifEmpty { stringResource(R.string.dorrotro_buttons_denyNonEssential) }, { viewModel.rejectAll(); onRejectAll(); viewModel.saveConsent() }, isSecondary = true, variantId = variantId)
                 // The manage-preferences button is added only when the config forces it.
                 if (configProperties?.forceManagePreferences == true) {
                    Spacer(modifier = Modifier.height(8.dp))
                    DialogButton(viewModel.getTranslation("buttons.managePreferences").ifEmpty { stringResource(R.string.dorrotro_buttons_managePreferences) }, onStoragePreferencesClick, variantId = variantId)
                }
            }
            // In variant "six" the deny button rejects all, saves that and then closes.
            if (variantId == "six") {
                // The first button of variant "six" opens storage preferences rather than saving
                // anything.
                DialogButton(
                    viewModel.getTranslation("buttons.dialog.openDrawer.fr").ifEmpty { stringResource(R.string.dorrotro_buttons_dialog_openDrawer_fr) },
                    onStoragePreferencesClick,
                    variantId = variantId
                )
                Spacer(modifier = Modifier.height(8.dp))
                DialogButton(
                    viewModel.getTranslation("buttons.acceptAll").ifEmpty { stringResource(R.string.dorrotro_buttons_acceptAll) },
                    { viewModel.acceptAll(); onAcceptAll(viewModel.currentConsentedCategories.value); viewModel.saveConsent() },
                    variantId = variantId
                )
                Spacer(modifier = Modifier.height(8.dp))
                DialogButton(
                    viewModel.getTranslation("buttons.dialog.denyAll.fr").ifEmpty { stringResource(R.string.dorrotro_buttons_dialog_denyAll_fr) },
                    { viewModel.rejectAll(); viewModel.saveConsent(); onClose() },
                    isSecondary = true,
                    variantId = variantId
                )
            }
            // Bottom gap after the last button, drawn in every variant.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Stateless row: `initialValue` is passed as `checked` on every recomposition. The switch
 * therefore moves only after `onValueChange` leads the caller to supply a new value.
 */
@Composable
private fun CategoryToggle(
    label: String,
    initialValue: Boolean,
    onValueChange: (Boolean) -> Unit,
    enabled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 14.sp
        )
        // Enabled states use the primary-container and outline colours. Disabled states reuse them
        // at 0.7 alpha for the thumb and 0.3 for the track and border.
        Switch(
            checked = initialValue,
            onCheckedChange = onValueChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimaryContainer,
                checkedTrackColor = MaterialTheme.colorScheme.primaryContainer,
                checkedBorderColor = MaterialTheme.colorScheme.primaryContainer,
                uncheckedThumbColor = MaterialTheme.colorScheme.outlineVariant,
                uncheckedTrackColor = MaterialTheme.colorScheme.outline,
                uncheckedBorderColor = MaterialTheme.colorScheme.outline,
                disabledCheckedThumbColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                disabledCheckedTrackColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
                disabledCheckedBorderColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
                disabledUncheckedThumbColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f),
                disabledUncheckedTrackColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                disabledUncheckedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
            )
        )
    }
}

/**
 * Full-width, 48 dp tall button. The secondary colours apply only when `isSecondary` is true and
 * `variantId` is "three". Secondary buttons in other variants, such as the default reject button
 * and the variant "six" deny button, look the same as primary ones.
 */
@Composable
private fun DialogButton(
    text: String,
    onClick: () -> Unit,
    isSecondary: Boolean = false,
    variantId: String? = null
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isSecondary && variantId == "three") {
                MaterialTheme.colorScheme.secondary
            } else {
                MaterialTheme.colorScheme.primary
            },
            contentColor = if (isSecondary && variantId == "three") {
                MaterialTheme.colorScheme.onSecondary
            } else {
                MaterialTheme.colorScheme.onPrimary
            }
        ),
        border = BorderStroke(
            1.dp,
            if (isSecondary && variantId == "three") {
                MaterialTheme.colorScheme.onSecondary
            } else {
                MaterialTheme.colorScheme.onPrimary
            }
        )
    ) {
        // The button's font size is fixed at 16 sp regardless of the `labelLarge` style.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            fontSize = 16.sp
        )
    }
}

// Keeps one callback instance across recompositions that calls the latest lambda passed in.
@Composable
private fun rememberCallback(callback: () -> Unit): () -> Unit {
    // `rememberUpdatedState` refreshes the held lambda on each recomposition. Without it, the
    // remembered wrapper would keep calling the lambda from the first composition.
    val latestCallback by rememberUpdatedState(callback)
    // `remember` has no keys, so the wrapper is created once. It reads `latestCallback` only when
    // invoked, which means at click time.
    return remember { { latestCallback() } }
}
