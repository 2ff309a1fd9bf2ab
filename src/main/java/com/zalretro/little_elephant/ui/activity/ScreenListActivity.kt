/*
 * Shows whether a display screen is paired over BLE and lets the user pair it, unpair it, or find
 * one by scanning or by reading a code. At start a background thread requests the bind list and
 * queries the pairing state. EventBus messages on the main thread then update connectedMac, the
 * permission flags and the bind list, and switch the view between a scan list and a paired-device
 * panel. Each pair or unpair request arms a handler message that re-queries the pairing every 2000
 * ms and runs back() after 10 firings. back() disconnects and, one second later, opens
 * ScanBleDevicesActivity and finishes.
 */
package com.zalretro.little_elephant.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.qrcode.zbar.ZbarCodeScanActivity

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig
import com.google.gson.Gson
import com.zalretro.little_elephant.R
import com.zalretro.little_elephant.adapter.BluetoothListsAdapter
import com.zalretro.little_elephant.app.Constant_xx
import com.zalretro.little_elephant.entity.BindDeviceListBean
import com.zalretro.little_elephant.entity.BleDeviceBean
import com.zalretro.little_elephant.eventbus.EventBusMsg
import com.zalretro.little_elephant.socket.BleInfoUpdateHelper
import com.zalretro.little_elephant.ui.base.BaseActivity
import com.zalretro.little_elephant.util.BaseUtils
import com.zalretro.little_elephant.util.BleUtils
import com.zalretro.little_elephant.util.BluetoothUtil
import com.zalretro.little_elephant.util.CauseUtils
import com.zalretro.little_elephant.util.DialogUtils
import com.zalretro.little_elephant.util.HexConvert
import com.zalretro.little_elephant.util.IdsLog
import com.permissionx.guolindev.PermissionX

