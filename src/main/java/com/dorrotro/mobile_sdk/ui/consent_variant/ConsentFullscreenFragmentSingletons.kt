package com.dorrotro.mobile_sdk.ui.consent_variant

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Helper composable for when viewModel is null in ConsentFullscreenFragment
internal val fullscreenErrorTextLambda: @Composable () -> Unit = {
    Text("Error: ViewModel not ready.")
}
