package com.pelretia.miniposprinter

/** The type of PrinterDialogFragment's bluetoothService field, which stays null. */
class BluetoothLeService
