/*
 * Drives PrinterDialogFragment through ExampleHostActivity under Robolectric and plays the
 * system's part. Each test answers permission requests, activity results and scan callbacks and
 * idles the main looper. The assertions read the dialog's status and views, the shadow scanner's
 * callbacks and the bytes written to the printer socket. open must run first, because the other
 * helpers read the activity and fragment it builds.
 */
package com.pelretia.miniposprinter

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Binder
import android.os.Build
import android.os.Looper
import android.view.View

import java.time.Duration
import java.util.UUID

import net.posprinter.posprinterface.IMyBinder
import net.posprinter.posprinterface.UiExecute
import net.posprinter.service.PosprinterService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PrinterDialogFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
    /**
     * A getter, so each use calls createRfcommSocketToServiceRecord again, with the same UUID the
     * service connects with.
     */
    private val printerSocket get() = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    private lateinit var host: ActivityController<ExampleHostActivity>
    private lateinit var activity: ExampleHostActivity
    /**
     * Gives null once the dialog has left the fragment manager, which is how the tests check that
     * it closed.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentByTag(PrinterDialogFragment.TAG) as PrinterDialogFragment?
    private val status get() = fragment!!.binding.status.text.toString()
    /**
     * JUnit makes a new instance for each test, so this count starts at zero every time.
     */
    private var connectAttempts = 0

    // What Android does for the host app: the bound service's binder reaches the fragment, here
    // counting the connection attempts.
    @Before
    fun registerService() {
        // setupService creates the service and runs its onCreate; onBind(null) then yields the
        // binder without any Intent.
        val service = Robolectric.setupService(PosprinterService::class.java).onBind(null) as IMyBinder
        // Any bindService for this component receives the binder below instead of the service's
        // own.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PosprinterService::class.java),
            object : Binder(), IMyBinder by service {
                // Only this call is intercepted; the by clause forwards writeDataByYouself to the
                // real binder unchanged.
                override fun connectBtPort(address: String, execute: UiExecute) {
                    connectAttempts++
                    service.connectBtPort(address, execute)
                }
            }
        )
    }

    /**
     * Permissions and the adapter state are set before the activity exists, so the fragment's
     * first checks see them. setup brings the activity to resumed, and idle then runs posted work
     * such as showing the dialog.
     */
    private fun open(vararg granted: String, bluetoothOn: Boolean = true) {
        shadowOf(app).grantPermissions(*granted)
        shadowOf(adapter).setEnabled(bluetoothOn)
        host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
        activity = host.get()
        idle()
    }

    /**
     * Runs only the tasks due now; delayed ones, such as the scan timeout and the closing delay,
     * need idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Waits for the service's own thread, running what it posts to the main thread.
    private fun idleUntil(done: () -> Boolean) {
        // Makes at most 500 rounds with 10 ms sleeps, about five seconds, because the service's
        // thread runs for real and not on the looper.
        repeat(500) { idle(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun answerPermission(permission: String, vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // Fails unless the last request asked for exactly this one permission.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // Consumed so that later nextStartedActivityForResult checks see only what comes after it.
        shadowOf(activity).nextStartedActivityForResult // the system's permission dialog
        // Granted in the shadow app only when the first result is granted, so later permission
        // checks agree with the answer.
        if (results.firstOrNull() == PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission)
        // An interrupted request answers with no permissions and no results.
        val permissions = if (results.isEmpty()) arrayOf() else request.requestedPermissions
        // Delivered with the request's own code, as the system would do once the dialog closes.
        activity.onRequestPermissionsResult(request.requestCode, permissions, results)
        idle()
    }

    private fun reportPrinter() {
        shadowOf(printer).setName("Printer")
        // single fails the test unless exactly one scan callback is registered; the result has no
        // scan record, an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(0, ScanResult(printer, null, -50, 0L))
        idle()
    }

    private fun tapPrinter() {
        // Clicks the first laid-out row, so a device must already be listed.
        fragment!!.binding.list.getChildAt(0).performClick()
        idle()
    }

    /**
     * nextStartedActivityForResult removes what it returns, so each call checks one new request.
     */
    private fun assertAsksToEnableBluetooth() =
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)

    @Test
    fun exampleHostPrintsTextAndQrCodeOnThePickedPrinter() {
        open(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        reportPrinter()
        tapPrinter()
        // Polled, since connecting and writing run on the service's own thread.
        idleUntil { status == app.getString(R.string.finished_printing) }

        // available counts every byte written to the socket so far; the exact sequence, order
        // included, must match.
        val received = ByteArray(shadowOf(printerSocket).outputStreamSink.available())
        shadowOf(printerSocket).outputStreamSink.read(received)
        val hex = received.joinToString(" ") { "%02X".format(it) }
        println("The printer received: $hex")
        assertEquals(
            "1B 40 54 68 61 6E 6B 20 79 6F 75 20 D0 BB D0 BB 0A 1B 61 01 1D 28 6B 03 00 31 43 06 1D 28 6B 03 00 31 45 30 " +
                "1D 28 6B 1B 00 31 50 30 68 74 74 70 73 3A 2F 2F 65 78 61 6D 70 6C 65 2E 63 6F 6D 2F 72 2F 34 32 " +
                "1D 28 6B 03 00 31 51 30 1B 61 00 0A", hex
        )
        assertEquals(View.GONE, fragment!!.binding.list.visibility)
        assertEquals(View.GONE, fragment!!.binding.progress.visibility)

        // Expects the dialog to close between 2900 and 3000 ms after finishing: it is present
        // after 2900 ms and gone 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNotNull(fragment)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNull(fragment)
    }

    @Test
    fun opensBindsTheServiceAndAsksForConnectPermissionThenBluetooth() {
        open(bluetoothOn = false)
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        assertEquals(app.getString(R.string.choose_printer), status)

        answerPermission(BLUETOOTH_CONNECT, PERMISSION_GRANTED)
        // With connect granted and Bluetooth off, the next request is to enable Bluetooth.
        assertAsksToEnableBluetooth()

        fragment!!.binding.iconButton.performClick()
        idle()
        assertNull(fragment)
    }

    @Test
    fun beforeAndroid12BluetoothIsAskedForAndScannedWithNoPermissionRequest() {
        val sdk = Build.VERSION.SDK_INT
        // Pretends to run on Android 11 (API 30) so the pre-Android-12 path runs; finally restores
        // the real value for later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            open(bluetoothOn = false)
            assertAsksToEnableBluetooth()
            // Turned on before the OK result arrives, so a check of the adapter after it sees
            // Bluetooth enabled.
            shadowOf(adapter).setEnabled(true)
            shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), RESULT_OK, null)
            idle()
            assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
            // After ten seconds of looper time the scan callback is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun aPermissionDeniedOrInterruptedGoesNoFurther() {
        // An empty array models an interrupted request; each round opens a new activity.
        for (results in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            open(bluetoothOn = false)
            answerPermission(BLUETOOTH_CONNECT, *results)
            // Nothing further is started: no Bluetooth prompt and no repeated request.
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        }
        // The scan permission is not asked for again, over and over.
        for (results in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            open(BLUETOOTH_CONNECT)
            answerPermission(BLUETOOTH_SCAN, *results)
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        }
    }

    @Test
    fun bluetoothOffIsAskedForAgainAfterADecline() {
        open(BLUETOOTH_CONNECT, BLUETOOTH_SCAN, bluetoothOn = false)
        assertAsksToEnableBluetooth()
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), RESULT_CANCELED, null)
        idle()
        assertEquals(app.getString(R.string.enable_bluetooth_msg), status)
        val button = fragment!!.binding.actionBtn
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(app.getString(R.string.enable_bluetooth), button.text.toString())

        button.performClick()
        assertEquals(View.GONE, button.visibility)
        assertAsksToEnableBluetooth()
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity(), RESULT_OK, null)
        idle()
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun scanAsksForScanPermissionAndListsEachDeviceOnceFor10Seconds() {
        open(BLUETOOTH_CONNECT)
        answerPermission(BLUETOOTH_SCAN, PERMISSION_GRANTED)
        // The same device reported twice must still give a single row.
        reportPrinter()
        reportPrinter()
        val list = fragment!!.binding.list
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        assertEquals("Printer", row.findViewById<android.widget.TextView>(android.R.id.text1).text.toString())
        assertEquals(printer.address, row.findViewById<android.widget.TextView>(android.R.id.text2).text.toString())

        // Ten seconds of looper time end the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        // The scan stops after 10 seconds even when the sheet was closed before.
        open(BLUETOOTH_CONNECT)
        // Only the new scan is registered, since the first one had already stopped.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
        fragment!!.binding.iconButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun aRefusedConnectionShowsFailedConnection() {
        open(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // Keeps the connection attempt from finishing so the connecting state can be checked;
        // closing the socket later ends it in failure.
        shadowOf(printerSocket).blockConnect()
        reportPrinter()
        tapPrinter()
        assertEquals(app.getString(R.string.connecting_to_printer), status)
        assertEquals(View.VISIBLE, fragment!!.binding.progress.visibility)
        // Leaving the app and coming back while connecting starts no second attempt.
        host.pause().stop().start().resume()
        idle()
        // One attempt in total, so resuming does not reconnect.
        assertEquals(1, connectAttempts)

        printerSocket.close()
        idleUntil { status == app.getString(R.string.failed_connection) }
        assertEquals(View.GONE, fragment!!.binding.progress.visibility)
    }

    @Test
    fun printingWithNoPrinterConnectedFails() {
        open(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        // No device has been tapped, so the service has no socket; its write throws IOException
        // and reports onfailed through the main looper.
        fragment!!.printText(mutableListOf(byteArrayOf(0x41)))
        // The collector applies the state at once; the service's answer waits for the looper.
        assertEquals(app.getString(R.string.printing), status)
        idleUntil { status == app.getString(R.string.failed_connection) }
    }
}
