/*
 * Shows a full-screen, scrollable disclosure page made of a header row and a long list of entries,
 * each drawn by ThirdPartyDisclosureItem from translation keys on RootConsentViewModel. As each
 * entry is laid out, it records its vertical offset in viewModel.itemPositionOnColumnForStorage
 * under its translated title. When the screen enters composition with
 * viewModel.itemPositionOnColumnSelected set, it scrolls to the offset stored for that title. The
 * map lives on the view model, so the offsets read at that point can come from an earlier layout
 * of this screen.
 */
package com.dorrotro.mobile_sdk.ui.third_parties

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.ui.VendorContentType
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel
import com.dorrotro.mobile_sdk.util.DorrotroLogger

import kotlinx.coroutines.launch


/**
 * If insetsHandledExternally is true, the caller handles system-bar padding, and the header uses a
 * zero-width placeholder and narrower title padding. If onBack is null, no back button is drawn.
 */
@Composable
fun StoragePreferenceDisclosureScreen(
    modifier: Modifier = Modifier,
    viewModel: RootConsentViewModel,
    onDismiss: () -> Unit,
    insetsHandledExternally: Boolean = false,
    onBack: (() -> Unit)? = null
) {
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Only the launch below writes this state; it holds the pixel offset passed to
    // animateScrollTo.
    var targetY by remember { mutableStateOf(0) }

    // Scroll to the previously selected item, if any
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this scroll runs once each time the screen enters
        // composition, not on recomposition.
        scope.launch {
            if(viewModel.itemPositionOnColumnSelected.isNotEmpty()) {
                // The selected title must already have an entry in the map; if not, the !! throws.
                // The value is read when the effect runs, which can be before this composition's
                // items have reported their positions.
                targetY = viewModel.itemPositionOnColumnForStorage[viewModel.itemPositionOnColumnSelected]!!
                // Offsets come from positionInParent inside the scrolled column, in pixels, which
                // is the same unit animateScrollTo expects.
                scrollState.animateScrollTo(targetY)
            }
        }
    }

    // The rounded clip comes before the background, so the surface colour follows the large shape.
    // Status and navigation bar padding are added only when the caller does not handle insets.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clip(MaterialTheme.shapes.large)
            .background(surface)
            .then(if(!insetsHandledExternally) Modifier.statusBarsPadding() else Modifier)
            .then(if(!insetsHandledExternally) Modifier.navigationBarsPadding() else Modifier)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There are three header layouts: a 48dp back button, a 48dp spacer so the title sits
            // as it would next to a button, or a zero-width spacer when insets are handled
            // externally.
            if(onBack != null) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Default.ArrowBack,
                        contentDescription = "Back",
                        tint = onSurface
                    )
                }
            }
            else if(!insetsHandledExternally) {
                // Add an empty space with the same size as the back button for balance
                Spacer(modifier = Modifier.size(48.dp))
            }
            else {
                Spacer(modifier = Modifier.width(0.dp))
            }

            // weight(1f) gives the title all the width the leading slot leaves. An empty
            // translation falls back to the bundled string resource.
            Text(
                text = viewModel.getTranslation("iab.legal.title").ifEmpty {
                    stringResource(R.string.dorrotro_iab_legal_title)
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = if(!insetsHandledExternally) 16.dp else 8.dp),
                color = onSurface,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Left
            )
        }

        // weight(1f) limits this column to the height below the header. Its verticalScroll shares
        // scrollState with the effect above, so that effect moves this column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = viewModel.getTranslation("iab.legal.preamble").ifEmpty {
                    stringResource(R.string.dorrotro_iab_legal_preamble)
                },
                modifier = Modifier
                    .padding(bottom = 16.dp),
                color = onSurface,
                fontSize = 14.sp
            )

            // Purposes 1 to 11 are listed. Purpose 1 gets one illustration key and every other
            // purpose gets two. For example, index 4 reads illustrations.1 and illustrations.2.
            for (purposeLabelIndex in 1..11) {
                val illustrations = if(purposeLabelIndex == 1)
                    listOf(
                        viewModel.getTranslation("iab.purposes.$purposeLabelIndex.illustrations.1")
                    )
                else
                    listOf(
                        viewModel.getTranslation("iab.purposes.$purposeLabelIndex.illustrations.1"),
                        viewModel.getTranslation("iab.purposes.$purposeLabelIndex.illustrations.2"),
                    )
                // The translated title is both the heading and the map key. If two entries
                // translate to the same text, the later one's offset overwrites the earlier one.
                val title = viewModel.getTranslation("iab.purposes.$purposeLabelIndex.name")
                // The subtitle wraps the partner count for this purpose index in spaces and
                // parentheses, for example " (12) ". It is never empty, so it is always shown.
                ThirdPartyDisclosureItem(
                    title = title,
                    description = viewModel.getTranslation("iab.purposes.$purposeLabelIndex.description"),
                    illustrations = illustrations,
                    color = onSurface,
                    viewModel = viewModel,
                    subtitle = " (${viewModel.getPartnerCountForVendorUsingContent(purposeLabelIndex,
                        VendorContentType.LegIntPurposes)}) ",
                    modifier = Modifier.onGloballyPositioned {
                        // This fires after each layout that changes the item's placement, so the
                        // map follows the current layout. The offset includes the item's 24dp top
                        // spacer.
                        viewModel.itemPositionOnColumnForStorage[title] = it.positionInParent().y.toInt()
                    }
                )
            }

            // Special purposes 1 to 3 each get exactly one illustration and no subtitle.
            for (purposeLabelIndex in 1..3) {
                val title = viewModel.getTranslation("iab.specialPurposes.$purposeLabelIndex.name")
                ThirdPartyDisclosureItem(
                    title = title,
                    description = viewModel.getTranslation("iab.specialPurposes.$purposeLabelIndex.description"),
                    illustrations = listOf(
                            viewModel.getTranslation("iab.specialPurposes.$purposeLabelIndex.illustrations.1")
                        ),
                    color = onSurface,
                    viewModel = viewModel,
                    modifier = Modifier.onGloballyPositioned {
                    viewModel.itemPositionOnColumnForStorage[title] = it.positionInParent().y.toInt()
                }
                )
            }

            // Features 1 to 3 have no illustrations, so their items skip the illustrations
            // heading.
            for (purposeLabelIndex in 1..3) {
                val title = viewModel.getTranslation("iab.features.$purposeLabelIndex.name")
                ThirdPartyDisclosureItem(
                    title = title,
                    description = viewModel.getTranslation("iab.features.$purposeLabelIndex.description"),
                    illustrations = listOf(),
                    color = onSurface,
                    viewModel = viewModel,
                    modifier = Modifier.onGloballyPositioned {
                        viewModel.itemPositionOnColumnForStorage[title] = it.positionInParent().y.toInt()
                    }
                )
            }

            // Special features 1 to 2 are rendered the same way as features.
            for (purposeLabelIndex in 1..2) {
                val title = viewModel.getTranslation("iab.specialFeatures.$purposeLabelIndex.name")
                ThirdPartyDisclosureItem(
                    title = title,
                    description = viewModel.getTranslation("iab.specialFeatures.$purposeLabelIndex.description"),
                    illustrations = listOf(),
                    color = onSurface,
                    viewModel = viewModel,
                    modifier = Modifier.onGloballyPositioned {
                        viewModel.itemPositionOnColumnForStorage[title] = it.positionInParent().y.toInt()
                    }
                )
            }

            // Data categories 1 to 11 have no illustrations and no subtitle.
            for (purposeLabelIndex in 1..11) {
                val title = viewModel.getTranslation("iab.dataCategories.$purposeLabelIndex.name")
                ThirdPartyDisclosureItem(
                    title = title,
                    description = viewModel.getTranslation("iab.dataCategories.$purposeLabelIndex.description"),
                    illustrations = listOf(),
                    color = onSurface,
                    viewModel = viewModel,
                    modifier = Modifier.onGloballyPositioned {
                        viewModel.itemPositionOnColumnForStorage[title] = it.positionInParent().y.toInt()
                    }
                )
            }

            // This runs during composition, before this pass's items report positions, so it logs
            // the map as it stood from earlier layouts.
            DorrotroLogger.i(viewModel.itemPositionOnColumnForStorage.toString())
        }
    }
}

