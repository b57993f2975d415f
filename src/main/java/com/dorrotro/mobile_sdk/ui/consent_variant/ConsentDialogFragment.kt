/*
 * Shows the consent UI as a Compose-backed dialog. onCreate reads the argument Bundle into fields
 * and then builds a fragment-scoped RootConsentViewModel from them, handing it the activity-scoped
 * ConsentFlowViewModel. onCreateView renders DorrotroConsentUiContent in DIALOG mode and sends
 * link clicks to openUrl and dismiss requests to the flow view model. onViewCreated collects three
 * flow events that close the dialog, and onStart sizes and dims the window. The fragment must be
 * built through newInstance with a Bundle, since reading arguments throws otherwise.
 */
package com.dorrotro.mobile_sdk.ui.consent_variant

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorrotro.mobile_sdk.TranslatedResourceBundle
import com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.launch

class ConsentDialogFragment : DialogFragment() {

    /**
     * Set only in onCreate, so onCreateView checks isInitialized before touching it.
     */
    private lateinit var viewModel: RootConsentViewModel
    /**
     * Scoped to the host activity, so every fragment of that activity gets the same instance, and
     * its events are what close this dialog.
     */
    private val consentFlowViewModel: ConsentFlowViewModel by activityViewModels()

    private lateinit var consentManager: com.dorrotro.mobile_sdk.ConsentManager
    /**
     * The three fields below, together with consentManager, are filled by readArguments and then
     * passed once into the view model factory.
     */
    private var listenerId: String? = null
    private var startOnPreferences: Boolean = false
    private lateinit var translatedResourceBundle: TranslatedResourceBundle

    override fun onCreate(savedInstanceState: Bundle?) {
        // readArguments must run before the ViewModelProvider call, because the factory arguments
        // read lateinit fields that would otherwise throw UninitializedPropertyAccessException;
        // the factory is only used when no RootConsentViewModel already exists for this fragment.
        super.onCreate(savedInstanceState)
        
        // Parse and store all arguments as instance properties
        readArguments()
        
        // Initialize ViewModel using ViewModelProvider with the factory pattern
        viewModel = androidx.lifecycle.ViewModelProvider(
            this,
            RootConsentViewModel.provideFactory(
                consentManager = consentManager,
                translatedResourceBundle = translatedResourceBundle,
                listenerId = listenerId,
                consentFlowViewModel = consentFlowViewModel,
                startOnPreferences = startOnPreferences
            )
        )[RootConsentViewModel::class.java]
    }
    
    /**
     * Helper function to parse all arguments and store them as instance properties
     */
    private fun readArguments() {
        // consentManager is read first because the translated bundle fallback below needs its
        // languageCode; a null from either API branch for the manager throws.
        val args = arguments ?: throw IllegalArgumentException("RootConsentFragment requires arguments.")
        
        // ConsentManager is required
        consentManager = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the typed getParcelable overload is used, and older levels use
            // the untyped one; both yield null when the key is absent.
            @Suppress("DEPRECATION")
            args.getParcelable(ARG_CONSENT_MANAGER, com.dorrotro.mobile_sdk.ConsentManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable(ARG_CONSENT_MANAGER)
        } ?: throw IllegalArgumentException("ConsentManager argument missing")
        
        // TranslatedResourceBundle is optional but preferred
        translatedResourceBundle = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // A null here, from either branch, falls through to building a bundle synchronously
            // with getInstanceSync(null, consentManager.languageCode).
            @Suppress("DEPRECATION")
            args.getParcelable(ARG_TRANSLATED_BUNDLE, TranslatedResourceBundle::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable(ARG_TRANSLATED_BUNDLE)
        } ?: TranslatedResourceBundle.getInstanceSync(null, consentManager.languageCode)
        
        // StartOnPreferences is optional and defaults to false
        startOnPreferences = args.getBoolean(ARG_START_ON_PREFERENCES, false)
        
        // ListenerId is optional (nullable)
        listenerId = args.getString(ARG_LISTENER_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Renders ErrorContent instead of crashing on the lateinit access if onCreate did not set
        // the view model.
        if (!this::viewModel.isInitialized) {
            DorrotroLogger.e("ViewModel not initialized in onCreateView for ConsentDialogFragment")
            return ComposeView(requireContext()).apply {
                setContent { ErrorContent() }
            }
        }
        return androidx.compose.ui.platform.ComposeView(requireContext()).apply {

            // Keeps the composition alive until the fragment's view lifecycle is destroyed,
            // instead of disposing it when the view is detached from the window.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            setContent {
                // A dismiss request does not close the dialog directly: it calls
                // triggerFlowDismiss, and the dialog closes only when one of the events collected
                // in onViewCreated arrives.
                DorrotroConsentUiContent(
                    viewModel = viewModel,
                    onDismissRequest = {
                        DorrotroLogger.d("Dialog dismiss requested")
                        consentFlowViewModel.triggerFlowDismiss()
                    },
                    onPrivacyPolicyClick = {
                        // Get the policy URL from configProperties
                        val configProps = viewModel.configProperties.value
                        var policyUrl = configProps?.policyUrl
                        
                        // Fall back to direct config access if the policy URL is null or empty
                        if (policyUrl.isNullOrEmpty()) {
                            // The policy URL comes from configProperties first; if that is null,
                            // for example before config loads, storagePolicyHref is tried, and any
                            // exception leaves policyUrl unchanged so nothing is opened.
                            try {
                                policyUrl = viewModel.consentManager.safeConfig.storagePolicyHref
                                DorrotroLogger.d("Privacy button - fallback to direct config access, policyUrl: $policyUrl")
                            } catch (e: Exception) {
                                DorrotroLogger.w("Privacy button - fallback config access failed: ${e.message}")
                            }
                        }
                        
                        DorrotroLogger.d("Privacy button clicked - configProps: $configProps, final policyUrl: $policyUrl")
                        DorrotroLogger.d("ConsentManager state: ${viewModel.consentManager.managerState.value}")
                        if (!policyUrl.isNullOrEmpty()) {
                            // policyUrl is a local var, so the isNullOrEmpty check smart-casts it
                            // to a non-null String here.
                            openUrl(policyUrl)
                        } else {
                            DorrotroLogger.w("Attempted to open null or empty policy URL. Config available: ${configProps != null}")
                        }
                    },
                    onAdditionalLinkClick = { url ->
                        if (url.isNotEmpty()) {
                            // Empty link URLs are only logged; openUrl repeats its own null and
                            // empty check.
                            openUrl(url)
                        } else {
                            DorrotroLogger.w("Attempted to open null or empty additional link URL.")
                        }
                    },
                    onDorrotroClick = {
                        openUrl("https://www.dorrotro.com")
                    },
                    displayMode = com.dorrotro.mobile_sdk.ui.DisplayMode.DIALOG,
                    bundle = arguments?.getBundle("custom_colors")
                )
            }
        }
    }

