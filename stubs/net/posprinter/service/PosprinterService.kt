// Stand-in for the vendor printer SDK net.posprinter, which no registry serves: the service
// talks to the printer over a Bluetooth SPP (RFCOMM) socket.
package net.posprinter.service

import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import java.io.IOException
import java.util.UUID

import kotlin.concurrent.thread

import net.posprinter.posprinterface.IMyBinder
import net.posprinter.posprinterface.ProcessData
import net.posprinter.posprinterface.UiExecute

class PosprinterService : Service() {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var socket: BluetoothSocket? = null

    private val binder = object : Binder(), IMyBinder {
        override fun connectBtPort(address: String, execute: UiExecute) = runOffMain(execute) {
            val adapter = getSystemService(BluetoothManager::class.java).adapter
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP).apply { connect() }
        }

        override fun writeDataByYouself(execute: UiExecute, data: ProcessData) = runOffMain(execute) {
            val out = (socket ?: throw IOException("no printer connected")).outputStream
            data.processData().forEach { out.write(it) }
            out.flush()
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    // Runs work on its own thread and reports the outcome on the main thread.
    private fun runOffMain(execute: UiExecute, work: () -> Unit) {
        thread {
            val ok = try { work(); true } catch (e: IOException) { false } catch (e: IllegalArgumentException) { false }
            mainHandler.post { if (ok) execute.onsucess() else execute.onfailed() }
        }
    }

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
