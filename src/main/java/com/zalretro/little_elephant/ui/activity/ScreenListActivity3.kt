/*
 * Lists nearby BLE devices and pairs one of them with the connected display, either from a tapped
 * list row or from a scanned code. initView and the refresh button start a scan, and scan results
 * fill bleData, which the adapter shows. connectBle sends a pair request and starts a one-second
 * polling loop in mHandler. That loop re-sends pair queries, counts replies into count and
 * errorCount, and either times out or forces a reconnect. Replies arrive through onEventBusMsg,
 * which updates connectedMac, reorders the list and stops or re-arms the polling, so the handler
 * and the EventBus method share count, errorCount, operationMac and connectedMac.
 */
package com.zalretro.little_elephant.ui.activity

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.qrcode.zbar.ZbarCodeScanActivity
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.zalretro.little_elephant.R
import com.zalretro.little_elephant.adapter.BluetoothListsAdapter
import com.zalretro.little_elephant.app.Constant_xx
import com.zalretro.little_elephant.entity.BleDeviceBean
import com.zalretro.little_elephant.eventbus.EventBusMsg
import com.zalretro.little_elephant.ui.base.BaseActivity
import com.zalretro.little_elephant.util.AppUtils
import com.zalretro.little_elephant.util.BleUtils
import com.zalretro.little_elephant.util.BluetoothUtil
import com.zalretro.little_elephant.util.DialogUtils
import com.zalretro.little_elephant.util.HexConvert
import com.zalretro.little_elephant.util.IdsLog
import com.zalretro.little_elephant.util.SPUtils
import com.permissionx.guolindev.PermissionX
import java.util.UUID
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScreenListActivity3 : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: BluetoothListsAdapter
    private lateinit var tvName: TextView
    private lateinit var tvMac: TextView
    /**
     * The adapter is built on this same list object, and every change is followed by
     * setNewData(bleData). When a query reports a pairing, the paired device is kept at index 0.
     */
    private var bleData: MutableList<BleDeviceBean> = mutableListOf()

    /**
     * 当前已连接的电池设备mac 地址
     */
    private var connectedMac = ""
    /**
     * Set from operationName when a pair reply succeeds, and cleared together with connectedMac
     * when unpairing.
     */
    private var connectedName = ""

    /**
     * 操作状态
     * -1,未进行任何操作
     */
    private var operationPos = -1

    /**
     * 当前准备连接的电池设备mac 地址
     */
    private var operationMac = ""
    private var operationName = ""

    /**
     * Sentinel MAC. The screen icon sends it as a pair request to unpair, and a queried pairing
     * equal to it is treated as nothing being paired.
     */
    private val unPairMac = "00:00:00:00:00:00"
    private lateinit var tvTip: TextView
    private lateinit var clTitleLayout: ConstraintLayout
    /**
     * Counts polling ticks whose message carries a Byte, which only the pair-query reply handler
     * posts. At 14 such ticks polling stops with a timeout toast. onScanFinished also reads it.
     */
    private var count: Int = 0
    /**
     * Counts polling ticks without a Byte, meaning no reply re-armed the loop in time. It is not
     * reset by successful ticks, so any three such ticks trigger a disconnect and reconnect.
     */
    private var errorCount: Int = 0
    private val PAIR_HIDE_DIALOG = 101
    private val HIDE_DIALOG2 = 102
    private val RECONNECT_BLE = 104
    private val REFRESH_QUERY_PAIR_WHAT = 105
    /**
     * Bound to the looper of the thread creating the activity, which is the main thread, so
     * handleMessage may touch views. The !! throws if that thread has no looper.
     */
    private val mHandler = object :Handler(Looper.myLooper()!!){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == PAIR_HIDE_DIALOG) {
                if (msg.obj is Byte) {
                    count++
                }else{
                    errorCount++
                }
                // Reset before scheduling so the next connection starts from zero. The reconnect
                // is queued 2000 ms ahead, and the gatt callback is detached before the display is
                // disconnected.
                if(errorCount == 3){
                    errorCount = 0
                    sendEmptyMessageDelayed(RECONNECT_BLE,2000)
                    BleManager.getInstance().removeConnectGattCallback(BluetoothUtil.getInstance().bleDevice)
                    IdsLog.d("xzx" , "断开蓝牙显示屏1")
                    BleManager.getInstance().disconnect(BluetoothUtil.getInstance().bleDevice)
                    return
                }
                // 2 * 7 = 14 ticks of about 1000 ms each, so roughly 14 seconds of "not ready"
                // replies. No new tick is posted here, which ends the loop.
                if (count >= 2 * 7) {
                    count = 0
                    showDefaultMsg(getString(R.string.operation_timeout))
                    DialogUtils.getInstances().close()
                } else {
                    // Each tick sends a fresh pair query and posts an empty follow-up tick. A
                    // reply with status 0 replaces that tick with one carrying a Byte.
                    IdsLog.d("xzx", "定时发送查询配对状态(在线离线) $count ")
                    BleUtils.queryPairBytes()
                    sendEmptyMessageDelayed(PAIR_HIDE_DIALOG, 1000)
                }
            }else if(msg.what == HIDE_DIALOG2){
                DialogUtils.getInstances().close()
                startActivity(Intent(this@ScreenListActivity3, ScanBleDevicesActivity::class.java).putExtra("SCAN_TYPE", false))
                finishActivity()
            }else if (msg.what == RECONNECT_BLE){
                IdsLog.d("xzx" , "显示屏重连2")
                // lastConnectMac is loaded in initView from the "BluetoothMac" preference. If it
                // is empty, no reconnect is attempted and polling is not restarted.
                if(!TextUtils.isEmpty(lastConnectMac)){
                    BleManager.getInstance().connect(lastConnectMac,bleGattCallback)
                }
            }
        }
    }
    /**
     * True from a code-scan result until the next onScanFinished. It switches onScanning from
     * list-building to single-target matching.
     */
    private var isGoScanCode: Boolean = false
    private lateinit var launcher: ActivityResultLauncher<Intent>
    /**
     * Cleared after the first match so later results from the same scan cannot start a second
     * pairing.
     */
    private var scanMac: String = ""
    private val bleScanCallback: BleScanCallback = object : BleScanCallback() {
        override fun onScanStarted(success: Boolean) {
            IdsLog.i("xzx", " ScreenListActivity onScanStarted :$success")
        }

        override fun onScanning(bleDevice: BleDevice) {
            IdsLog.i("xzx", "ScreenListActivity scan :" + bleDevice.name + " -- " + bleDevice.isDeviceType)
            // 扫码
            if (isGoScanCode) {
                // In scan-code mode only the device whose MAC or name equals the scanned code, and which
                // passes isDeviceType, is taken. Scanning then stops and pairing starts.
                if (scanMac.isNotEmpty() && (scanMac.equals(bleDevice.mac, true) || TextUtils.equals(scanMac, bleDevice.name)) && (bleDevice.isDeviceType)) {
                    BleManager.getInstance().cancelScan()
                    bleData.forEach {
                        it.setConnect(false)
                    }
                    mAdapter.setNewData(bleData)
                    operationMac = bleDevice.mac
                    operationName = bleDevice.name ?: ""
                    connectBle(bleDevice.mac)
                    scanMac = ""
                }
            } else {
                // The list is changed on the UI thread because the adapter reads it. A device
                // already present is found by its MAC and reset to unconnected rather than added
                // twice.
                if ((bleDevice.isDeviceType)) {
                    runOnUiThread {
                        var connectBle = AppUtils.getConnectBle(bleData, bleDevice.mac)
                        if (connectBle == null) {
                            connectBle = BleDeviceBean(bleDevice.rssi, bleDevice.name, bleDevice.mac)
                            bleData.add(connectBle)
                        } else {
                            connectBle.setConnect(false)
                        }
                        mAdapter.setNewData(bleData)
                    }
                }
            }
        }

        override fun onScanFinished(scanResultList: List<BleDevice>?) {
            IdsLog.e("xzx", "ScreenListActivity onScanFinished :count = $count")
            // When a code scan produced results, the dialog is left open because pairing
            // continues. Otherwise it closes unless count is 1 or 2. isGoScanCode is reset after
            // every scan either way.
            if (isGoScanCode && (null != scanResultList && scanResultList.isNotEmpty())) {
            } else {
                if(count != 1 && count != 2){
                    DialogUtils.getInstances().close()
                    IdsLog.d("xzx" , "关闭动画 onScanFinished")
                }
            }
            isGoScanCode = false
        }
    }
    private var lastConnectMac = ""
    override fun initView(savedInstanceState: Bundle?) {
        // Any scan left running is cancelled. A worker thread waits 900 ms, sends a pair query,
        // waits 500 ms more and then starts the scan back on the UI thread, since startScanBle
        // touches the adapter and dialogs.
        BleManager.getInstance().cancelScan()
        lastConnectMac = SPUtils.getInstance().getString("BluetoothMac", "")
        Thread{
            SystemClock.sleep(900)
            BleUtils.queryPairBytes()
            SystemClock.sleep(500)
            runOnUiThread {
                startScanBle()
            }
        }.start()
        findViewById<ImageView>(R.id.iv_top_back).setImageResource(R.drawable.ic_top_back)
        clTitleLayout = findViewById(R.id.cl_title_layout)
        tvTip = findViewById(R.id.tv_tip)
        findViewById<ImageView>(R.id.iv_top_back).setOnClickListener {
            back()
        }
        findViewById<ImageView>(R.id.iv_refresh).setOnClickListener {
            startScanBle()
        }
        if (IdsLog.DEBUG_SAVE){
            findViewById<TextView>(R.id.tv_top_title).text = getString(R.string.display_screen)+"-07-16 10:45"
        }else{
            findViewById<TextView>(R.id.tv_top_title).text = getString(R.string.display_screen)
        }
        tvName = findViewById(R.id.tv_name)
        tvMac = findViewById(R.id.tv_mac)
        initConnectName()
        // Setting operationMac to the sentinel first makes a successful 10025 reply take the
        // unpair branch, which stops polling and rescans.
        findViewById<ImageView>(R.id.iv_screen).setOnClickListener {
            operationMac = unPairMac
            connectBle(unPairMac)
        }
        // The camera permission is checked or requested before the code scanner opens. launcher is
        // only assigned in initData, so it must run before any click.
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            if (PermissionX.isGranted(this, Manifest.permission.CAMERA)) {
                launcher.launch(Intent(this, ZbarCodeScanActivity::class.java))
            } else {
                PermissionX.init(this).permissions(Manifest.permission.CAMERA).request { allGranted, _, _ ->
                        if (allGranted) {
                            launcher.launch(Intent(this, ZbarCodeScanActivity::class.java)
                            )
                        }
                    }
            }
        }
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        mAdapter = BluetoothListsAdapter(R.layout.item_scan_ble, bleData)
        recyclerView.adapter = mAdapter
        mAdapter.setPairMac(connectedMac)
        // If a real device is paired, tapping that same device only shows a toast. Tapping any
        // other device clears every connected flag and pairs the tapped one. With nothing paired,
        // the tapped device is paired directly.
        mAdapter.setOnItemChildClickListener { _, _, position ->
            val data = bleData[position]
            operationPos = position
            if (connectedMac.isNotEmpty() && unPairMac != connectedMac) {
                if (data.mac == connectedMac) {
                    showDefaultMsg(resources.getString(R.string.already_connected))
                } else {
                    DialogUtils.getInstances().shawLoginDialogs(this, true)
                    bleData.forEach {
                        it.setConnect(false)
                    }
                    mAdapter.setNewData(bleData)
                    operationMac = data.mac
                    operationName = data.name ?:""
                    connectBle(data.mac)
                }
            } else {
                DialogUtils.getInstances().shawLoginDialogs(this, true)
                operationMac = data.mac
                operationName = data.name ?:""
                connectBle(data.mac)
            }
        }
    }

    override fun initData() {
        // The launcher is registered here, and it must be registered before the activity is
        // started. A missing or empty "codedResult" becomes "", which still starts a scan but
        // applies no filter.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultCallback { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    var codeString = result.data?.getStringExtra("codedResult")
                    IdsLog.d("xzx" , "codeString:$codeString")
                    if (TextUtils.isEmpty(codeString)
                    ) {
                        codeString = ""
                    }
                    codeString = codeString?.trim()
                    if (codeString != null) {
                        // A bare 12-character code gets colons after every two characters, so
                        // "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6". It then matches the MAC
                        // pattern in startSearchScanRule. Any other length is used as a device
                        // name.
                        if (codeString.length == 12) {
                            codeString =
                                codeString.substring(0, 2) + ":" + codeString.substring(2, 4) + ":" + codeString.substring(
                                    4, 6
                                ) + ":" + codeString.substring(6, 8) + ":" + codeString.substring(8, 10) + ":" + codeString.substring(
                                    10, 12
                                )
                        }
                        operationMac = codeString
                        operationName = codeString
                        // isGoScanCode must be true before startSearchScanRule runs, or the code
                        // is not added to the scan rule. scanMac must also be set before scan()
                        // reports results.
                        isGoScanCode = true
                        startSearchScanRule(codeString)
                        scanMac = codeString
                        BleManager.getInstance().scan(bleScanCallback)
                        DialogUtils.getInstances().shawLoginDialogs(this, true)
                    }
                }
            })
    }

    private val SERVICE_UUIDS = arrayOf<UUID>(
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    )

    /**
     * Every rule filters by the one service UUID, disables auto-connect and stops after 3000 ms.
     * Only in code-scan mode with a non-empty string is a MAC filter added for colon-separated hex
     * pairs, or a name filter for anything else. startScanBle passes "", so its rule filters by
     * UUID only.
     */
    private fun startSearchScanRule(searchStr: String) {
        val scanRuleConfig = BleScanRuleConfig.Builder()
        scanRuleConfig.setServiceUuids(SERVICE_UUIDS)
            .setAutoConnect(false)
            .setScanTimeOut(3000)
        if (isGoScanCode) {
            if (!TextUtils.isEmpty(searchStr)) {
                if (searchStr.matches("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$".toRegex())) {
                    scanRuleConfig.setDeviceMac(searchStr)
                } else {
                    scanRuleConfig.setDeviceName(true, searchStr)
                }
            }
        }
        val scanRuleConfig1 = scanRuleConfig.build()
        BleManager.getInstance().initScanRule(scanRuleConfig1)
    }

    /**
     * Runs on the main thread, so it can update the adapter and the handler directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusMsg(eventBusMsg: EventBusMsg?) {
        if (null == eventBusMsg) {
            return
        }
        when (eventBusMsg.msgCode) {
            10025 -> {//配对响应
                val data = eventBusMsg.msgbyte
                IdsLog.d("xzx", "配对响应: ${HexConvert.byte2HexMacStr(data, data.size)}")
                // data[3] is the result byte, so the reply needs at least 4 bytes, and 0 means
                // success. For an unpair, polling stops, the pairing state is cleared and a rescan
                // starts. Otherwise the device being operated on becomes the paired one, while
                // polling continues until a query confirms it.
                if (data[3].toInt() == 0) {
                    if (operationMac == unPairMac) {
                        mHandler.removeMessages(PAIR_HIDE_DIALOG)
                        DialogUtils.getInstances().close()
                        IdsLog.d("xzx" , "关闭动画 PAIR_MAC_BACK")
                        connectedMac = ""
                        connectedName = ""
                        mAdapter.setPairMac(connectedMac)
                        startScanBle()
                    } else {
                        connectedMac = operationMac
                        mAdapter.setPairMac(connectedMac)
                        connectedName = operationName
                    }
                } else {
                    showDefaultMsg(getString(R.string.operation_failed))
                }
            }
            10024 -> {//配对状态返回
                val data = eventBusMsg.msgbyte
                IdsLog.d(
                    "xzx",
                    "查询配对响应: ${HexConvert.byte2HexMacStr(data, data.size)}  重查次数$count --operationMac : $operationMac  **end"
                )
                // Bytes 4 to 9 hold the six-byte paired MAC and byte 10 a status, so the reply
                // needs at least 11 bytes. connectedMac is the converted string minus its final
                // character, and that trimmed form is what the sentinel and list MACs are compared
                // against.
                val bytes = byteArrayOf(data[4], data[5], data[6], data[7], data[8], data[9])
                val macIndex = data[10]

                //去掉最后一位地址
                connectedMac = HexConvert.byte2HexMacStr(bytes, bytes.size)
                connectedMac = connectedMac.substring(0,connectedMac.length - 1)
                mAdapter.setPairMac(connectedMac)

                if (connectedMac == unPairMac) {//当前未连接电池
                    startScanBle()
                } else {//当前已连接电池
                    // The paired device is moved to index 0. If it was not scanned, a placeholder
                    // with rssi 0 and the MAC as its name is inserted instead.
                    val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
                    if (null != connectBle) {
                        connectBle.setConnect(false)
                        bleData.remove(connectBle)
                        IdsLog.d("xzx" , "先移除,在加入列表中1 "+connectBle.mac)
                        bleData.add(0, connectBle)
                    } else{
                        val bleDeviceBean = BleDeviceBean(0, connectedMac, connectedMac)
                        bleDeviceBean.setConnect(false)
                        bleData.add(0, bleDeviceBean)
                    }
                    mAdapter.setNewData(bleData)
                    // Status 0 re-arms polling with the status Byte as obj, so the next tick
                    // advances count toward the timeout. Any other status ends the attempt: both
                    // counters reset, the dialog closes, polling stops and the row is marked
                    // connected.
                    if (macIndex.toInt() == 0x00) {
                        mHandler.removeMessages(PAIR_HIDE_DIALOG)
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(PAIR_HIDE_DIALOG,macIndex), 1000)
                    } else {
                        errorCount = 0
                        count = 0
                        DialogUtils.getInstances().close()
                        IdsLog.d("xzx" , "关闭动画 QUERY_PAIR_MAC_BACK")
                        mHandler.removeMessages(PAIR_HIDE_DIALOG)
                        showConnectStatus()
                    }
                }
            }
            // Once notifications are enabled, the pairing state is queried 800 ms later.
            Constant_xx.MSG_APP_BLE_NOTIFY_SUCCESS ->{
                 //开始查询连接状态
                mHandler.postDelayed({ BleUtils.queryPairBytes() }, 800)
            }
        }
    }

    /**
     * 连接电池
     *
     * @param mac
     */
    private fun connectBle(mac: String) {
        //开启定时刷新弹框
        //发送获取已经连接属性的请求
        count = 0
        IdsLog.d("xzx" , "连接新电池,重置 count 计数")
        mHandler.removeMessages(PAIR_HIDE_DIALOG)
        mHandler.sendEmptyMessageDelayed(PAIR_HIDE_DIALOG, 1000)
        BleUtils.pairBytes(mac)
    }


    /**
     * 扫描设备并查询当前配对状态
     */
    private fun startScanBle() {
        // A scan still running would refuse this one after the list below is cleared.
        BleManager.getInstance().cancelScan()
        startSearchScanRule("")
        BleManager.getInstance().scan(bleScanCallback)
        DialogUtils.getInstances().shawLoginDialogs(this,true)
        val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
        bleData.clear()
        mAdapter.setNewData(bleData)
        if (connectBle != null) {
            bleData.add(connectBle)
            mAdapter.setNewData(bleData)
            if (operationMac.isEmpty()) {
                operationMac = connectBle.mac
            }
            mHandler.removeMessages(PAIR_HIDE_DIALOG)
            BleUtils.queryPairBytes()
            mHandler.sendEmptyMessageDelayed(PAIR_HIDE_DIALOG, 1000)
        }
    }

    /**
     * 显示操作结果
     */
    private fun showConnectStatus() {
        // Marks the paired row as connected, or appends a connected placeholder named by its MAC
        // when the row is absent.
        val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
        if (connectBle == null){
            IdsLog.d("xzx" , "查询到已配对电池,如不存在列表则加入列表")
            val bleDeviceBean = BleDeviceBean(0, connectedMac, connectedMac)
            bleDeviceBean.setConnect(true)
            bleData.add(bleDeviceBean)
            mAdapter.setNewData(bleData)
        }else{
            connectBle.setConnect(true)
            mAdapter.setNewData(bleData)
        }
    }

    private fun initConnectName() {
        // Shows the name and MAC of the display held by BluetoothUtil, if any. Otherwise the views
        // keep their layout text.
        if (BluetoothUtil.getInstance().bleDevice != null) {
            tvName.text = BluetoothUtil.getInstance().bleDevice.name
            tvMac.text = BluetoothUtil.getInstance().bleDevice.mac
        }
    }

    fun getBleGattCallback(): BleGattCallback {
        return bleGattCallback
    }
    /**
     * Used only for reconnects from RECONNECT_BLE. On success it stores the device in
     * BluetoothUtil and saves its name and MAC under the preference keys that initView reads. It
     * then enables notifications, queries pairing and restarts polling.
     */
    private val bleGattCallback: BleGattCallback = object : BleGattCallback() {
        override fun onStartConnect() {
            IdsLog.d("xzx" , "重连显示屏 onStartConnect")
        }

        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            IdsLog.d("xzx" , "重连显示屏 onConnectFail")
        }
        override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
            IdsLog.d("xzx" , "重连显示屏 onConnectSuccess")
            BluetoothUtil.getInstance().bleDevice = bleDevice
            SPUtils.getInstance().put("BluetoothName", bleDevice!!.name)
            SPUtils.getInstance().put("BluetoothMac", bleDevice.mac)
            BluetoothUtil.getInstance().openNotify(bleDevice)
            BleUtils.queryPairBytes()
            mHandler.sendEmptyMessageDelayed(PAIR_HIDE_DIALOG, 1000)
        }

        // A toast is shown for every disconnect. Only a disconnect that isActiveDisConnected
        // reports as false also leaves the screen through back().
        override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
            IdsLog.d("xzx" , "显示屏断开 onDisConnected:-> isActiveDisConnected:$isActiveDisConnected")
            runOnUiThread {
                showDefaultMsg(getString(R.string.active_disconnected))
            }
            if (!isActiveDisConnected) {
                back()
            }
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        back()
    }
    /**
     * Stops polling, detaches the gatt callback, disconnects every device and clears the shared
     * device. HIDE_DIALOG2 then leaves the screen one second later, and onBackPressed and the back
     * arrow both route here.
     */
    private fun back(){
        mHandler.removeMessages(PAIR_HIDE_DIALOG)
        BleManager.getInstance().removeConnectGattCallback(BluetoothUtil.getInstance().bleDevice)
        BleManager.getInstance().disconnect(BluetoothUtil.getInstance().bleDevice)
        BleManager.getInstance().disconnectAllDevice()
        BluetoothUtil.getInstance().bleDevice = null
        DialogUtils.getInstances().shawLoginDialogs(this,false)
        mHandler.sendEmptyMessageDelayed(HIDE_DIALOG2 , 1000)
    }

    /**
     * Clearing all messages keeps queued ticks, reconnects or HIDE_DIALOG2 from running after
     * destruction. The launcher registered in initData is released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacksAndMessages(null)
        launcher.unregister()
    }

    override fun attachLayoutRes(): Int = R.layout.activity_screen_list_avtivity2

    override fun useEventBus(): Boolean = true
}
