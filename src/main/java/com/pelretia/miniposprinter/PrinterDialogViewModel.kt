/*
 * One MutableStateFlow starts at NotConnected, and updateState replaces its value. Only the
 * read-only view of the flow is exposed.
 */
package com.pelretia.miniposprinter

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the dialog's state; the fragment collects uiState while its view is started.
 */
class PrinterDialogViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(UiState(PrintState.NotConnected))
    val uiState: StateFlow<UiState> = _uiState

    fun updateState(printState: PrintState) {
        // StateFlow drops a value equal to the current one, so repeating a state emits nothing.
        _uiState.value = UiState(printState)
    }
}
