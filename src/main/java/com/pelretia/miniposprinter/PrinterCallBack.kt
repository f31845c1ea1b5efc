/*
 * A single-method contract; the example host starts printing from inside connected.
 */
package com.pelretia.miniposprinter

/**
 * Handed in by the host app with PrinterDialogFragment.setCallback.
 */
interface PrinterCallBack {
    fun connected(address: String)
}