/**
 * Stacks a top gap, a bold title, an optional subtitle, a description, and an optional block of
 * illustrations. The caller's modifier applies to the whole stack, so any position it records
 * covers every part of the item.
 */
@Composable
fun ThirdPartyDisclosureItem(
    title: String,
    description: String,
    illustrations: List<String>,
    color: Color,
    viewModel: RootConsentViewModel,
    subtitle: String? = null,
    modifier: Modifier = Modifier
) {

    Column (modifier = modifier) {
        // This gap sits inside the positioned column, so scrolling to a stored offset lands 24dp
        // above the title.
        Spacer(
            modifier = Modifier.height(24.dp)
        )
        Text(
            text = title,
            modifier = Modifier
                .padding(bottom = 8.dp),
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        // A null or empty subtitle is skipped completely, bottom padding included.
        if(!subtitle.isNullOrEmpty()) {
            Text(
                text = subtitle,
                modifier = Modifier
                    .padding(bottom = 8.dp),
                color = color,
                fontSize = 14.sp
            )
        }

        Text(
            text = description,
            modifier = Modifier
                .padding(bottom = 8.dp),
            color = color,
            fontSize = 14.sp
        )

        // The heading depends only on the list size. A list of empty translated strings still
        // shows the heading and empty padded lines.
        if(!illustrations.isEmpty()) {
            Text(
                text = viewModel.getTranslation("iab.terms.illustrations").ifEmpty {
                    stringResource(R.string.dorrotro_iab_terms_illustrations)
                },
                modifier = Modifier
                    .padding(bottom = 8.dp),
                color = color,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            // Each illustration gets its own Text, in list order, with 8dp below it.
            for (illustrationsText in illustrations) {
                Text(
                    text = illustrationsText,
                    modifier = Modifier
                        .padding(bottom = 8.dp),
                    color = color,
                    fontSize = 14.sp
                )
            }
        }
    }
}
