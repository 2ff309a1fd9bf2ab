/*
 * Shows one Bluetooth LE device's connection state and lets the user pair or unpair it by tapping
 * the link icon. initView binds the views and fills the name and mac of BluetoothUtil's current
 * device. initData then reads a BleDeviceBean from the intent and renders its state, so it needs
 * initView to have run first. A tap records the pending operation in operationMac and sends the
 * request through BleUtils. The reply arrives on the main thread through EventBus, and only then
 * does the bean and the screen change.
 */
package com.zalretro.little_elephant.ui.activity

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zalretro.little_elephant.R
import com.zalretro.little_elephant.entity.BleDeviceBean
import com.zalretro.little_elephant.eventbus.EventBusMsg
import com.zalretro.little_elephant.ui.base.BaseActivity
import com.zalretro.little_elephant.util.BleUtils
import com.zalretro.little_elephant.util.BluetoothUtil
import com.zalretro.little_elephant.util.DialogUtils

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScreenDetailActivity : BaseActivity() {

    override fun attachLayoutRes(): Int = R.layout.activity_screen_detail_avtivity


    /**
     * Holds the most recent request: the device mac for a pair, or unPairMac for an unpair. The
     * reply handler reads it to decide the new state.
     */
    private var operationMac: String = ""
    // Marks the pending operation as an unpair request
    private val unPairMac=  "00:00:00:00:00:00"
    override fun useEventBus(): Boolean = true

    override fun initView(savedInstanceState: Bundle?) {
        (findViewById<View>(R.id.iv_top_back) as ImageView).setImageResource(R.drawable.ic_top_back)
        findViewById<View>(R.id.iv_top_back).setOnClickListener {
            finishActivity()
        }
        (findViewById<View>(R.id.tv_top_title) as TextView).setText(R.string.display_screen)
        // These lateinit views must be set here before initData or the reply handler touch them;
        // otherwise an UninitializedPropertyAccessException is thrown.
        ivLink = findViewById<View>(R.id.iv_link) as ImageView
        ivDeviceStatus = findViewById<View>(R.id.iv_device_status) as ImageView
        tvStatus = findViewById<View>(R.id.tv_status) as TextView
        tvDeviceName = findViewById<View>(R.id.tv_device_name) as TextView
        tvDeviceMac = findViewById<View>(R.id.tv_device_mac) as TextView
        (findViewById<View>(R.id.tv_name) as TextView).setText(BluetoothUtil.getInstance().bleDevice.name)
        (findViewById<View>(R.id.tv_mac) as TextView).setText(BluetoothUtil.getInstance().bleDevice.mac)
    }

    override fun initData() {
        // A missing extra throws NullPointerException here, and a different Parcelable type throws
        // ClassCastException on the cast below.
        val parcelableExtra: Parcelable =
            intent.getParcelableExtra<Parcelable>("intent_data")!!
        bean = parcelableExtra as BleDeviceBean
        ivLink.setImageResource(if (bean.isConnect) R.mipmap.link else R.mipmap.bluetooth_ic)
        (ivDeviceStatus.setImageResource(if (bean.isConnect) R.mipmap.online else R.mipmap.off_line))
        tvStatus.text = if (bean.isConnect) "在线" else "离线"
        tvStatus.setBackgroundResource(if (bean.isConnect) R.drawable.shape_blue_radius_180dp else R.drawable.shape_gry_radius_180dp)
        tvDeviceName.text = bean.name
        tvDeviceMac.text = bean.mac
        // The tap only sends the request. The icons stay as they are until the reply handler
        // processes the answer.
        ivLink.setOnClickListener {
            if (bean.isConnect) {
                operationMac = unPairMac
                BleUtils.unpairBytes(bean.mac)
            } else {
                operationMac = bean.mac
                BleUtils.pairBytes(bean.mac)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusMsg(event: EventBusMsg?) {
        if (event == null) return
        // Messages with any other code are ignored. For this code the dialog is closed whether the
        // reply reports success or failure.
        if (event.getMsgCode() == 10025) {
            val msgbyte: ByteArray = event.getMsgbyte()
            DialogUtils.getInstances().close()
            // Byte 3 of the reply is the status; 0 means the pair/unpair succeeded
            if (msgbyte[3].toInt() == 0) {
                // The new state comes from operationMac, not from the reply. After an unpair tap,
                // operationMac equals unPairMac, so setConnect(false) runs and the views switch to
                // offline. If there were two taps before the reply, the later one decides.
                bean.setConnect(operationMac != unPairMac)
                ivLink.setImageResource(if (bean.isConnect) R.mipmap.link else R.mipmap.bluetooth_ic)
                (ivDeviceStatus.setImageResource(if (bean.isConnect) R.mipmap.online else R.mipmap.off_line))
                (tvStatus.setText(if (bean.isConnect) "在线" else "离线"))
                tvStatus.setBackgroundResource(if (bean.isConnect) R.drawable.shape_blue_radius_180dp else R.drawable.shape_gry_radius_180dp)
            } else {
                // On a non-zero status, the bean and the views keep their previous state.
                showDefaultMsg("连接失败!")
            }
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finishActivity()
    }

    /**
     * Set in initData; the tap handler reads it, and the reply handler updates it.
     */
    private lateinit var bean: BleDeviceBean

    private lateinit var ivLink: ImageView
    private lateinit var ivDeviceStatus: ImageView
    private lateinit var tvStatus: TextView
    private lateinit var tvDeviceName: TextView
    private lateinit var tvDeviceMac: TextView

}
