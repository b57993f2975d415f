package com.dorrotro.mobile_sdk.ui.consent_variant

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.launch

/**
 * A DialogFragment that displays the Dorrotro consent UI within a Bottom Sheet.
 * It hosts the [DorrotroConsentUiContent] Composable.
 * Configuration is passed via Fragment arguments.
 */
internal class ConsentBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var fragmentArgs: ConsentFragmentArgs
    internal lateinit var viewModel: RootConsentViewModel
    internal var behavior: BottomSheetBehavior<FrameLayout>? = null
    
    // Shared with the host activity
    private val consentFlowViewModel: ConsentFlowViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Use the Material BottomSheetDialog style
        val themeid = com.google.android.material.R.style.Theme_Design_Light_BottomSheetDialog
        DorrotroLogger.d("[ConsentBottomSheet] Setting style to Theme_Design_Light_BottomSheetDialog")
        // The style must be set in onCreate, before the dialog is created, for setStyle to take
        // effect.
        setStyle(STYLE_NORMAL, themeid)
        
        // Parse arguments and set up the ViewModel
        fragmentArgs = parseConsentArgs(arguments, null)

        val factory = RootConsentViewModel.provideFactory(
            consentManager = fragmentArgs.consentManager,
            translatedResourceBundle = fragmentArgs.translatedResourceBundle,
            listenerId = fragmentArgs.listenerId,
            consentFlowViewModel = consentFlowViewModel,
            startOnPreferences = fragmentArgs.startOnPreferences
        )
        // The ViewModel is scoped to this fragment, so it survives configuration changes. The
        // factory is only used the first time it is created.
        viewModel = ViewModelProvider(this, factory).get(RootConsentViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // viewModel is already initialized in onCreate
        if (!::viewModel.isInitialized) {
            DorrotroLogger.e("ViewModel not initialized in onCreateView for ConsentBottomSheetFragment")
            // Return an error view to prevent crash
            return ComposeView(requireContext()).apply { setContent(bottomSheetErrorTextLambda) }
        }

        // Set up Compose UI
        return ComposeView(requireContext()).apply {
            setContent {
                Box(
                    modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Use the shared internal Composable with BOTTOM_SHEET mode
                    DorrotroConsentUiContent(
                        viewModel = viewModel,
                        onDismissRequest = {
                            // Request whole flow dismiss from fragment view model
                            consentFlowViewModel.triggerFlowDismiss()
                        },
                        onPrivacyPolicyClick = {
                            val policyUrl = viewModel.configProperties.value?.policyUrl
                            if (!policyUrl.isNullOrEmpty()) {
                                openUrl(policyUrl)
                            } else {
                                DorrotroLogger.w("Attempted to open null or empty policy URL.")
                            }
                        },
                        onAdditionalLinkClick = { url ->
                            if (url.isNotEmpty()) {
                                openUrl(url)
                            } else {
                                DorrotroLogger.w("Attempted to open null or empty additional link URL.")
                            }
                        },
                        onDorrotroClick = {
                            openUrl("https://www.consent-vendor.example")
                        },
                        displayMode = DisplayMode.BOTTOM_SHEET, // Specify Bottom Sheet mode
                        bundle = arguments?.getBundle("custom_colors")
                    )
                }
            }
        }
    }

    // Helper to open URLs
    private fun openUrl(url: String?) {
        if (!url.isNullOrEmpty()) {
            try {
                 // Any exception from parsing or starting the activity, for example when no app
                 // can handle the URL, is logged rather than rethrown. If the fragment is
                 // detached, context is null and nothing is opened.
                 val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                 context?.startActivity(intent)
            } catch (e: Exception) {
                 DorrotroLogger.e("Error opening URL: $url", e)
            }
        } else {
            DorrotroLogger.w("Attempted to open null or empty URL.")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Get variant information for behavior configuration
        val variantId = viewModel.variantId
        val startOnPreferences = viewModel.startOnPreferences

        // Determine if the dialog should be dismissable by touching outside
        // For Variant 3 and 6, prevent dismissal on touch outside
        val shouldCancelOnTouchOutside = variantId != "three" && variantId != "six"
        dialog.setCanceledOnTouchOutside(shouldCancelOnTouchOutside)
        
        // Configure the bottomSheet after it's created
        dialog.setOnShowListener {
            // The sheet container is looked up in the show listener because the Material dialog
            // only provides it once the dialog is shown.
            val bottomSheet = (it as BottomSheetDialog).findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.let { sheet ->
                DorrotroLogger.d("[ConsentBottomSheet] Configuring BottomSheetBehavior")
                
                // Access the BottomSheetBehavior
                BottomSheetBehavior.from(sheet).apply {
                    // Set the behavior to be full height
                    skipCollapsed = true
                    // With skipCollapsed set, the sheet opens fully expanded and a downward drag
                    // goes straight to hidden instead of stopping at a collapsed state.
                    state = BottomSheetBehavior.STATE_EXPANDED
                    isFitToContents = true
                    
                    // For drawer screen, allow user to interact, but for other screens based on variant
                    if (!startOnPreferences) {
                        // For other variants, allow dragging
                        // For variants 3 and 6, prevent dragging/dismissal when on non-preferences screen
                        isDraggable = !(variantId == "three" || variantId == "six")
                        
                        // For Variant 3 and 6, set a non-zero minimum peek height
                        // to prevent the bottom sheet from being dismissed by swiping down
                        if (variantId == "three" || variantId == "six") {
                            // Setting the peek height to the sheet's current height leaves no
                            // lower collapsed position to drag to. If the sheet has not been laid
                            // out yet, the height is 0 and this has no effect.
                            peekHeight = sheet.height
                        }
                    }
                    
                    // Add a callback to prevent dismissal for variants 3 and 6
                    addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                            // The drag is cancelled by snapping back to expanded as soon as it
                            // starts or settles. This runs only for variants three and six when
                            // not starting on preferences.
                            if (newState == BottomSheetBehavior.STATE_DRAGGING || 
                                newState == BottomSheetBehavior.STATE_SETTLING) {
                                
                                // For Variant 3 and 6 on non-preferences screen, force the expanded state
                                if (!startOnPreferences && (variantId == "three" || variantId == "six")) {
                                    // Override the dragging behavior to stay expanded
                                    this@apply.state = BottomSheetBehavior.STATE_EXPANDED
                                }
                            }
                            
                            // If the sheet tries to hide and we should prevent dismissal, force it back to expanded
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                // Variants "three" and "six" are never dismissed by a swipe to
                                // hidden; any other variant id, including an unexpected one, falls
                                // to the else branch and is dismissed.
                                val shouldPreventDismissal = (variantId == "three" || variantId == "six")
                                
                                if (shouldPreventDismissal) {
                                    DorrotroLogger.d("[ConsentBottomSheet] Preventing dismissal for variant: $variantId")
                                    this@apply.state = BottomSheetBehavior.STATE_EXPANDED
                                    
                                    // Outside the preferences screen the dialog is dismissed anyway
                                    if (!startOnPreferences) {
                                        // After the sheet is forced back to expanded, the dialog
                                        // is still dismissed when not starting on preferences, so
                                        // for these variants a hide only keeps the sheet open on
                                        // the preferences start screen.
                                        dismiss()
                                    }
                                } else {
                                    // For other variants, proceed with dismissal and update consent based on variant
                                    DorrotroLogger.d("[ConsentBottomSheet] Processing dismissal for variant: $variantId, startScreen: $startOnPreferences")
                                    
                                    // Only update consent if we're not on the drawer screen
                                    if (!startOnPreferences) {
                                        // Swiping the sheet away records a choice: "two" rejects
                                        // all, and every other variant reaches accept all. Adding
                                        // a variant here changes what a swipe-away records for it.
                                        when (variantId) {
                                            "two" -> {
                                                // Variant 2: Reject all
                                                DorrotroLogger.d("[ConsentBottomSheet] Variant 2: Triggering reject all on dismiss")
                                                viewModel.rejectAll()
                                            }
                                            else -> {
                                                // Other variants: Accept all
                                                DorrotroLogger.d("[ConsentBottomSheet] Variant $variantId: Triggering accept all on dismiss")
                                                viewModel.acceptAll()
                                            }
                                        }
                                        // Save the consent state
                                        viewModel.saveConsent()
                                    } else {
                                        DorrotroLogger.d("[ConsentBottomSheet] DrawerScreen dismiss - not modifying consent")
                                    }
                                    
                                    dismiss()
                                }
                            }
                        }
                        
                        override fun onSlide(bottomSheet: View, slideOffset: Float) {
                            // No need to take action during slide
                        }
                    })
                    
                    // Keep a reference for state saving and screen changes
                    this@ConsentBottomSheetFragment.behavior = this
                }
                
                // Set background to transparent for all variants
                try {
                    sheet.setBackgroundResource(android.R.color.transparent)
                    
                    // Let the sheet wrap its content height
                    val params = sheet.layoutParams
                    // WRAP_CONTENT together with isFitToContents sizes the sheet to the Compose
                    // content rather than to the full screen.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    sheet.layoutParams = params
                    
                } catch (e: Exception) {
                    DorrotroLogger.e("[ConsentBottomSheet] Error configuring bottom sheet", e)
                }
                
                // Collect the currentScreen from the ViewModel to handle screen changes
                viewLifecycleOwner.lifecycleScope.launch {
                    // The collection pauses below STARTED and resumes on restart. Each screen
                    // change re-expands the sheet, because new content can have a different
                    // height.
                    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        viewModel.currentScreen.collect { screen ->
                            if (isAdded && !isRemoving) {
                                behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                            }
                        }
                    }
                }
            } ?: run {
                DorrotroLogger.w("[ConsentBottomSheet] Could not find design_bottom_sheet.")
            }
        }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        behavior?.let {
            // The sheet state is saved under this key; onViewStateRestored reads it back and falls
            // back to expanded when it is absent.
            outState.putInt("bottom_sheet_state", it.state)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            val state = it.getInt("bottom_sheet_state", BottomSheetBehavior.STATE_EXPANDED)
            // This only takes effect when behavior is already set. After recreation it stays null
            // until the show listener runs again, so the restored state can be lost.
            behavior?.state = state
        }
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        DorrotroLogger.d("[ConsentBottomSheet] onViewCreated, setting up observers")
        

        
        // Add observer for dismiss dialog event
        viewLifecycleOwner.lifecycleScope.launch {
            consentFlowViewModel.dismissDialogEvent.collect {
                 DorrotroLogger.d("[ConsentBottomSheet] received dismissDialogEvent")
                 // dismissAllowingStateLoss is used because these events can arrive after the
                 // state has been saved, where a plain dismiss would throw.
                 dismissAllowingStateLoss()
            }
        }
        // Add observer for dismiss dialog event when triggered for INITIAL, CATEGORIES or ALL
        viewLifecycleOwner.lifecycleScope.launch {
            consentFlowViewModel.dismissSpecificDialogEvent.collect {
                    // Only these dialog types close this sheet; events for other dialog types are
                    // ignored here.
                    if (it == ConsentFlowViewModel.DialogType.INITIAL ||
                        it == ConsentFlowViewModel.DialogType.CATEGORIES ||
                        it == ConsentFlowViewModel.DialogType.ALL) {
                         DorrotroLogger.d("[ConsentBottomSheet] received dismissSpecificDialogEvent for $it")
                         dismissAllowingStateLoss()
                    }
            }
        }

        // Add observer for the whole flow dismiss event
        viewLifecycleOwner.lifecycleScope.launch {
            consentFlowViewModel.dismissWholeFlowEvent.collect { 
                dismissAllowingStateLoss()
            }
        } 
    }

    companion object {
        fun newInstance(args: Bundle): ConsentBottomSheetFragment {
            val fragment = ConsentBottomSheetFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
