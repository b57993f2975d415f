package com.dorrotro.mobile_sdk.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * A ViewModel to coordinate actions between different dialogs in the consent flow,
 * particularly for one-shot events like dismissing a dialog or navigating.
 */
class ConsentFlowViewModel : ViewModel() {

    /**
     * With no replay, only collectors active at emission receive the event, and the one-slot
     * buffer lets tryEmit succeed without suspending.
     */
    private val _dismissDialogEvent = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val dismissDialogEvent: SharedFlow<Unit> = _dismissDialogEvent.asSharedFlow()

    private val _navigateToCategoriesEvent = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val navigateToCategoriesEvent: SharedFlow<Unit> = _navigateToCategoriesEvent.asSharedFlow()

    private val _dismissWholeFlowEvent = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val dismissWholeFlowEvent: SharedFlow<Unit> = _dismissWholeFlowEvent.asSharedFlow()

    // Specific events to dismiss only one dialog type
    enum class DialogType {
        // ALL is one of the values carried by the specific-dismiss event, and is separate from the
        // whole-flow event.
        INITIAL, CATEGORIES, ALL
    }
    private val _dismissSpecificDialogEvent = MutableSharedFlow<DialogType>(replay = 0, extraBufferCapacity = 1)
    val dismissSpecificDialogEvent: SharedFlow<DialogType> = _dismissSpecificDialogEvent.asSharedFlow()


    /**
     * Call this to signal that the entire consent flow should be dismissed.
     */
    fun triggerFlowDismiss() {
        viewModelScope.launch {
            // tryEmit returns false and drops the event if the single buffer slot is still held by
            // a slow collector.
            _dismissWholeFlowEvent.tryEmit(Unit)
        }
    }

}
