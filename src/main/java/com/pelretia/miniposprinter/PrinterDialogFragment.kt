/*
 * Bottom-sheet dialog that walks the user from Bluetooth permission and enable prompts through a
 * BLE scan, device choice, connection and printing, all through the PosprinterService binder.
 * onViewCreated starts the chain checkBtPermission, then enableBluetooth, then scanLeDevice, and
 * the permission and enable dialogs re-enter that chain from onRequestPermissionsResult and
 * onActivityResult. Each step pushes a PrintState into the view model, whose uiState is rendered
 * by PrintStateCollector. Connecting and printing go through the binder, which is set only once
 * the service connects; callers build print data with stringsToBytes and printQrCode, pass it to
 * printText and learn the connected address through callBack.
 */
package com.pelretia.miniposprinter

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelretia.miniposprinter.databinding.FragmentItemListDialogListDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlinx.coroutines.launch

import net.posprinter.posprinterface.IMyBinder
import net.posprinter.posprinterface.ProcessData
import net.posprinter.posprinterface.UiExecute
import net.posprinter.service.PosprinterService
import net.posprinter.utils.DataForSendToPrinterPos80

class PrinterDialogFragment : BottomSheetDialogFragment(){

    private var _binding: FragmentItemListDialogListDialogBinding? = null
    /**
     * Request codes 1 to 3 pair each permission or enable request with its branch in
     * onRequestPermissionsResult or onActivityResult.
     */
    private val requestBtConnectPermission = 1
    private val requestEnableBt = 2
    private val requestBtScanPermission = 3
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothService: BluetoothLeService? = null
    private var binder: IMyBinder? = null
    private var bleAddress : String? = null
    /**
     * True between the start of a scan and its timed or manual stop; scanLeDevice uses it to
     * toggle between starting and stopping.
     */
    private var scanning: Boolean = false
    private val handler = Handler()
    private var leDeviceListAdapter: LeDeviceListAdapter? = null
    /**
     * Receives the device address after a successful connection; setCallback assigns the same
     * field.
     */
    var  callBack: PrinterCallBack? = null

    private val viewModel : PrinterDialogViewModel by viewModels()

