// Stand-in for the vendor printer SDK net.posprinter, which no registry serves.
package net.posprinter.posprinterface

/** Told the outcome of a binder call, on the main thread. */
interface UiExecute {
    fun onsucess()
    fun onfailed()
}
