/*
 * Keeps scanned devices in an in-memory list and binds each to a two-line platform row. The row's
 * click listener hands the bound device back through onClick, so the adapter keeps no selection
 * state of its own.
 */
package com.pelretia.miniposprinter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the devices a scan finds, one row each with name and address; a tap calls onClick.
 */
class LeDeviceListAdapter(private val onClick: (BluetoothDevice) -> Unit) :
    RecyclerView.Adapter<LeDeviceListAdapter.ViewHolder>() {

    private val devices = ArrayList<BluetoothDevice>()

    // A scan reports the same device many times; it is listed once.
    fun addDevice(device: BluetoothDevice) {
        // contains compares with BluetoothDevice.equals, which matches by address, in a linear
        // scan.
        if (!devices.contains(device)) devices.add(device)
    }

    override fun getItemCount() = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.name.text = device.name
        holder.address.text = device.address
        // The listener is set again on every bind, so a recycled row reports the device it now
        // shows.
        holder.itemView.setOnClickListener { onClick(device) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(android.R.id.text1)
        val address: TextView = view.findViewById(android.R.id.text2)
    }
}
