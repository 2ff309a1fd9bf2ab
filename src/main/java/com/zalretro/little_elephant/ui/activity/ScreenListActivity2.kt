/*
 * Lists scanned BLE devices and asks the device held in BluetoothUtil to pair with the one the
 * user picks or with a MAC or name read from a QR code, using pair and query-pair byte commands.
 * Scans run through BleManager with a service-UUID rule and a 3000 ms timeout, either unfiltered
 * on refresh or narrowed to the QR result. Replies arrive as EventBus messages 10025 (pair) and
 * 10024 (query pair). mHandler drives a 2-second tick that re-queries, marks the entry offline,
 * reconnects or times out, counted in the shared count field. bleData, connectedMac and
 * operationMac are shared by the scan callback, the handler and the event handler.
 */
package com.zalretro.little_elephant.ui.activity

import android.Manifest
import android.annotation.SuppressLint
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

class ScreenListActivity2 : BaseActivity() {
    /**
     * Backing list handed to mAdapter; every change is followed by setNewData(bleData) with this
     * same list, and on refresh the paired entry is kept or moved to index 0.
     */
    private val bleData: MutableList<BleDeviceBean> = mutableListOf()
    /**
     * Paired MAC taken from a 10024 reply or from a successful pair reply; it stays empty until
     * one arrives and is reset to empty after a successful pair sent with unPairMac.
     */
    private var connectedMac = ""
    private var connectedName = ""
    private var operationPos = -1
    /**
     * MAC sent with the latest pair command; compared with unPairMac to tell an unpair reply from
     * a connect and to decide whether the ten-tick timeout shows a message.
     */
    private var operationMac = ""
    private var operationName = ""
    private val unPairMac = "00:00:00:00:00:00"
    /**
     * MAC or name from the last QR code; onScanning connects only to a device matching it and
     * clears it after the first match, so later results are ignored.
     */
    private var scanMac = ""

    private val pairHideDialog = 101 //查询配对
    /**
     * Tick counter for the pairHideDialog loop. connectBle and an online query reply reset it, the
     * refresh timeout forces it to 3, and onScanFinished keeps the dialog open while it is 1 or 2.
     */
    private var count = 0
    private val hideDialog2 = 102
    private val reconnectBle = 104
    private val refreshQueryPairWhat = 105
    /**
     * True while startScanBle's query is outstanding; a 10024 reply then only updates the online
     * flag instead of driving the tick loop.
     */
    private var refreshQueryPair = false

