/*
 * Binds each BleDeviceBean scan result into a list row showing name, MAC, signal strength and a
 * connect button. The button's text, colour and background show one of three states: connected,
 * matching the MAC set through setPairMac, or neither. Taps on the button go to the adapter's
 * child-click listener. setPairMac triggers no refresh itself, so it only shows on rows bound
 * after the call.
 */
package com.zalretro.little_elephant.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalretro.little_elephant.R
import com.zalretro.little_elephant.entity.BleDeviceBean

class BluetoothListsAdapter(layoutResId: Int, data: List<BleDeviceBean>) : BaseQuickAdapter<BleDeviceBean, BaseViewHolder>(layoutResId, data) {
    //已配对的设备mac  为了更新UI
    private var connectedMac: String = ""

    override fun convert(holder: BaseViewHolder, item: BleDeviceBean) {
        holder.setText(R.id.tv_item_scan_ble_name, item.name)
        holder.setText(R.id.tv_item_scan_ble_mac, item.mac)
        // The text is set here first, and the middle branch below replaces it when the row's MAC
        // matches connectedMac.
        holder.setText(R.id.tv_item_scan_connect, if (item.isConnect) R.string.connected else R.string.txt_ble_connect_ok)
        if (item.isConnect) {
            holder.setTextColor(R.id.tv_item_scan_connect, ContextCompat.getColor(holder.itemView.context, R.color.white))
            holder.setBackgroundRes(R.id.tv_item_scan_connect, R.drawable.shape_stroke_blue_bg)
        } else if (connectedMac == item.mac) {
            holder.setText(R.id.tv_item_scan_connect, R.string.txt_no_connect_ble)
            holder.setTextColor(R.id.tv_item_scan_connect, ContextCompat.getColor(holder.itemView.context, R.color.white))
            holder.setBackgroundRes(R.id.tv_item_scan_connect, R.drawable.shape_stroke_gry_20dp)
        } else {
            holder.setTextColor(R.id.tv_item_scan_connect, ContextCompat.getColor(holder.itemView.context, R.color.text_blue_1))
            holder.setBackgroundRes(R.id.tv_item_scan_connect, R.drawable.shape_stroke_blue_radius_180dp)
        }
        // The Int is concatenated into a String so setText shows the number instead of treating it
        // as a string resource id.
        holder.setText(R.id.tv_item_scan_ble_signal, "" + item.rssi)
        holder.addOnClickListener(R.id.tv_item_scan_connect)
    }

    fun setPairMac(connectedMac: String) {
        this.connectedMac = connectedMac
    }


}