import java.util.ArrayList
import java.util.UUID

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class ScreenListActivity : BaseActivity()  {

    /**
     * True while a scan started from a scanned code is running. It switches onScanning to
     * match-and-pair mode and makes startSearchScanRule add a MAC or name filter. onScanFinished
     * clears it.
     */
    private var isGoScanCode = false
    private lateinit var tvDeviceName: TextView
    private lateinit var tvDeviceMac: TextView

    /**
     * Set from data.controlStatus of a 122 or 123 message. Together with the bind list it decides
     * whether the iv_link click may unpair.
     */
    private var isBleAuth = false
    /**
     * These two only record that a 122/123 or 132 reply has arrived. Once either is true, a
     * refused unpair shows the no-permission text instead of re-requesting.
     */
    private var isQuery122Auth = false
    private var isQuery132Auth = false


    private lateinit var tvStatus: TextView
    private lateinit var ivDeviceStatus: ImageView
    private lateinit var ivLink: ImageView


    private lateinit var tvTip: TextView
    private lateinit var clTitleLayout: ConstraintLayout
    private lateinit var clPairLayout: ConstraintLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: BluetoothListsAdapter

    private lateinit var launcher:ActivityResultLauncher<Intent>

    private lateinit var tvName: TextView
    private lateinit var tvMac: TextView

    /**
     * The list the adapter shows. onScanning appends to it and showDisConnectStatus clears it
     * before each new scan.
     */
    private var bleData: ArrayList<BleDeviceBean> = ArrayList()
    /**
     * Counts hideDialog firings. It is reset to 0 on a confirmed pairing reply, on an unpair
     * click, and when it reaches 10.
     */
    private var conunt = 0
    /**
     * Taken from the MAC bytes of each 10024 reply, or copied from operationMac on a successful
     * 10025 reply. When it equals unPairMac the scan list is shown; otherwise the paired panel is
     * shown.
     */
    private var connectedMac = ""
    private var connectedName = ""
    /**
     * operationMac and operationName hold the target of the last pair request, or unPairMac for an
     * unpair. A successful 10025 reply uses operationMac to tell the two cases apart.
     */
    private var operationPos = -1
    private var operationMac = ""
    private var operationName = ""
    /**
     * Passed to unpairBytes and compared against replies to mean "no device paired"; only equality
     * with it is used.
     */
    private val unPairMac = "00:00:00:00:00:00"


    /**
     * Match target in code-scan mode. It is cleared after the first match so later scan results do
     * not start a second pair.
     */
    private var scanMac = ""



    /**
     * Handler message codes: hideDialog drives the re-query loop and hideDialog2 the delayed
     * navigation in back().
     */
    private val hideDialog = 101
    private val hideDialog2 = 102


    /**
     * bindList holds the parsed entries of the last successful 132 reply. bindListString keeps
     * that reply's raw JSON, which the iv_link click also searches as plain text for the shown
     * MAC.
     */
    private val bindList: ArrayList<BindDeviceListBean.DataBean> = ArrayList()
    private var bindListString = ""

    /**
     * The only service UUID the scan rule filters on.
     */
    private val serviceUuids = arrayOf(
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    )


    /**
     * Created while the activity is constructed, so it runs on the looper of that thread.
     */
    private val mHandler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == hideDialog) {
                // If nothing resets conunt, firings 1 to 9 each send a query and re-arm 2000 ms
                // later. Firing 10 calls back(), about 20 s after the first arm.
                conunt += 1
                if (conunt >= 10) {
                    conunt = 0
                    back()
                } else {
                    IdsLog.d("xzx", "定时发送查询配对状态(在线离线) $conunt ")
                    BleUtils.queryPairBytes()
                    sendEmptyMessageDelayed(hideDialog, 2000)
                }
            } else if (msg.what == hideDialog2) {
                // Runs 1000 ms after back(), so the dialog stays visible while the disconnect
                // calls run.
                DialogUtils.getInstances().close()
                startActivity(Intent(this@ScreenListActivity, ScanBleDevicesActivity::class.java))
                finishActivity()
            }
        }
    }

    private val bleScanCallback: BleScanCallback = object : BleScanCallback() {
        override fun onScanStarted(success: Boolean) {
            IdsLog.i("xzx", " ScreenListActivity onScanStarted :$success" )
        }
        // Without a code scan, each report with isDeviceType is appended to the list. In code-scan
        // mode only a device whose MAC matches scanMac (ignoring case), or whose name equals it,
        // is accepted; the scan then stops and a pair is sent.
        override fun onScanning(bleDevice: BleDevice) {
            IdsLog.i("xzx", "ScreenListActivity scan :"+bleDevice.name+" -- "+bleDevice.isDeviceType)
            if (isGoScanCode){
                if (!TextUtils.isEmpty(scanMac) && (scanMac.equals(bleDevice.mac, true) || scanMac == bleDevice.name) && bleDevice.isDeviceType){
                    BleManager.getInstance().cancelScan()
                    connectBle(bleDevice.mac)
                    scanMac=""
                }
            }else{
                if (bleDevice.isDeviceType) {
                    // The list and adapter are changed on the UI thread.
                    runOnUiThread {
                        val bleDeviceBean = BleDeviceBean(bleDevice.rssi, bleDevice.name,bleDevice.mac)
                        bleData.add(bleDeviceBean)
                        mAdapter.setNewData(bleData)
                    }

                }
            }
        }
        override fun onScanFinished(scanResultList: List<BleDevice>) {
            IdsLog.i("xzx", "ScreenListActivity onScanFinished :"+scanResultList.size )
            // In code-scan mode with results, the dialog stays open for the pairing that follows;
            // the pairing reply handling closes it.
            if(!isGoScanCode||scanResultList.size==0){
                DialogUtils.getInstances().close()
            }
            isGoScanCode = false
        }
    }


    override fun initView(savedInstanceState: Bundle?) {
        // Stops any scan still running before this screen sets its own scan rule.
        BleManager.getInstance().cancelScan()

        // The bind-list request and the pairing query are sent 500 ms and then a further 400 ms
        // later, one after the other.
        Thread {
            SystemClock.sleep(500)
            BleInfoUpdateHelper.getInstance().requestBindList()

            SystemClock.sleep(400)
            BleUtils.queryPairBytes()
        }.start()

        findViewById<ImageView>(R.id.iv_top_back).setImageResource(R.drawable.ic_top_back)
        clTitleLayout=findViewById(R.id.cl_title_layout)
        clPairLayout=findViewById(R.id.cl_pair_layout)
        tvTip=findViewById(R.id.tv_tip)
        ivLink=findViewById(R.id.iv_link)
        ivDeviceStatus=findViewById(R.id.iv_device_status)
        tvStatus=findViewById(R.id.tv_status)
        tvDeviceName=findViewById(R.id.tv_device_name)
        tvDeviceMac=findViewById(R.id.tv_device_mac)

        findViewById<ImageView>(R.id.iv_top_back).setOnClickListener {
            back()
        }
        if (IdsLog.DEBUG_SAVE) {
            findViewById<TextView>(R.id.tv_top_title).text =
                getString(R.string.display_screen) + "-05-27 16:30"
        } else {
            findViewById<TextView>(R.id.tv_top_title).text = getString(R.string.display_screen)
        }
        tvName=findViewById(R.id.tv_name)
        tvMac=findViewById(R.id.tv_mac)
        initConnectName()


        findViewById<ImageView>(R.id.iv_link).setOnClickListener {
            if(BaseUtils.isFastDoubleClick()){
                return@setOnClickListener
            }

            // isAuto becomes true when the displayed MAC matches a bindList entry or appears
            // anywhere in the raw 132 JSON text.
            var isAuto =false
            for (mBindList in bindList){
                if(mBindList.macAddr==tvDeviceMac.text.toString().trim()){
                    isAuto=true
                }
            }

            if(bindListString.contains(tvDeviceMac.text.toString().trim())){
                isAuto=true
            }
            IdsLog.d("xzx", "断开配对isAuto: $isAuto -- isBleAuth: $isBleAuth")
            // Unpair path: operationMac is set to unPairMac so a successful 10025 reply clears the
            // connection, and conunt restarts the retry budget.
            if(isAuto||isBleAuth) {
                disConnectBle(unPairMac)
                operationMac= unPairMac
                conunt=0
            }else{
                // If a permission or bind-list reply has already arrived, the user is refused.
                // Otherwise both requests are sent again and a network error is shown.
                if(isQuery122Auth||isQuery132Auth){
                    showDefaultMsg(getString(R.string.no_operation_permission))
                }else{
                    BleInfoUpdateHelper.getInstance().requestBindList()
                    SystemClock.sleep(500)
                    BleInfoUpdateHelper.getInstance().queryDevicePermissions(connectedMac)
                    showDefaultMsg(getString(R.string.net_error))
                }
            }

        }

        findViewById<ImageView>(R.id.iv_screen).setOnClickListener {
        }

        findViewById<ImageView>(R.id.iv_scan).setOnClickListener {
            // The code scanner opens only once the CAMERA permission is granted; a denied request
            // does nothing.
            if (PermissionX.isGranted(this, Manifest.permission.CAMERA)) {
                launcher.launch(Intent(this, ZbarCodeScanActivity::class.java))
            } else {
                PermissionX.init(this)
                    .permissions(Manifest.permission.CAMERA)
                    .request { allGranted, _, _ ->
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
        // With a device paired, tapping that device unpairs it and tapping any other shows the
        // already-connected message. With none paired, the tapped device is paired and remembered
        // as the operation target.
        mAdapter.setOnItemChildClickListener { _, _, position ->
            DialogUtils.getInstances().shawLoginDialogs(this, true)
            val bean: BleDeviceBean = bleData[position]
            operationPos = position
            if (connectedMac.isNotEmpty() && unPairMac != connectedMac) {
                if (bean.mac == connectedMac) {
                    disConnectBle(unPairMac)
                    operationMac=unPairMac
                } else {
                    DialogUtils.getInstances().close()
                    showDefaultMsg(resources.getString(R.string.txt_connect_already))
                }
            } else {
                connectBle(bean.mac)
                operationMac = bean.mac
                operationName = bean.name
            }
        }


    }

    override fun initData() {
        // Handles the scanner result: the trimmed "codedResult" extra becomes the target MAC or
        // name for a filtered scan.
        launcher=registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            if (it.resultCode==RESULT_OK){
                val codeString=it.data?.getStringExtra("codedResult")
                IdsLog.d("xzx", "codeString:$codeString")
                var comCodeString=if (TextUtils.isEmpty(codeString)) {
                    ""
                } else{
                    codeString?.trim()
                }
                if (comCodeString != null) {
                    // 12位无分隔符的MAC转换为 XX:XX:XX:XX:XX:XX 格式
                    if (comCodeString.length==12){
                        val one=comCodeString.substring(0,2)
                        val two=comCodeString.substring(2,4)
                        val three=comCodeString.substring(4,6)
                        val four=comCodeString.substring(6,8)
                        val five=comCodeString.substring(8,10)
                        val six=comCodeString.substring(10,12)
                        comCodeString="$one:$two:$three:$four:$five:$six"
                    }
                    operationMac = comCodeString
                    operationName =  comCodeString
                    // isGoScanCode must be set before startSearchScanRule; otherwise the rule is
                    // built without the MAC or name filter.
                    isGoScanCode = true
                    startSearchScanRule(comCodeString)
                    scanMac = comCodeString
                    BleManager.getInstance().scan(bleScanCallback)
                    DialogUtils.getInstances().shawLoginDialogs(this, true)
                }
            }
        }
    }

    /**
     * Builds a rule with the service UUID filter, no auto connect and a 3000 ms timeout. In
     * code-scan mode a non-empty value is used as a MAC filter when it has the form of six
     * colon-separated hex pairs, and as a name filter otherwise.
     */
    private fun startSearchScanRule(searchStr:String) {
        val config: BleScanRuleConfig
        val builder = BleScanRuleConfig.Builder()
            .setServiceUuids(serviceUuids)
            .setAutoConnect(false)
            .setScanTimeOut(3000)
        if (isGoScanCode) {
//            扫描条形码
            if (!TextUtils.isEmpty(searchStr)) {
                if (Regex("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$").matches(searchStr)) {
                    builder.setDeviceMac(searchStr)
                } else {
                    builder.setDeviceName(true, searchStr)
                }
            }
        }
        config = builder.build()
        BleManager.getInstance().initScanRule(config)
    }

    override fun attachLayoutRes(): Int {
        return R.layout.activity_screen_list_avtivity
    }


    override fun useEventBus(): Boolean {
        return true
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBusMsg(event: EventBusMsg?) {
        // Handles only the message codes below; any other msgCode is ignored.
        if (event == null) {
            return
        }

        when (event.msgCode) {

            122,123->{
                isQuery122Auth=true
                val jsonObject = JSONObject(event.msg.toString())
                // Reads data.controlStatus from the message JSON.
                isBleAuth = jsonObject.getJSONObject("data").getBoolean("controlStatus")
            }
            132 -> {
                isQuery132Auth=true
                val jsonObject = JSONObject(event.msg.toString())
                // bindListString is replaced even when the status is not 1. In that case bindList
                // keeps its previous entries and the cause for "code" is shown.
                bindListString= event.msg.toString()
                val result = jsonObject.getInt("status")
                if (result == 1) {
                    val utilBean: BindDeviceListBean = Gson().fromJson(
                        event.msg.toString(),
                        BindDeviceListBean::class.java
                    )
                    bindList.clear()
                    bindList.addAll(utilBean.data)
                } else {
                    showDefaultMsg(CauseUtils.getCauseStr(jsonObject.getInt("code")))
                }
            }
            Constant_xx.MSG_APP_BLE_NOTIFY_SUCCESS -> {
                // Queries the pairing state 800 ms after the notify-success message.
                mHandler.postDelayed({ BleUtils.queryPairBytes() }, 800)
            }
            10024->{
                val msgbyte = event.msgbyte
                IdsLog.d("xzx", "查询配对响应: ${HexConvert.byte2HexMacStr(msgbyte, msgbyte.size)}  重查次数$conunt ")

                // Reads bytes 4 to 9 as the paired MAC and byte 10 as the online flag, so the
                // reply must be at least 11 bytes long.
                val macByte = byteArrayOf(
                    msgbyte[4],
                    msgbyte[5],
                    msgbyte[6],
                    msgbyte[7],
                    msgbyte[8],
                    msgbyte[9]
                )
                val onLineByte = msgbyte[10]
                connectedMac = HexConvert.byte2HexMacStr(macByte, 6)
                // Removes the last character of the string from byte2HexMacStr before it is
                // compared with unPairMac and other MAC strings.
                connectedMac = connectedMac.substring(0, connectedMac.length - 1)
                IdsLog.d("xzx", "查询配对响应2: $operationMac")
                if(connectedMac==unPairMac){
                    showDisConnectStatus()
                }else{
                    // If the device is offline and no unpair is pending, the next query is
                    // re-armed for 2000 ms later. Otherwise the loop stops: the counter is reset
                    // and the dialog is closed.
                    if (onLineByte.toInt()==0&&(operationMac != unPairMac || TextUtils.isEmpty(operationMac))) {
                        mHandler.removeMessages(hideDialog)
                        mHandler.sendEmptyMessageDelayed(hideDialog, 2000)
                    }else{
                        conunt=0
                        DialogUtils.getInstances().close()
                        mHandler.removeMessages(hideDialog)

                    }

                    // Device permissions are asked for after each such reply until a 122/123 reply
                    // sets isQuery122Auth.
                    if(!isQuery122Auth){
                        SystemClock.sleep(500)
                        BleInfoUpdateHelper.getInstance().queryDevicePermissions(connectedMac)
                    }
                    showConnectStatus(onLineByte.toInt())
                }
            }
            10025->{
                val msgbyte = event.msgbyte
                IdsLog.d("xzx", "配对响应: ${HexConvert.byte2HexMacStr(msgbyte, msgbyte.size)}")
                // A zero in byte 3 counts as success. An unpair success clears the connection and
                // goes back to scanning; a pair success stores the target. The panel itself is
                // refreshed by the next 10024 reply.
                if (msgbyte[3].toInt() == 0) {
                    if (operationMac == unPairMac) {
                        mHandler.removeMessages(hideDialog)
                        DialogUtils.getInstances().close()
                        connectedMac = ""
                        connectedName = ""
                        showDisConnectStatus()
                    } else {
                        connectedMac = operationMac
                        connectedName = operationName
                    }
                } else {
                    showDefaultMsg("连接失败!")
                }
            }
        }
    }

    /**
     * The retry timer is armed before the pair bytes are sent, so the state is re-queried even if
     * no reply comes.
     */
    private fun connectBle(mac: String) {
        mHandler.removeMessages(hideDialog)
        mHandler.sendEmptyMessageDelayed(hideDialog, 2000)
        BleUtils.pairBytes(mac)

    }

    private fun disConnectBle(mac: String) {
        mHandler.removeMessages(hideDialog)
        mHandler.sendEmptyMessageDelayed(hideDialog, 2000)
        BleUtils.unpairBytes(mac)
    }

    /**
     * List mode: shows the scan views, empties the list, and resets the rule. Passing "" means no
     * MAC or name filter is added. It then starts a scan, and onScanFinished closes the dialog
     * when the scan ends.
     */
    private fun showDisConnectStatus(){
        tvTip.visibility=View.VISIBLE
        clTitleLayout.visibility=View.VISIBLE
        recyclerView.visibility=View.VISIBLE
        clPairLayout.visibility=View.GONE
        bleData.clear()
        mAdapter.setNewData(bleData)
        startSearchScanRule("")
        BleManager.getInstance().scan(bleScanCallback)
        DialogUtils.getInstances().shawLoginDialogs(this, true)
    }


    /**
     * Panel mode: a 0 is shown as offline ("离线") with the link icon, and any other value as online
     * ("在线").
     */
    private fun showConnectStatus(connectStatus:Int){
        tvTip.visibility=View.GONE
        clTitleLayout.visibility=View.GONE
        recyclerView.visibility=View.GONE
        clPairLayout.visibility=View.VISIBLE
        when(connectStatus){
            0->{
                ivLink.setImageResource(R.mipmap.link)
                ivDeviceStatus.setImageResource(R.mipmap.off_line)
                tvStatus.text="离线"
                tvStatus.setBackgroundResource(R.drawable.shape_gry_radius_180dp)
            }
            else->{
                ivLink.setImageResource(R.mipmap.bluetooth_ic)
                ivDeviceStatus.setImageResource(R.mipmap.online)
                tvStatus.text="在线"
                tvStatus.setBackgroundResource(R.drawable.shape_blue_radius_180dp)
            }
        }
        // Falls back to the MAC when no name is known, for example after a code scan or a restart.
        tvDeviceName.text=if(TextUtils.isEmpty(connectedName)) connectedMac else connectedName
        tvDeviceMac.text=connectedMac
    }

    /**
     * Fills tvName and tvMac from BluetoothUtil's bleDevice when one is set.
     */
    private fun initConnectName() {
        if(BluetoothUtil.getInstance().bleDevice!=null){
            tvName.text = BluetoothUtil.getInstance().bleDevice.name
            tvMac.text = BluetoothUtil.getInstance().bleDevice.mac
        }
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Reached both from the back actions and after the 10th failed re-query. It stops the retry
     * loop, disconnects, and schedules the navigation.
     */
    private fun back() {
        mHandler.removeMessages(hideDialog)
        BleManager.getInstance().disconnect(BluetoothUtil.getInstance().bleDevice)
        BleManager.getInstance().disconnectAllDevice()
        DialogUtils.getInstances().shawLoginDialogs(this, false)
        mHandler.sendEmptyMessageDelayed(hideDialog2, 1000)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending message, including a hideDialog2 queued by back(), so a destroy
        // within that second skips the navigation.
        mHandler.removeCallbacksAndMessages(null)
        launcher.unregister()
    }


}
