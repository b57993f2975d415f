/*
 * Shows the consent UI as a full-screen Compose view inside a fragment. onCreate unpacks the
 * arguments bundle into a ConsentManager, a TranslatedResourceBundle, a listener id and a start
 * flag. It hands them, with the activity-scoped ConsentFlowViewModel, to a factory that builds the
 * fragment-scoped RootConsentViewModel. onCreateView renders DorrotroConsentUiContent, sends
 * dismiss requests to the shared view model and opens links with an external VIEW intent.
 * onViewCreated collects the shared view model's dismissal events and pops the back stack entry
 * named by this fragment's tag, so arguments must be set through newInstance before the fragment
 * is added.
 */
package com.dorrotro.mobile_sdk.ui.consent_variant

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.TranslatedResourceBundle
import com.dorrotro.mobile_sdk.ui.ConsentFlowViewModel
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.launch

/**
 * A [Fragment] that displays the Dorrotro consent UI in fullscreen.
 * This Fragment is designed to be instantiated with arguments bundled via [newInstance].
 */
class ConsentFullscreenFragment : Fragment() {

    // ViewModel for consent-related logic
    private lateinit var viewModel: RootConsentViewModel
    /**
     * Scoped to the host activity, so it outlives this fragment. The same instance goes into the
     * factory and supplies the dismissal events collected in onViewCreated.
     */
    private val consentFlowViewModel: ConsentFlowViewModel by activityViewModels()

    /** The ConsentManager instance passed via arguments. */
    private lateinit var consentManager: ConsentManager

    /** The TranslatedResourceBundle instance passed via arguments. */
    private lateinit var translatedResourceBundle: TranslatedResourceBundle

    /** The listener ID passed via arguments, or null. */
    private var listenerId: String? = null

    /**
     * Read from ARG_START_ON_PREFERENCES, defaulting to false when the key is absent, and passed
     * on to the view model factory.
     */
    private var startOnPreferences: Boolean = false