    private val mHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Each tick adds one to count. Example after connectBle: ticks at 2 s and 4 s give 1
            // and 2 and re-query, the tick at 6 s gives 3 and takes the branch below, and a tick
            // reaching 10 ends with the timeout.
            if (msg.what == pairHideDialog) {
                //循环10次 防止连接异常 一直转圈
                count++
                if (count >= 10) {
                    count = 0
                    //连接如果成功正常是由 查询参数 关闭
                    if (operationMac != unPairMac) {
                        showDefaultMsg(getString(R.string.operation_timeout))
                        DialogUtils.getInstances().close()
                    }
                } else if (count == 3) {
                    // obj is set only by the 10024 handler when the device reports status 0, so
                    // this branch means the last reply said offline; an empty message from
                    // connectBle or onConnectSuccess, never replaced by such a reply, leads to a
                    // reconnect instead.
                    if (msg.obj is Byte) {
                        IdsLog.d("xzx", "连续三次查询电池为离线状态 更新ui")
                        val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
                        if (connectBle != null) {
                            connectBle.isConnect = false
                            // Removed and re-inserted so the paired entry sits at index 0; when it
                            // is not listed, a placeholder using the MAC as its name is inserted
                            // there.
                            bleData.remove(connectBle)
                            //将当前连接电池置顶显示
                            bleData.add(0, connectBle)
                        } else {
                            val deviceBean = BleDeviceBean(0, connectedMac, connectedMac)
                            deviceBean.isConnect = false
                            bleData.add(0, deviceBean)
                        }
                        mAdapter.setNewData(bleData)
                        DialogUtils.getInstances().close()
                    } else {
                        //重连
                        sendEmptyMessageDelayed(reconnectBle, 2000)
                        // The GATT callback is detached first, then the shared device is
                        // disconnected; the reconnect goes through lastConnectMac, not this device
                        // object.
                        BleManager.getInstance().removeConnectGattCallback(BluetoothUtil.getInstance().bleDevice)
                        IdsLog.d("xzx", "断开蓝牙显示屏1")
                        BleManager.getInstance().disconnect(BluetoothUtil.getInstance().bleDevice)
                    }
                } else {
                    IdsLog.d("xzx", "定时发送查询配对状态(在线离线) " + count + " ")
                    // Ticks below 10 other than 3 re-send the query and post the next tick; a
                    // 10024 reply arriving meanwhile removes or replaces this pending message.
                    BleUtils.queryPairBytes()
                    sendEmptyMessageDelayed(pairHideDialog, 2000)
                }
            } else if (msg.what == hideDialog2) {
                DialogUtils.getInstances().close()
                IdsLog.d("xzx", "关闭动画 hideDialog2")
                val intent = Intent(this@ScreenListActivity2, ScanBleDevicesActivity::class.java)
                intent.putExtra("SCAN_TYPE", false)
                startActivity(intent)
                finishActivity()
            } else if (msg.what == reconnectBle) {
                IdsLog.d("xzx", "显示屏重连2")
                // When lastConnectMac is empty, no reconnect is tried and nothing further is
                // posted.
                if (!TextUtils.isEmpty(lastConnectMac)) {
                    BleManager.getInstance().connect(
                        lastConnectMac,
                        getBleGattCallback()
                    )
                }
            } else if (msg.what == refreshQueryPairWhat) {
                // Fires when startScanBle's query got no 10024 reply within 3000 ms.
                refreshQueryPair = false
                if (connectedMac != unPairMac) {
                    val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
                    if (connectBle != null) {
                        bleData.remove(connectBle)
                        connectBle.isConnect = false
                        bleData.add(0, connectBle)
                        mAdapter.setNewData(bleData)
                    }
                    IdsLog.d("xzx", "刷新时查询配对指令响应超时了: $connectedMac")
                    //查询配对超时
                    count = 3
                    sendEmptyMessageDelayed(reconnectBle, 2000)
                    BleManager.getInstance().removeConnectGattCallback(BluetoothUtil.getInstance().bleDevice)
                    IdsLog.d("xzx", "断开蓝牙显示屏2")
                    BleManager.getInstance().disconnect(BluetoothUtil.getInstance().bleDevice)
                }
            }
        }
    }

    /**
     * Shared by both scan modes; isGoScanCode chooses whether a result is matched against scanMac
     * or appended to the list.
     */
    private val bleScanCallback: BleScanCallback = object : BleScanCallback() {
        override fun onScanStarted(success: Boolean) {
            IdsLog.i("xzx", " ScreenListActivity onScanStarted :$success")
        }

        override fun onScanning( bleDevice: BleDevice) {
            IdsLog.i("xzx", "ScreenListActivity scan :${bleDevice.name} -- ${bleDevice.isDeviceType}")
            // In scan-code mode only the device whose MAC or name came from the QR code matters, and the
            // list is not extended.
            if (isGoScanCode) {
                if (TextUtils.isEmpty(scanMac)) return
                //相同地址连接
                if ((scanMac.equals(bleDevice.mac, true) || scanMac == bleDevice.name) && bleDevice.isDeviceType) {
                    BleManager.getInstance().cancelScan()
                    bleData.forEach { it.isConnect = false }
                    mAdapter.setNewData(bleData)
                    operationMac = bleDevice.mac
                    operationName = bleDevice.name ?: ""
                    connectBle(bleDevice.mac)
                    scanMac = ""
                }
            } else{
                if (bleDevice.isDeviceType) {
                    // Results are posted to the UI thread before bleData and the adapter are
                    // touched.
                    runOnUiThread {
                        val ble = BleDeviceBean(
                            bleDevice.rssi,
                            bleDevice.name,
                            bleDevice.mac
                        )
                        bleData.add(ble)
                        mAdapter.setNewData(bleData)
                    }
                }
        }
        }

        override fun onScanFinished(scanResultList: List<BleDevice>?) {
            IdsLog.e("xzx", "ScreenListActivity onScanFinished :count = $count")
            // Closes the dialog after a normal scan, or after a code scan that found nothing; a
            // code scan with results leaves it open for the pairing onScanning started. While
            // count is 1 or 2, closing is left to the tick loop.
            if (!isGoScanCode ||(scanResultList == null || scanResultList.isEmpty())) {
                if (count != 1 && count != 2) {
                    DialogUtils.getInstances().close()
                    IdsLog.d("xzx", "关闭动画 onScanFinished")
                }
            }

            // Reset on every finish, so later onScanning calls append to the list again.
            isGoScanCode = false
        }
    }

    /**
     * Used only for reconnects started by the reconnectBle message.
     */
    private val bleGattCallback: BleGattCallback = object : BleGattCallback() {
        override fun onStartConnect() {
            IdsLog.d("xzx", "重连显示屏 onStartConnect")
        }

        override fun onConnectFail(
            bleDevice: BleDevice?,
            exception: BleException?
        ) {
            IdsLog.d("xzx", "重连显示屏 onConnectFail")
        }

        override fun onConnectSuccess(
            bleDevice: BleDevice,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            IdsLog.d("xzx", "重连显示屏 onConnectSuccess")
            //保存连接设备,开启数据监听
            BluetoothUtil.getInstance().bleDevice = bleDevice
            SPUtils.getInstance().put("BluetoothName", bleDevice.name)
            SPUtils.getInstance().put("BluetoothMac", bleDevice.mac)
            // Notifications are opened before the query so the 10024 reply can arrive; the tick
            // posted next continues from the current count, which is not reset here.
            BluetoothUtil.getInstance().openNotify(bleDevice)
            BleUtils.queryPairBytes()
            mHandler.sendEmptyMessageDelayed(pairHideDialog, 2000)
        }

        override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            IdsLog.d("xzx", "重连显示屏 onDisConnected")
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: BluetoothListsAdapter
    /**
     * True from reading a QR result until the scan it started finishes; it changes both the scan
     * rule and onScanning.
     */
    private var isGoScanCode = false
    /**
     * Every scan rule built in startSearchScanRule restricts results to devices advertising this
     * service.
     */
    private val serviceUuids = arrayOf(
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    )

    override fun attachLayoutRes() = R.layout.activity_screen_list_avtivity2

    override fun initView(savedInstanceState: Bundle?) {
        //取消扫描
        BleManager.getInstance().cancelScan();
        // Read once here; only the reconnectBle branch uses it.
        lastConnectMac = SPUtils.getInstance().getString("BluetoothMac", "")
        // A worker thread waits 900 ms, sends a query-pair command, waits 500 ms more, then starts
        // the scan on the UI thread, so the query is already out before the list is rebuilt.
        Thread {
            SystemClock.sleep(900)
            BleUtils.queryPairBytes()
            SystemClock.sleep(500)
            runOnUiThread {
                startScanBle();
            }
        }.start()

        findViewById<ImageView>(R.id.iv_top_back).setImageResource(R.drawable.ic_top_back)
        clTitleLayout = findViewById(R.id.cl_title_layout)
        tvTip = findViewById(R.id.tv_tip)
        val ivBack = findViewById<ImageView>(R.id.iv_top_back)
        ivBack.setOnClickListener { back() }
        val ivRefresh = findViewById<ImageView>(R.id.iv_refresh)
        // Refresh rescans and re-checks the paired entry through startScanBle.
        ivRefresh.setOnClickListener { startScanBle() }
        val tvTitle = findViewById<TextView>(R.id.tv_top_title)
        if (IdsLog.DEBUG_SAVE) {
            tvTitle.text = getString(R.string.display_screen) + "-07-13 13:45"
        } else {
            tvTitle.text = getString(R.string.display_screen)
        }
        tvName = findViewById(R.id.tv_name)
        tvMac = findViewById(R.id.tv_mac)
        initConnectName()
        val ivScreen = findViewById<ImageView>(R.id.iv_screen)
        ivScreen.setOnClickListener {
        }

        // 扫码获取mac地址连接电池
        val ivScan = findViewById<ImageView>(R.id.iv_scan)
        ivScan.setOnClickListener {
            // The scanner opens only once the camera permission is held; a denial leaves the
            // screen unchanged.
            if (PermissionX.isGranted(this, Manifest.permission.CAMERA)) {
                // launcher is assigned in initData; its result handler parses the code and starts
                // the filtered scan.
                launcher.launch(Intent(this, ZbarCodeScanActivity::class.java))
            } else {
                PermissionX.init(this)
                    .permissions(Manifest.permission.CAMERA)
                    .request { allGranted: Boolean, grantedList: List<String?>?, deniedList: List<String?>? ->
                        if (allGranted) {
                            launcher.launch(Intent(this, ZbarCodeScanActivity::class.java))
                        }
                    }
            }
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mAdapter = BluetoothListsAdapter(R.layout.item_scan_ble, bleData)
        recyclerView.adapter = mAdapter
        // connectedMac is still empty here; it is pushed again whenever a pair or query reply
        // changes it.
        mAdapter.setPairMac(connectedMac)

        mAdapter.setOnItemChildClickListener { _, _, position ->
            val bleDeviceBean = bleData[position]
            operationPos = position
            //当前已有已连接电池
            if (connectedMac.isNotEmpty() && unPairMac != connectedMac) {
                //点击的是已连接电池
                if (bleDeviceBean.mac == connectedMac) {
                    showDefaultMsg(resources.getString(R.string.already_connected))
                } else { //点击的是未连接电池
                    DialogUtils.getInstances().shawLoginDialogs(this@ScreenListActivity2, true)
                    // Online flags are cleared before pairing a different entry; the next online
                    // query reply sets the flag again through showConnectStatus.
                    bleData.forEach { it.isConnect = false }
                    mAdapter.setNewData(bleData)
                    operationMac = bleDeviceBean.mac
                    operationName = if (bleDeviceBean.name != null) bleDeviceBean.name else ""
                    connectBle(bleDeviceBean.mac)
                }
            } else {//未有已连接电池
                // Without a current pairing, the list flags are left as they are.
                DialogUtils.getInstances().shawLoginDialogs(this@ScreenListActivity2, true)
                operationMac = bleDeviceBean.mac
                operationName = if (bleDeviceBean.name != null) bleDeviceBean.name else ""
                connectBle(bleDeviceBean.mac)
            }
        }
    }

    override fun initData() {
        // The lateinit launcher is read by the scan icon's click handler, so it must be assigned
        // before that tap.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val codeString = data?.getStringExtra("codedResult")
                IdsLog.d("xzx", "codeString:$codeString")
                var s: String = if (TextUtils.isEmpty(codeString)) "" else codeString!!.trim()
                // A 12-character code is taken as a bare MAC and split into six pairs, e.g.
                // A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6. Any other length is used unchanged, and
                // startSearchScanRule treats it as a name unless it is already in colon form.
                if (s.length == 12) {
                    val substring1 = s.substring(0, 2)
                    val substring2 = s.substring(2, 4)
                    val substring3 = s.substring(4, 6)
                    val substring4 = s.substring(6, 8)
                    val substring5 = s.substring(8, 10)
                    val substring6 = s.substring(10, 12)
                    s = "$substring1:$substring2:$substring3:$substring4:$substring5:$substring6"
                }
                operationMac = s
                operationName = operationMac
                // isGoScanCode must be set before the rule is built, because startSearchScanRule
                // adds the MAC or name filter only when it is true. scanMac must be set before
                // scan so onScanning can match.
                isGoScanCode = true
                startSearchScanRule(operationMac)
                scanMac = operationMac
                BleManager.getInstance().scan(bleScanCallback)
                DialogUtils.getInstances().shawLoginDialogs(this, true)
            }
        }
    }

    /**
     * Replaces the BleManager scan rule with the service filter, no auto connect and a 3000 ms
     * timeout, plus one filter from searchStr in code-scan mode. Example: AB:CD:EF:01:23:45
     * matches the pattern and filters by MAC, while ABC filters by name.
     */
    private fun startSearchScanRule(searchStr: String) {
        val builder = BleScanRuleConfig.Builder()
        builder.setServiceUuids(serviceUuids)
            .setAutoConnect(false)
            .setScanTimeOut(3000)
        if (isGoScanCode) { //按扫码结果搜索
            if (!TextUtils.isEmpty(searchStr)) {
                val regex = "^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$"
                if (searchStr.matches(regex.toRegex())) {
                    builder.setDeviceMac(searchStr)
                } else {
                    builder.setDeviceName(true, searchStr)
                }
            }
        }
        val scanRuleConfig = builder.build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    private lateinit var tvName: TextView
    private lateinit var tvMac: TextView
    private lateinit var tvTip: TextView
    private lateinit var clTitleLayout: ConstraintLayout
    private lateinit var launcher: ActivityResultLauncher<Intent>
    /**
     * Runs on the main thread, so the handler, adapter and shared fields are changed there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusMsg(eventBusMsg: EventBusMsg?) {
        if (eventBusMsg == null) return
        when (eventBusMsg.msgCode) {
            // pair[3] holds the result of the pair command.
            10025 -> {     //配对返回
                val pair = eventBusMsg.msgbyte
                IdsLog.d("xzx", "配对响应: " + HexConvert.byte2HexMacStr(pair, pair.size))
                if (pair[3].toInt() == 0) { //成功
                    // A successful pair sent with unPairMac clears connectedMac, stops the ticks,
                    // closes the dialog and rescans.
                    if (operationMac == unPairMac) { //解除配对
                        mHandler.removeMessages(pairHideDialog)
                        DialogUtils.getInstances().close()
                        IdsLog.d("xzx", "关闭动画 PAIR_MAC_BACK")
                        connectedMac = ""
                        connectedName = ""
                        mAdapter.setPairMac(connectedMac)
                        startScanBle()
                    } else {//连接成功
                        // connectedMac takes the requested MAC only on success; on failure it
                        // keeps its previous value and the tick loop carries on.
                        connectedMac = operationMac
                        mAdapter.setPairMac(connectedMac)
                        connectedName = operationName
                    }
                } else {
                    showDefaultMsg("连接失败!")
                }
            }
            10024 -> {  //查询配对返回
                val query = eventBusMsg.msgbyte
                IdsLog.d(
                    "xzx",
                    "查询配对响应: " + HexConvert.byte2HexMacStr(query, query.size) + " " + " 重查次数" + count + " --operationMac : " + operationMac + "  **end"
                )
                //第4到第9字节为已配对的mac
                val bytes = byteArrayOf(query[4], query[5], query[6], query[7], query[8], query[9])
                // Byte 10 is the status: 0 keeps polling, and any other value counts as online.
                val connectStatus = query[10]
                connectedMac = HexConvert.byte2HexMacStr(bytes, 6)
                // The last character of the converted string is dropped before it is compared with
                // unPairMac and with list MACs.
                connectedMac = connectedMac.substring(0, connectedMac.length - 1)
                mAdapter.setPairMac(connectedMac)
                // A reply holding unPairMac triggers a fresh scan.
                if (connectedMac == unPairMac) {
                    startScanBle()
                } else if (refreshQueryPair) {
                    mHandler.removeMessages(refreshQueryPairWhat)
                    refreshQueryPair = false
                    notifyStatus(connectStatus)
                    IdsLog.d("xzx", "刷新时查询配对指令响应: $operationMac")
                } else {
                    // The replacement tick carries the status byte in obj, so if count reaches 3
                    // the handler marks the entry offline instead of reconnecting.
                    if (connectStatus.toInt() == 0){//继续定时查询配对状态
                        mHandler.removeMessages(pairHideDialog) //先移除上次
                        val msg = Message()
                        msg.what = pairHideDialog
                        msg.obj = connectStatus
                        mHandler.sendMessageDelayed(msg, 2000)
                    }else {
                        // Online: the loop stops, and showConnectStatus adds or flags the entry.
                        count = 0
                        DialogUtils.getInstances().close()
                        IdsLog.d("xzx", "关闭动画 QUERY_PAIR_MAC_BACK")
                        mHandler.removeMessages(pairHideDialog)
                        showConnectStatus()
                    }
                }
            }
            Constant_xx.MSG_APP_BLE_NOTIFY_SUCCESS -> {
                // The query is sent 800 ms after notifications are enabled.
                mHandler.postDelayed({ BleUtils.queryPairBytes() }, 800)
            }
            else -> {}
        }
    }

    /**
     * 更改已连接电池状态
     */
    private fun notifyStatus(connectStatus: Byte) {
        // Nothing changes when connectedMac is unPairMac or not in bleData; otherwise status 0
        // clears the online flag and any other value sets it.
        if (connectedMac != unPairMac) {
            val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
            IdsLog.d("xzx", "Adapter更新电池状态: " + connectBle?.mac + "--" + connectStatus)
            if (connectBle != null) {
                connectBle.isConnect = connectStatus.toInt() != 0
                mAdapter.setNewData(bleData)
            }
        }
    }

    /**
     * 连接蓝牙
     */
    private fun connectBle(mac: String) {
        //标记连接后显示屏无响应情况  查询配对完成后重置
        count = 0
        IdsLog.d("xzx", "连接新电池,重置 count 计数")
        // Any pending tick is replaced and count restarts at 0, so a new pairing gets the full
        // sequence; the tick is posted before the pair command is sent.
        mHandler.removeMessages(pairHideDialog)
        mHandler.sendEmptyMessageDelayed(pairHideDialog, 2000)
        BleUtils.pairBytes(mac)
    }

    /**
     * 开始扫描蓝牙
     */
    private fun startScanBle() {
        // A scan still running would refuse this one after the list below is cleared.
        BleManager.getInstance().cancelScan()
        // An empty search string leaves the rule without a MAC or name filter, even in code-scan
        // mode.
        startSearchScanRule("")
        BleManager.getInstance().scan(bleScanCallback)
        DialogUtils.getInstances().shawLoginDialogs(this, true)

        // The paired entry is looked up before clearing, so it remains the only item until new
        // results arrive.
        val connectBle = AppUtils.getConnectBle(bleData, connectedMac)
        bleData.clear()
        mAdapter.setNewData(bleData)
        if (connectBle != null) {
            bleData.add(connectBle)
            mAdapter.setNewData(bleData)
            // operationMac takes the paired MAC only when nothing was selected yet.
            if (operationMac.isEmpty()) {
                operationMac = connectBle.mac
            }
            // The pairing tick loop stops. refreshQueryPair sends the next 10024 reply to
            // notifyStatus, and without one within 3000 ms refreshQueryPairWhat marks the entry
            // offline and reconnects.
            mHandler.removeMessages(pairHideDialog)
            refreshQueryPair = true
            BleUtils.queryPairBytes()
            mHandler.removeMessages(refreshQueryPairWhat)
            //超时未响应则重连
            mHandler.sendEmptyMessageDelayed(refreshQueryPairWhat, 3000)
        }
    }

    /**
     * 查询到显示屏存在,将其添加到列表并刷新,如果已存在响应的电池,则将其连接状态设置为连接
     */
    private fun showConnectStatus() {
        // A paired MAC missing from the list is appended at the end, with the MAC as its name and
        // flagged online; an existing entry is flagged online in place.
        val haveBle = AppUtils.isHaveBle(bleData, connectedMac)
        if (!haveBle) {
            IdsLog.d("xzx", "查询到已配对电池,如不存在列表则加入列表")
            val deviceBean = BleDeviceBean(0, connectedMac, connectedMac)
            deviceBean.isConnect = true
            bleData.add(deviceBean)
            mAdapter.setNewData(bleData)
        } else {
            AppUtils.getConnectBle(bleData, connectedMac).isConnect = true
            mAdapter.setNewData(bleData)
        }
    }

    /**
     * 设置设备名称和Mac地址
     */
    private fun initConnectName() {
        //设置连接蓝牙名称
        if (BluetoothUtil.getInstance().bleDevice != null) {
            // Shows the device held in BluetoothUtil; when it is null, the labels are left
            // untouched.
            tvName.text = BluetoothUtil.getInstance().bleDevice.name
            tvMac.text = BluetoothUtil.getInstance().bleDevice.mac
        }
    }

    override fun useEventBus() = true

    /**
     * Exposed for the handler's reconnectBle branch.
     */
    fun getBleGattCallback() = bleGattCallback

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        back()
    }

    /**
     * Stops the tick loop, detaches the callback, disconnects the shared device and clears it from
     * BluetoothUtil. It then leaves through hideDialog2 after 1000 ms rather than finishing at
     * once.
     */
    private fun back() {
        mHandler.removeMessages(pairHideDialog)
        BleManager.getInstance().removeConnectGattCallback(BluetoothUtil.getInstance().bleDevice)
        BleManager.getInstance().disconnect(BluetoothUtil.getInstance().bleDevice)
        BluetoothUtil.getInstance().bleDevice = null
        DialogUtils.getInstances().shawLoginDialogs(this, false)
        mHandler.sendEmptyMessageDelayed(hideDialog2, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending tick, reconnect and hideDialog2 message so none of them runs after
        // the screen is gone.
        mHandler.removeCallbacksAndMessages(null)
        launcher.unregister()
    }

    /**
     * Filled only in initView from the saved BluetoothMac value.
     */
    private var lastConnectMac = ""
}
