package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

/**
 * Renders one consent category as a title and switch, its description, IAB subcategories when
 * present, a collapsible disclosure list, and a closing divider. Passing a null onCheckedChange
 * leaves the switch non-interactive even when enabled. The expanded state lives only in this
 * composition and starts collapsed.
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
    // Turns the down arrow 180 degrees so it points up while expanded, animating between the two
    // positions.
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
            // The weight lets the title take the remaining row width, so a long title wraps
            // instead of pushing the switch off the row.
            Text(
                text = title,
                color = color,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)
            )

            // The disabled colors keep the checked state visible at reduced alpha, so a locked
            // category still shows on or off.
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

        // Subcategories appear only in IAB mode with at least one id, and hideDetails does not
        // affect them.
        if (model.isIAB() && subCategoryIds.isNotEmpty()) {
            // Use the SubCategoryItem component
            SubCategoryItem(
                color,
                accentColor,
                subCategoryIds,
                model
            )
        }

        // Both hideDetails being false and showDisclosures being true are needed before the
        // disclosure toggle appears at all.
        if (!hideDetails) {
            if (showDisclosures) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The clickable comes before the padding, so the vertical padding is
                            // part of the touch area.
                            isExpanded.value = !isExpanded.value
                        }
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Falls back to the bundled string when the model returns an empty translation
                    // for the key.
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

                // The disclosure content leaves the composition once the exit animation finishes,
                // so it is rebuilt each time it expands.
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
                        // An empty disclosure list shows a "none" message instead, so expanding
                        // never reveals a blank area.
                        if (disclosures.isEmpty()) {
                            Text(
                                text = model.getTranslation("disclosure.none").ifEmpty { stringResource(R.string.dorrotro_disclosure_none) },
                                color = color.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                modifier = Modifier.padding(bottom = 8.dp)
                            )
                        } else {
                            disclosures.forEachIndexed { index, disclosure ->
                                StorageItem(
                                    disclosure.name,
                                    disclosure.provider,
                                    disclosure.expiry,
                                    disclosure.purpose,
                                    color,
                                    model
                                )

                                // Dividers go only between entries. With 3 disclosures, dividers
                                // follow indices 0 and 1, but not 2.
                                if (index < disclosures.size - 1) {
                                    HorizontalDivider(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 0.dp, vertical = 8.dp),
                                        color = color.copy(alpha = 0.1f)
                                    )
                                }
                            }

                            // This spacer is added only after a non-empty list. The "none" message
                            // carries its own bottom padding.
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
