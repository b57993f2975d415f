package com.dorrotro.mobile_sdk.ui.common

/**
 * A simple listener for clicks on the data privacy link.
 */
fun interface OnDataPrivacyByDorrotroClickListener {
    /**
     * Called when the data privacy link is clicked.
     */
    fun onClick()

    companion object {
        /**
         * Provides a default implementation that opens the vendor's website.
         */
        fun defaultImpl(context: android.content.Context): OnDataPrivacyByDorrotroClickListener {
            return OnDataPrivacyByDorrotroClickListener {
                // If no app can handle the view intent, startActivity throws; the catch keeps a
                // tap on the link from crashing the host app, and nothing opens.
                try {
                    val intent = android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse("https://www.consent-vendor.example")
                    )
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Ignored silent fail for default implementation
                }
            }
        }
    }
}
