package com.dorrotro.mobile_sdk.ui.consent_variant

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Helper composable for when viewModel is null in RootConsentFragment
internal val rootErrorTextLambda: @Composable () -> Unit = {
    Text("Error: ViewModel not ready.")
}

// Shown in place of the consent UI when its view model could not be created.
@Composable
internal fun ErrorContent() {
    rootErrorTextLambda()
}
