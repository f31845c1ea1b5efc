/*
 * Creates the dialog, attaches a callback and shows it. The callback turns each connection into a
 * print job: it builds the bytes with the dialog's helpers and sends them in one printText call.
 */
package com.pelretia.miniposprinter

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Example host app: shows the printer dialog and, once a printer is connected, prints a line of
 * text and a QR code on it.
 */
class ExampleHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the theme is in place when views are created.
        setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val dialog = PrinterDialogFragment()
        dialog.setCallback(object : PrinterCallBack {
            override fun connected(address: String) {
                val receipt = mutableListOf(dialog.stringsToBytes("Thank you 谢谢\n")!!)
                receipt.addAll(dialog.printQrCode("https://example.com/r/42"))
                dialog.printText(receipt)
            }
        })
        dialog.show(supportFragmentManager, PrinterDialogFragment.TAG)
    }
}
