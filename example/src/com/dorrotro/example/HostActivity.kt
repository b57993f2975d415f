/*
 * Hosts the consent SDK in a FragmentActivity. onCreate builds a ConsentManager with fixed demo
 * customer, config, domain and user data, and with a Google Consent Mode callback that prints each
 * consent map it gets. It then starts a coroutine that waits on the manager's state flow for a
 * ready or error state. After that it opens ConsentDialog as a dialog, bottom sheet or fragment,
 * or opens StoragePreferenceDialog, chosen by the "mode" intent extra. The listeners only print
 * what they hear. onDestroy closes the manager that onCreate built.
 */
package com.dorrotro.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.GoogleConsentModeCallback
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.consent_categories.StoragePreferenceDialog
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A host app's activity that embeds the SDK: it builds a ConsentManager for its customer and
 * config, waits until the manager has settled and shows the consent UI in the display mode it was
 * started with ("dialog", "bottom-sheet", "fragment", or "categories" for the storage preferences).
 * Its result listener and Google Consent Mode callback print what they receive.
 */
class HostActivity : FragmentActivity() {
    /**
     * Set in onCreate and read by the example run after setup, so it must not be read before the
     * activity is created.
     */
    lateinit var consentManager: ConsentManager

    private fun event(text: String) {
        println("  host heard: $text")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consentManager = ConsentManager.Builder()
            .with(this)
            .customerId("demo-customer")
            .configId("demo-config")
            .consentingDomain("demo-radio.example")
            .extUsrData("listener-1")
            .autoShowDialog(false)
            .googleConsentModeCallback(object : GoogleConsentModeCallback {
                override fun onGoogleConsentUpdate(consentMap: Map<String, String>) = event("Google Consent Mode $consentMap")
            })
            .build()
        val listener = object : ConsentDialog.OnConsentResultListener {
            override fun onAccept(consentedTo: List<Category>) = event("onAccept ${consentedTo.map { it.key }}")
            override fun onDeny() = event("onDeny")
        }
        // lifecycleScope cancels the coroutine when the activity is destroyed, so a wait that is
        // still pending never shows UI on a dead activity.
        lifecycleScope.launch {
            // Suspends until the first ready or error state; the UI is opened in both cases.
            consentManager.managerState.first { it.isReady() || it.isError() }
            // A missing extra means "dialog"; an unknown mode throws inside the coroutine, after
            // the wait.
            when (val mode = intent.getStringExtra("mode") ?: "dialog") {
                "dialog" -> ConsentDialog.Builder(this@HostActivity, consentManager).setOnConsentResultListener(listener).showAsDialog(supportFragmentManager)
                "bottom-sheet" -> ConsentDialog.Builder(this@HostActivity, consentManager).setOnConsentResultListener(listener).showAsBottomSheet(supportFragmentManager)
                "fragment" -> ConsentDialog.Builder(this@HostActivity, consentManager).setOnConsentResultListener(listener).showAsFragment(supportFragmentManager)
                "categories" -> StoragePreferenceDialog.Builder(this@HostActivity, consentManager)
                    .setOnConsentStoredListener(object : ConsentManager.OnConsentStoredListener() {
                        override fun onSuccess(categories: Set<Category>) = event("onSuccess ${categories.map { it.key }}")
                        override fun onFailure(throwable: Throwable) = event("onFailure $throwable")
                    })
                    .showAsDialog(supportFragmentManager)
                else -> throw IllegalArgumentException("Unknown display mode: $mode")
            }
        }
    }

    override fun onDestroy() {
        // The manager is closed before super.onDestroy.
        consentManager.close()
        super.onDestroy()
    }
}
