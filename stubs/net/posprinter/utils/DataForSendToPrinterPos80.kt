// Stand-in for the vendor printer SDK net.posprinter, which no registry serves: ESC/POS commands.
package net.posprinter.utils

object DataForSendToPrinterPos80 {
    fun initializePrinter() = byteArrayOf(0x1B, 0x40)

    fun printAndFeedLine() = byteArrayOf(0x0A)

    fun selectAlignment(n: Int) = byteArrayOf(0x1B, 0x61, n.toByte())

    fun SetsTheSizeOfTheQRCodeSymbolModule(n: Int) = qrCode(0x43, n.toByte())

    fun SetsTheErrorCorrectionLevelForQRCodeSymbol(n: Int) = qrCode(0x45, n.toByte())

    fun StoresSymbolDataInTheQRCodeSymbolStorageArea(data: String) = qrCode(0x50, 0x30, *data.toByteArray())

    fun PrintsTheQRCodeSymbolDataInTheSymbolStorageArea() = qrCode(0x51, 0x30)

    // GS ( k pL pH cn=49 fn parameters, where pL + 256 * pH counts cn, fn and the parameters.
    private fun qrCode(vararg fnAndParameters: Byte): ByteArray {
        val count = fnAndParameters.size + 1
        return byteArrayOf(0x1D, 0x28, 0x6B, count.toByte(), (count shr 8).toByte(), 0x31) + fnAndParameters
    }
}