    // Code to manage Service lifecycle.
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // connectToAddress and printText call the binder through ?., so until this runs they
            // do nothing.
            binder = service as IMyBinder
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bluetoothService = null
        }
    }

    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            leDeviceListAdapter?.addDevice(result.device)
            // Refreshes the last position after each result, since addDevice is expected to append
            // there.
            leDeviceListAdapter?.notifyItemChanged(leDeviceListAdapter!!.itemCount - 1)
        }
    }

    /**
     * Throws before onCreateView and after onDestroyView, when _binding is null.
     */
    internal val binding get() = _binding!!


    /**
     * Inverts hasSystemFeature so it can be used with takeIf below.
     */
    private fun PackageManager.missingSystemFeature(name: String): Boolean = !hasSystemFeature(name)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initializes a Bluetooth adapter through BluetoothManager.
        bluetoothAdapter = ContextCompat.getSystemService(requireContext(), BluetoothManager::class.java)?.adapter
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) { return }

        // Warns when the device doesn't support BLE.
        requireContext().packageManager.takeIf { it.missingSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) }?.also {
            Toast.makeText(requireContext(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
        }

        // The service is bound on the activity, not the fragment, which is why onDestroy unbinds
        // through activity.
        Intent(requireContext(), PosprinterService::class.java).also { intent ->
            activity?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentItemListDialogListDialogBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts the permission, enable and scan chain each time the view is created.
        checkBtPermission()
        binding.iconButton.setOnClickListener {
            dismiss()
        }
        binding.actionBtn.setOnClickListener {
            // The button only reads enable_bluetooth after onActivityResult handled a cancelled
            // enable request, so other texts are ignored.
            if(binding.actionBtn.text == getString(R.string.enable_bluetooth)){
                enableBluetooth()
                binding.actionBtn.visibility = View.GONE
            }
        }
        // repeatOnLifecycle restarts collection, with a new PrintStateCollector, every time the
        // view reaches STARTED and cancels it when it falls below.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect(PrintStateCollector(this@PrinterDialogFragment))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service is only bound when a Bluetooth adapter was found in onCreate.
        if (bluetoothAdapter != null) {
            activity?.unbindService(serviceConnection)
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views; binding throws from here until the next onCreateView.
        _binding = null
    }


    private fun checkBtPermission(){

        // From Android 12 a missing BLUETOOTH_CONNECT is requested and the answer arrives in
        // onRequestPermissionsResult with code 1; otherwise the permission counts as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), requestBtConnectPermission)
            }
        }else{
            // When a rationale should be shown, only a log line is written and the chain stops
            // here.
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                Log.d(TAG,"checkBtPermission: ------------------")
            } else {
                enableBluetooth()
            }

        }
    }

    private fun enableBluetooth(){
        // Local copy so the nullable mutable property can be smart-cast in the check.
        val bluetoothAdapter = bluetoothAdapter
        // A null adapter also takes the else branch; scanLeDevice then gets no scanner, but still
        // sets SearchingBtDevice.
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled){
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, requestEnableBt)
        }else{
            scanLeDevice()
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK resumes the chain at the scan; RESULT_CANCELED shows the retry button that
        // onViewCreated's listener recognizes by its text.
        if(resultCode == Activity.RESULT_OK && requestCode == requestEnableBt){
                scanLeDevice()
        }else if (resultCode == Activity.RESULT_CANCELED && requestCode == requestEnableBt){
            binding.status.text = getString(R.string.enable_bluetooth_msg)
            binding.actionBtn.text = getString(R.string.enable_bluetooth)
            binding.actionBtn.visibility =View.VISIBLE
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            // grantResults is empty when the request was interrupted, so the size check guards the
            // index.
            requestBtConnectPermission -> if ( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableBluetooth()
            }
            requestBtScanPermission -> if ( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanLeDevice()
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }
    /**
     * Toggles scanning: the first call starts a scan and schedules its stop ten seconds later; a
     * call during that window stops it at once. Example: start at 0 s, second call at 4 s stops
     * the scan and clears scanning, and the posted stop still runs at 10 s.
     */
    private fun scanLeDevice() {
        // False means Android 12 or later without BLUETOOTH_SCAN, or no attached context; the
        // request below answers with code 3.
        if (!checkBtPermission(Manifest.permission.BLUETOOTH_SCAN)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN), requestBtScanPermission)
            }
        }else {
            // Stops scanning after 10 seconds.
            val SCAN_PERIOD = 10000L
            // Null when the adapter is null or the Bluetooth LE scanner is unavailable; the ?.
            // calls then skip starting and stopping.
            val bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
            if (!scanning) { // Stops scanning after a pre-defined scan period.
                // The timed stop is posted before the scan starts, with the application context so
                // that it still runs once the fragment is detached. It is skipped when
                // BLUETOOTH_SCAN is not granted from Android 12 on, since stopScan requires that
                // permission.
                val appContext = requireContext().applicationContext
                handler.postDelayed({
                    scanning = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return@postDelayed
                    }
                    bluetoothLeScanner?.stopScan( leScanCallback)
                }, SCAN_PERIOD)
                // Set before startScan so an immediate second call takes the stop branch.
                scanning = true
                // A new adapter instance replaces the one from any earlier scan.
                initLeDeviceListAdapter()
                viewModel.updateState(PrintState.SearchingBtDevice)
                bluetoothLeScanner?.startScan(leScanCallback)
            } else {
                scanning = false
                bluetoothLeScanner?.stopScan(leScanCallback)
            }
        }
    }
    private fun checkBtPermission(permission: String):Boolean{
        // Returns false when the fragment is not attached to a context; before Android 12 the
        // Bluetooth permissions are granted at install.
        return context?.let {
            // Below Android 12 this is true without checking; from then on it reflects the runtime
            // grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(it, permission) == PackageManager.PERMISSION_GRANTED) { true }else{ false  }
        }?: return false

    }

    private fun initLeDeviceListAdapter(){

        // Tapping a device starts the connection once; PrintStateCollector only shows Connecting.
        leDeviceListAdapter = LeDeviceListAdapter{ device ->
            viewModel.updateState(PrintState.Connecting(device.address))
            // With no binder yet, nothing is sent and the state stays Connecting.
            connectToAddress(device.address)
        }
        binding.list.layoutManager = LinearLayoutManager(context)
        binding.list.adapter = leDeviceListAdapter
    }

    internal fun connectToAddress(address: String) {
        // The UiExecute callbacks map the binder's outcome to Connected or Failed.
        binder?.connectBtPort(address, object: UiExecute {
            override fun onsucess() {
                viewModel.updateState(PrintState.Connected(address))
                // The caller learns the connected address only through this callback, once.
                callBack?.connected(address)
            }
            override fun onfailed() {
                viewModel.updateState(PrintState.Failed)
            }
        })
    }
    /**
     * Sets Printing, then sends the caller's byte arrays framed by an initialize command before
     * and a print-and-feed command after. Example: two arrays in listToPrint give four arrays in
     * the ProcessData list. Success sets FinishedPrinting, which PrintStateCollector turns into
     * dismissal.
     */
    fun printText(listToPrint: MutableList<ByteArray>){
        viewModel.updateState(PrintState.Printing)
        binder?.writeDataByYouself( object: UiExecute {
            override fun onsucess() {
                viewModel.updateState(PrintState.FinishedPrinting)
            }

            override fun onfailed() {
                viewModel.updateState(PrintState.Failed)
            }

        }, ProcessData { val list: MutableList<ByteArray> = java.util.ArrayList()
            //Initialize basic settings
            list.add(DataForSendToPrinterPos80.initializePrinter())
            list.addAll(listToPrint)
            //Print and feed the paper
            list.add(DataForSendToPrinterPos80.printAndFeedLine())
            list
        } )

    }
    /**
     * Produces one element for printText's list; null is returned only when the catch branch runs.
     */
    fun stringsToBytes(str: String): ByteArray?{
        var gbkBytes: ByteArray? = null
        try {
            // String(utf8Bytes) decodes with Android's default UTF-8, so the round trip keeps the
            // text and the printer receives GBK bytes; characters GBK cannot encode are replaced.
            val utf8Bytes: ByteArray = str.toByteArray( Charset.forName("utf-8"))
            gbkBytes = String(utf8Bytes).toByteArray(Charset.forName("gbk"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return gbkBytes
    }

    /**
     * Builds QR commands without sending them; the caller passes the list, or adds it to another,
     * to printText. Alignment is set to 1 for the symbol and back to 0 so later lines use
     * alignment 0. The symbol is stored first and only then printed from storage.
     */
    fun printQrCode(qrCodeData: String): List<ByteArray> {
        val list: MutableList<ByteArray> = java.util.ArrayList()

        //Select align
        list.add(DataForSendToPrinterPos80.selectAlignment(1))
        list.add(DataForSendToPrinterPos80.SetsTheSizeOfTheQRCodeSymbolModule(6))

        //Sets the error correction level for qrcode symbol
        list.add(DataForSendToPrinterPos80.SetsTheErrorCorrectionLevelForQRCodeSymbol(48))
        //Store qrcode symbol data in symbol storage area
        list.add(DataForSendToPrinterPos80.StoresSymbolDataInTheQRCodeSymbolStorageArea(qrCodeData))
        list.add(DataForSendToPrinterPos80.PrintsTheQRCodeSymbolDataInTheSymbolStorageArea())
        //Select alignment
        list.add(DataForSendToPrinterPos80.selectAlignment(0))

        return list
    }
    fun setCallback(pCallback: PrinterCallBack) {
        callBack = pCallback
    }

    companion object {
        const val TAG = "PrinterDialogFragment"
        const val Address = "device address"
        /**
         * The address is kept only in the instance field, not in the fragment's arguments, so a
         * recreated fragment does not carry it.
         */
        fun newInstance(address: String): PrinterDialogFragment {
            return PrinterDialogFragment().apply {
                bleAddress = address
            }
        }
    }
}
