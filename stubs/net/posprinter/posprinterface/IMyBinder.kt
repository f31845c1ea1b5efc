// Stand-in for the vendor printer SDK net.posprinter, which no registry serves.
package net.posprinter.posprinterface

/** What PosprinterService's binder offers. */
interface IMyBinder {
    fun connectBtPort(address: String, execute: UiExecute)
    fun writeDataByYouself(execute: UiExecute, data: ProcessData)
}
