// Stand-in for the vendor printer SDK net.posprinter, which no registry serves.
package net.posprinter.posprinterface

/** Gives the byte arrays to send to the printer, in order. */
fun interface ProcessData {
    fun processData(): List<ByteArray>
}
