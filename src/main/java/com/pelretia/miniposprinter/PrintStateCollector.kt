/*
 * Renders each UiState emitted by the view model onto the PrinterDialogFragment's views by
 * switching on its printState, setting the status text and showing or hiding the progress bar and
 * device list. Any printState outside the six named cases, such as PrintState.FinishedPrinting,
 * shows the finished message and closes the dialog. Collection happens under the fragment's view
 * lifecycle, so binding is present while emit runs.
 */
package com.pelretia.miniposprinter

import android.view.View

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PrintStateCollector(private val fragment: PrinterDialogFragment) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        when (value.printState) {
            is PrintState.NotConnected -> {
                fragment.binding.status.text = fragment.getString(R.string.choose_printer)
            }
            is PrintState.Connecting -> {
                // Connecting leaves the device list as it was; only Connected or the finished
                // branch hide or remove it.
                fragment.binding.progress.visibility =  View.VISIBLE
                fragment.binding.status.text = fragment.getString(R.string.connecting_to_printer)
            }
            is PrintState.Connected -> {
                fragment.binding.list.visibility = View.GONE
                fragment.binding.progress.visibility =  View.GONE
                fragment.binding.status.text = fragment.getString(R.string.connected)
            }
            is PrintState.Failed -> {
                fragment.binding.progress.visibility = View.GONE
                fragment.binding.status.text = fragment.getString(R.string.failed_connection)
            }
            is PrintState.Printing -> {
                fragment.binding.status.text = fragment.getString(R.string.printing)
            }
            is PrintState.SearchingBtDevice ->{
                fragment.binding.list.visibility = View.VISIBLE
                fragment.binding.status.text = fragment.getString(R.string.choose_printer)
            }
            else -> {
                fragment.binding.status.text = fragment.getString(R.string.finished_printing)
                // Suspends this collector, so later states wait three seconds; if the view
                // lifecycle drops below STARTED meanwhile, the coroutine is cancelled and dismiss
                // is not reached.
                delay(3000L)
                fragment.dismiss()
            }
        }

    }

}
