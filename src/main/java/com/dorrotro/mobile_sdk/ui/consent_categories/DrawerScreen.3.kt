package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.iab.iabStackMap
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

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
    // A category key missing from this map yields an empty disclosure list, so a row never fails
    // for lack of disclosures. Keys must match exactly: the upper-case category names here, but
    // "StorageSpecialFeature1" and "StorageSpecialFeature2" for the special features.
    val disclosuresByCategory = model.disclosuresByCategory

    // Essential
    if (model.isIAB) {
        // In IAB mode this row reads and updates Category.Storage rather than Category.Essential,
        // but its disclosures still come from the "ESSENTIAL" key. Only this branch passes
        // suggestedAlwaysEnabled = true.
        val essentialText = model.getTranslation("categories.STORAGE.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_STORAGE_label) }
        val essentialExplanation = model.getTranslation("categories.STORAGE.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_STORAGE_description) }

        // Across the IAB rows, the disclaimer flags run 1 through 11 with no number used twice: 1
        // here, 2–4 marketing, 5, 6 and 11 personalization, 7–10 analytics. Moving a number to
        // another row changes which row CategoryItem gives it to.
        CategoryItem(
            text = essentialText,
            explanation = essentialExplanation,
            isChecked = consent.contains(Category.Storage),
            onChecked = { model.updateConsent(Category.Storage, it) },
            textFont = textFont,
            backgroundColor = backgroundColor,
            linkColor = linkColor,
            suggestedAlwaysEnabled = true,
            disclosures = disclosuresByCategory["ESSENTIAL"] ?: emptyList(),
            disclaimerFlags = listOf(1),
            model = model
        )
    } else {
        // ifEmpty falls back to the bundled string resource only when the translation is exactly
        // empty. A whitespace-only translation is shown as it is.
        val essentialText = model.getTranslation("categories.ESSENTIAL.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_ESSENTIAL_label) }
        val essentialExplanation = model.getTranslation("categories.ESSENTIAL.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_ESSENTIAL_description) }

        CategoryItem(
            text = essentialText,
            explanation = essentialExplanation,
            isChecked = consent.contains(Category.Essential),
            onChecked = { model.updateConsent(Category.Essential, it) },
            textFont = textFont,
            backgroundColor = backgroundColor,
            linkColor = linkColor,
            suggestedAlwaysEnabled = false,
            disclosures = disclosuresByCategory["ESSENTIAL"] ?: emptyList(),
            disclaimerFlags = emptyList(),
            model = model
        )
    }

    // Marketing
    val marketingText = if (model.isIAB && iabStackMap.containsKey(Category.Marketing)) {
        // The containsKey guard on the condition keeps the map lookup from interpolating "null"
        // into the translation key. Unlike the non-IAB branch, the fallback here is a fixed
        // English literal, so it is the same in every locale.
        model.getTranslation("iab.stacks.${iabStackMap[Category.Marketing]}.name")
            .ifEmpty { "Targeted Advertising" }
    } else {
        model.getTranslation("categories.MARKETING.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_MARKETING_label) }
    }
    // The IAB test is repeated separately for the label and the explanation. A change to one
    // condition without the other would pair a stack name with a category description.
    val marketingExplanation = if (model.isIAB && iabStackMap.containsKey(Category.Marketing)) {
        model.getTranslation("iab.stacks.${iabStackMap[Category.Marketing]}.description")
            .ifEmpty { "Used to deliver advertising that is more relevant to you and your interests. May also be used to limit the number of times you see an advertisement and measure the effectiveness of advertising campaigns. Advertising networks usually place them with the website operator's permission." }
    } else {
        model.getTranslation("categories.MARKETING.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_MARKETING_description) }
    }

    // Marketing takes its always-enabled hint from the model's isMarketingDisabled flag, inverted.
    // Personalization and analytics pass no such hint and get CategoryItem's default.
    CategoryItem(
        text = marketingText,
        explanation = marketingExplanation,
        isChecked = consent.contains(Category.Marketing),
        onChecked = { model.updateConsent(Category.Marketing, it) },
        textFont = textFont,
        backgroundColor = backgroundColor,
        linkColor = linkColor,
        suggestedAlwaysEnabled = !model.isMarketingDisabled,
        disclosures = disclosuresByCategory["MARKETING"] ?: emptyList(),
        disclaimerFlags = listOf(2, 3, 4),
        model = model
    )

    // Personalization
    val personalizationText = if (model.isIAB && iabStackMap.containsKey(Category.Personalization)) {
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

    CategoryItem(
        text = personalizationText,
        explanation = personalizationExplanation,
        isChecked = consent.contains(Category.Personalization),
        onChecked = { model.updateConsent(Category.Personalization, it) },
        textFont = textFont,
        backgroundColor = backgroundColor,
        linkColor = linkColor,
        disclosures = disclosuresByCategory["PERSONALIZATION"] ?: emptyList(),
        disclaimerFlags = listOf(5, 6, 11),
        model = model
    )

    // Analytics
    val analyticsText = if (model.isIAB && iabStackMap.containsKey(Category.Analytics)) {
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

    CategoryItem(
        text = analyticsText,
        explanation = analyticsExplanation,
        isChecked = consent.contains(Category.Analytics),
        onChecked = { model.updateConsent(Category.Analytics, it) },
        textFont = textFont,
        backgroundColor = backgroundColor,
        linkColor = linkColor,
        disclosures = disclosuresByCategory["ANALYTICS"] ?: emptyList(),
        disclaimerFlags = listOf(7, 8, 9, 10),
        model = model
    )

    // Opt Out
    if (model.showOptOut) {
        // The opt-out row is composed only when showOptOut is set. It is marked suggestedDisabled,
        // has no disclosures or disclaimer flags, and still writes its toggle through
        // updateConsent.
        val optOutText = model.getTranslation("categories.OPT_OUT.label")
            .ifEmpty { stringResource(R.string.dorrotro_categories_OPT_OUT_label) }
        val optOutExplanation = model.getTranslation("categories.OPT_OUT.description")
            .ifEmpty { stringResource(R.string.dorrotro_categories_OPT_OUT_description) }

        CategoryItem(
            text = optOutText,
            explanation = optOutExplanation,
            isChecked = consent.contains(Category.OptOut),
            onChecked = { model.updateConsent(Category.OptOut, it) },
            textFont = textFont,
            backgroundColor = backgroundColor,
            linkColor = linkColor,
            suggestedDisabled = true,
            disclosures = emptyList(),
            disclaimerFlags = emptyList(),
            model = model
        )
    }

    // IAB Special Features
    if (model.isIAB) {
        // Special feature rows appear only in IAB mode, after every category row. They are the
        // only rows that pass initiallyExpanded = false.
        val sf1Text = model.getTranslation("iab.specialFeatures.1.name")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_1_name) }
        val sf1Explanation = model.getTranslation("iab.specialFeatures.1.description")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_1_description) }

        CategoryItem(
            text = sf1Text,
            explanation = sf1Explanation,
            isChecked = consent.contains(Category.StorageSpecialFeature1),
            onChecked = { model.updateConsent(Category.StorageSpecialFeature1, it) },
            textFont = textFont,
            backgroundColor = backgroundColor,
            linkColor = linkColor,
            disclosures = disclosuresByCategory["StorageSpecialFeature1"] ?: emptyList(),
            disclaimerFlags = emptyList(),
            model = model,
            initiallyExpanded = false
        )

        val sf2Text = model.getTranslation("iab.specialFeatures.2.name")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_2_name) }
        val sf2Explanation = model.getTranslation("iab.specialFeatures.2.description")
            .ifEmpty { stringResource(R.string.dorrotro_iab_specialFeatures_2_description) }

        CategoryItem(
            text = sf2Text,
            explanation = sf2Explanation,
            isChecked = consent.contains(Category.StorageSpecialFeature2),
            onChecked = { model.updateConsent(Category.StorageSpecialFeature2, it) },
            textFont = textFont,
            backgroundColor = backgroundColor,
            linkColor = linkColor,
            disclosures = disclosuresByCategory["StorageSpecialFeature2"] ?: emptyList(),
            disclaimerFlags = emptyList(),
            model = model,
            initiallyExpanded = false
        )
    }
}