    /**
     * Keys that callers use to fill the Bundle given to newInstance; readArguments reads the same
     * keys back.
     */
    companion object {
        const val ARG_CONSENT_MANAGER = "consent_manager"
        const val ARG_TRANSLATED_BUNDLE = "translated_bundle"
        const val ARG_LISTENER_ID = "listener_id"
        const val ARG_START_ON_PREFERENCES = "start_on_preferences"

        /**
         * Creates a new instance of [ConsentFullscreenFragment] with the given arguments.
         */
        fun newInstance(args: Bundle): ConsentFullscreenFragment {
            // Arguments are saved with the fragment's state, so they are still present when the
            // fragment manager re-creates the fragment.
            val fragment = ConsentFullscreenFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * readArguments must run before the factory is built, because the factory reads lateinit
     * fields that would throw if still unassigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read arguments from the Bundle
        readArguments()

        // Initialize the ViewModel
        val factory = RootConsentViewModel.provideFactory(
            consentManager,
            translatedResourceBundle,
            listenerId,
            consentFlowViewModel,
            startOnPreferences
        )
        // Scoped to this fragment, so after a configuration change the existing view model is
        // returned and the factory is not used again.
        viewModel = ViewModelProvider(this, factory).get(RootConsentViewModel::class.java)
    }

    private fun readArguments() {
        // With no arguments at all, the exception propagates out of onCreate.
        val argumentsBundle = arguments ?: throw IllegalArgumentException(
            "ConsentFullscreenFragment requires arguments."
        )

        // On API 33 and later the typed getParcelable overload is used; older versions fall back
        // to the untyped call.
        var consentManagerLocal: ConsentManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            argumentsBundle.getParcelable(ARG_CONSENT_MANAGER, ConsentManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            argumentsBundle.getParcelable(ARG_CONSENT_MANAGER)
        }

        // The manager is required, unlike the translated bundle, which has a fallback below.
        consentManager = consentManagerLocal ?: throw IllegalArgumentException(
            "ConsentManager argument missing"
        )

        val translatedBundle: TranslatedResourceBundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            argumentsBundle.getParcelable(
                ARG_TRANSLATED_BUNDLE,
                TranslatedResourceBundle::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            argumentsBundle.getParcelable(ARG_TRANSLATED_BUNDLE)
        }

        // When no bundle was passed, one is built from null and the manager's languageCode.
        translatedResourceBundle = translatedBundle
            ?: TranslatedResourceBundle.getInstanceSync(null, consentManager.languageCode)

        // Stays null when the key is absent.
        listenerId = argumentsBundle.getString(ARG_LISTENER_ID)
        startOnPreferences = argumentsBundle.getBoolean(ARG_START_ON_PREFERENCES, false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Guards the case where onCreate failed before assigning the view model; an empty
        // error text is returned so the host still gets a view instead of a crash.
        if (!::viewModel.isInitialized) {
            DorrotroLogger.e("ViewModel not initialized in onCreateView for ConsentFullscreenFragment")
            val errorView =
                ComposeView(requireContext())
            errorView.setContent(fullscreenErrorTextLambda)
            return errorView
        }

        return ComposeView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // The composition is disposed when the fragment's view lifecycle is destroyed, not
            // when the fragment itself is, so each new view gets a fresh composition.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

            setContent {
                // Fills the whole view and pads by the status bar inset so content starts below
                // it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.statusBars),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The trailing positional argument is the "custom_colors" bundle, or null when
                    // the key or the arguments are missing. Dismissal is passed to the shared view
                    // model instead of popping this fragment here.
                    DorrotroConsentUiContent(
                        viewModel = viewModel,
                        onDismissRequest = {
                            consentFlowViewModel.triggerFlowDismiss()
                        },
                        onPrivacyPolicyClick = {
                            val policyUrl = viewModel.configProperties.value?.policyUrl
                            if (!policyUrl.isNullOrEmpty()) {
                                // policyUrl is read at click time. If configProperties has no
                                // value yet, or the URL is null or empty, only a warning is
                                // logged.
                                openUrl(policyUrl)
                            } else {
                                DorrotroLogger.w("Attempted to open null or empty policy URL.")
                            }
                        },
                        onAdditionalLinkClick = { url ->
                            if (url.isNotEmpty()) {
                                // An empty link is logged and not opened.
                                openUrl(url)
                            } else {
                                DorrotroLogger.w("Attempted to open null or empty additional link URL.")
                            }
                        },
                        onDorrotroClick = {
                            openUrl("https://www.dorrotro.com")
                        },
                        displayMode = DisplayMode.FRAGMENT,
                        arguments?.getBundle("custom_colors")
                    )
                }
            }
        }
    }

    /**
     * Repeats the null-or-empty check for callers with a nullable URL. Any exception from parsing
     * or from startActivity, such as no app handling the URL, is logged instead of thrown. When
     * the fragment has no context, the call does nothing.
     */
    private fun openUrl(url: String?) {
        if (!url.isNullOrEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context?.startActivity(intent)
            } catch (e: Exception) {
                DorrotroLogger.e("Error opening URL: $url", e)
            }
        } else {
            DorrotroLogger.w("Attempted to open null or empty URL.")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collecting in the view lifecycle scope stops when the view is destroyed, so no pop is
        // attempted without a view. Each collect suspends its own coroutine, so the two collectors
        // need separate launches.
        viewLifecycleOwner.lifecycleScope.launch {
            consentFlowViewModel.dismissWholeFlowEvent.collect {
                // Removal goes through the parent manager because that is the manager that added
                // this fragment, under a back stack entry named by its tag. Popping that entry
                // also brings back the fragments it replaced.
                val fragmentManager = parentFragmentManager
                // popBackStack is asynchronous; the removal takes effect when the manager executes
                // pending transactions.
                fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Any other dialog type leaves this fragment in place.
            consentFlowViewModel.dismissSpecificDialogEvent.collect { dialogType ->
                // Remove this fragment when the INITIAL, CATEGORIES or ALL dialog is dismissed.
                if (dialogType == ConsentFlowViewModel.DialogType.INITIAL ||
                    dialogType == ConsentFlowViewModel.DialogType.CATEGORIES ||
                    dialogType == ConsentFlowViewModel.DialogType.ALL
                ) {
                    DorrotroLogger.d("ConsentFullscreenFragment received dismissSpecificDialogEvent for $dialogType")
                    val fragmentManager = parentFragmentManager
                    // This is the same inclusive pop as in the whole-flow case. If tag is null,
                    // only the top back stack entry is popped.
                    fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
        }
    }
}
