/*
 * Sealed states that the dialog moves through; only the connecting and connected states carry a
 * device address.
 */
package com.pelretia.miniposprinter

/**
 * What the printer dialog is doing; PrintStateCollector maps each state to the views.
 */
sealed class PrintState {
    object NotConnected : PrintState()
    data class Connecting(val deviceAddress: String) : PrintState()
    data class Connected(val deviceAddress: String) : PrintState()
    object Failed : PrintState()
    object Printing : PrintState()
    object SearchingBtDevice : PrintState()
    object FinishedPrinting : PrintState()
}

/**
 * Wraps one PrintState, and data-class equality lets equal states compare equal.
 */
data class UiState(val printState: PrintState)