    /**
     * Fires an ACTION_VIEW intent for the parsed Uri. A null context, when the fragment is
     * detached, makes the call a no-op, and exceptions such as no activity handling the intent are
     * logged instead of thrown.
     */
    private fun openUrl(url: String?) {
        if (!url.isNullOrEmpty()) {
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context?.startActivity(browserIntent)
            } catch (e: Exception) {
                DorrotroLogger.e("Error opening URL: $url", e)
            }
        } else {
            DorrotroLogger.w("Attempted to open null or empty URL.")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // A transparent window background means only what the Compose content draws is visible,
        // not the dialog's default window background.
        dialog?.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(androidx.compose.ui.graphics.Color.Transparent.toArgb()));
        
        // All three collectors run in the fragment's lifecycleScope and are cancelled when the
        // fragment is destroyed; dismissAllowingStateLoss lets a dismissal go through even after
        // instance state has been saved.
        lifecycleScope.launch {
            consentFlowViewModel.dismissDialogEvent.collect {
                DorrotroLogger.d("ConsentDialogFragment received dismissDialogEvent")
                dismissAllowingStateLoss()
            }
        }
        
        lifecycleScope.launch {
            consentFlowViewModel.dismissWholeFlowEvent.collect {
                dismissAllowingStateLoss()
            }
        }
        
        // Listen for specific dialog dismissal events
        lifecycleScope.launch {
            // Only INITIAL, CATEGORIES and ALL close this dialog, and other dialog types are
            // ignored, so their dialogs can be closed without closing this one.
            consentFlowViewModel.dismissSpecificDialogEvent.collect { dialogType ->
                // If we receive an event to dismiss this dialog type (or ALL), dismiss this dialog
                if (dialogType == com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel.DialogType.INITIAL ||
                    dialogType == com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel.DialogType.CATEGORIES ||
                    dialogType == com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel.DialogType.ALL) {

                    DorrotroLogger.d("ConsentDialogFragment received dismissSpecificDialogEvent for $dialogType")
                    dismissAllowingStateLoss()

                }
            }
        }

    }

    override fun onStart() {
        // Runs in onStart, when the dialog window exists, so the full-width, wrap-height layout
        // and dimming apply to the window that is shown.
        super.onStart()
        // Set dialog dimensions: full width, wrap content height
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Enable background dimming
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // dimAmount ranges from 0 for no dimming to 1 for fully black, and takes effect only
        // because FLAG_DIM_BEHIND is added just above.
        dialog?.window?.attributes?.dimAmount = 0.6f
    }

    companion object {
        /**
         * Keys that readArguments reads; the custom colors Bundle is read under its own literal
         * key in onCreateView.
         */
        const val ARG_CONSENT_MANAGER = "consent_manager"
        const val ARG_TRANSLATED_BUNDLE = "translated_bundle"
        const val ARG_LISTENER_ID = "listener_id"
        const val ARG_START_ON_PREFERENCES = "start_on_preferences"
        
        /**
         * Creates a new instance of ConsentDialogFragment with the provided Bundle.
         */
        fun newInstance(args: Bundle): ConsentDialogFragment {
            // The Bundle is stored as given, so the caller must at least put a ConsentManager
            // under ARG_CONSENT_MANAGER, or onCreate throws.
            return ConsentDialogFragment().apply {
                arguments = args
            }
        }
    }
}
