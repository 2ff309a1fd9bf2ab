/*
 * Connects the app to a battery device over Bluetooth LE through FastBle and turns the device's
 * notifications into replies to queued commands. Callers hand commands to send, which puts them
 * into cmdQueue and into a waiting list keyed by command string; CommandRunThread writes the queue
 * head, waits out its response timeout, and then rewrites or drops it. readData joins notified
 * fragments into one frame, checks it against the head command, and passes it to every waiting
 * entity through ResponseAsyncTask on a single-thread executor, whose callbacks run on the main
 * thread. The monitor of cmdQueue is the lock that send, readData, setBleDevice and the thread
 * share. Six-byte FF AA frames are status reports that become EventBus messages without touching
 * the queue, and a separate pass-through path (writeData, mDataQueue, penetrateData) writes raw
 * bytes and rewrites the head of mDataQueue on a 3-second timer.
 */
package com.zalretro.little_elephant.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSBaseInfoCMDEntity;
import com.zalretro.little_elephant.entity.BMSBatteryVoltageCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BleCommand;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.eventbus.EventBusMsg;
import com.zalretro.little_elephant.ui.fragment.NowFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

/**
 * Normally used through getInstance; the instance holds the command pipeline, while the device,
 * pass-through queue and log buffer are static and shared by every instance.
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";
    public static Map<String, Boolean> appLastConnectBelMap = new HashMap<>();//每一个APP连接的蓝牙
    public static boolean isCanAutoConnect = true;//是否能够自动连接
    private BMSBaseInfoCMDEntity baseInfoCMDEntity;//基本信息实体
    private BMSBatteryVoltageCMDEntity voltageCMDEntity;//电池电压的实体
    public Context context;
    /**
     * Head is the command currently in flight; readData and CommandRunThread both look only at
     * peek(), so order here is send order minus merged duplicates.
     */
    public LinkedBlockingQueue<BMSCommandEntity> cmdQueue;
    private Thread mCommandRunThread;
    /**
     * Static, so setting it on any instance changes the device that every instance writes to.
     */
    public static BleDevice mbleDevice;
    /**
     * Pass-through queue: its head is what the 3-second timers write again; writeData drops the
     * head when it is called without a device or data.
     */
    public static Queue<byte[]> mDataQueue = new LinkedList<>();
    public static String QueueTag;
    private volatile static BluetoothUtil mInstance;
    /**
     * Keyed by getCmdApiStr; each list holds every entity that asked for the same command while it
     * was pending, and all of them get the one reply.
     */
    public  HashMap<String, ArrayList<BMSCommandEntity>> cmdWaitingList= new HashMap<>();
    /**
     * Reassembly buffer for a reply split over several notifications; writeData resets it to an
     * empty array, and completion, failure and timeout set it to null.
     */
    public byte[] readContent = new byte[0];
    /**
     * One thread, so ResponseAsyncTask bodies run one at a time in the order they were submitted.
     */
    public ExecutorService responseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Service and characteristics on the device: replies arrive by notify on uuid_readChara, and
     * all writes go to uuid_char.
     */
    public static final String uuid_service="0000ff00-0000-1000-8000-00805f9b34fb";
    public static final String uuid_readChara="0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String uuid_char="0000ff02-0000-1000-8000-00805f9b34fb";
    /**
     * Shared by writeDataToDevice and writeData, so a newer successful write cancels the older
     * write's retry timer.
     */
    private CountDownTimer penetrateTimeCount;
    /**
     * Log buffer that every write path and the timeout/resend branches append to.
     */
    public static StringBuffer TestLine = new StringBuffer("测试读取指令---\n");
    /**
     * Set false by writeData; a pass-through timer only resends while it is still false when the
     * timer expires.
     */
    public static boolean penetrateData = true;
    //构造为私有对象
    private BluetoothUtil() {
        // The singleton gets its queue here; the public constructor below leaves cmdQueue null
        // until setBleDevice creates it, and send locks on cmdQueue, so setBleDevice has to run
        // first on such an instance.
        if (cmdQueue == null) {
            cmdQueue = new LinkedBlockingQueue<>();
        }
    }
    public BluetoothUtil(Context context) {
        this.context = context;
    }

    //设置基本信息实体
    public void setBaseInfoCMDEntity(BMSBaseInfoCMDEntity baseInfoCMDEntity) {
        this.baseInfoCMDEntity = baseInfoCMDEntity;
    }

    //获取基本信息实体
    public BMSBaseInfoCMDEntity getBaseInfoCMDEntity() {
        // Created lazily so callers never get null here, unlike getVoltageCMDEntity, which returns
        // null until a setter runs.
        if(baseInfoCMDEntity==null){
            baseInfoCMDEntity = new BMSBaseInfoCMDEntity();
        }
        return baseInfoCMDEntity;
    }

    //设置电池电压实体类
    public void setVoltageCMDEntity(BMSBatteryVoltageCMDEntity cmdEntity) {
        this.voltageCMDEntity = cmdEntity;
    }

    //获取电池电压实体类
    public BMSBatteryVoltageCMDEntity getVoltageCMDEntity() {
        return voltageCMDEntity;
    }




    //设置蓝牙
    public BleDevice setBleDevice(BleDevice bleDevice) {
        // Recreates any pipeline part that is null, so this method also serves as the initializer
        // for instances that lack them.
        if(cmdQueue==null){
            cmdQueue = new LinkedBlockingQueue<>();
        }
        if(cmdWaitingList==null){
            cmdWaitingList = new HashMap<>();
        }
        if(responseExecutor==null){
            responseExecutor = Executors.newSingleThreadExecutor();
        }
        // Switching devices clears the queue and waiting lists, so no pending command is matched
        // against the new device's replies; the commands given up get fail, as after a time-out
        // (BMSRealTimeService re-arms its sampling on it). A null device also clears the password
        // and app-key flags.
        BleUtils.isCheckRootPsw = false;
        // Runs under the same lock as send and the command thread, so no command can be queued or
        // timed out halfway through the reset; the clearing happens even when the same device is
        // passed again.
        synchronized (cmdQueue) {
            for (ArrayList<BMSCommandEntity> waitList : cmdWaitingList.values()) {
                for (BMSCommandEntity entity : waitList) {
                    entity.readComplete();
                }
                // Null data makes each waiter's ICMDResponse.fail receive RESPONSE_TIMEOUT; the
                // lists are handed to the tasks before cmdWaitingList.clear(), so the tasks still
                // hold them.
                new ResponseAsyncTask(null, waitList, this).executeOnExecutor(responseExecutor);
            }
            cmdQueue.clear();
            cmdWaitingList.clear();
        }
        // The device is swapped only after the old queue is emptied, so a write issued by the
        // command thread after this point carries only commands sent from now on.
        mbleDevice = bleDevice;
        if(bleDevice==null){
            BleUtils.secondPswStatus = false;
            BleUtils.isHaveAppKey = false;
        }
        return bleDevice;
    }

    public BleDevice getBleDevice() {
        return mbleDevice;
    }


    //双重检查锁定---单例
    public static BluetoothUtil getInstance() {
        // Double-checked locking; mInstance is volatile, so a thread that sees it non-null also
        // sees the fully built object.
        if (mInstance == null) {//第一次空值判断
            synchronized (BluetoothUtil.class) { //锁住类
                if (mInstance == null) {    //第二次空值判断
                    mInstance = new BluetoothUtil();
                }
            }
        }
        return mInstance;
    }
    //判断一下蓝牙是否连接（只检查设备是否为空）
    public boolean isBleConnected(){
        try {
            // Only checks whether a device object is set, not the link state; use isMacConnected
            // to ask BleManager.
            if(getBleDevice() == null){
                return false;
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
    public static boolean isMacConnected(String macaddress){
        boolean result = false;
        try {
            // Any exception from BleManager is reported as not connected.
            result = BleManager.getInstance().isConnected(macaddress);
        }catch (Exception e){
            result = false;
        }
        return result;
    }

    //打开通知--接收数据---这个接收数据不打开通知就不行
    public void openNotify(BleDevice bleDevice){
        // Every notification on uuid_readChara goes to readData, so replies are only seen after
        // this subscription succeeds.
        BleManager.getInstance().notify(
                bleDevice,
                uuid_service,
                uuid_readChara,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {

                        IdsLog.d("xzx","打开通知操作成功: ");
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        IdsLog.d("--BleActivity","打开通知操作失败: ");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        IdsLog.i(TAG,"onCharacteristicChanged : "+HexConvert.byte2HexStr(data,data.length));
                        // Runs for each fragment; readData does the joining and matching.
                        readData(data);
                    }
                });
    }

    public static boolean checkposition(byte[] source,byte[] des){
        // Returns exactly what NowFragment.compereByteArray returns.
        if(NowFragment.compereByteArray(source,des)){
            return true;
        }else {
            return false;
        }
    }
    //------- 设备返回验证 帧尾计算 --------------------
    public static byte[] ResDatacheckSum( char Head,byte[] CMD,int length){//指令----进行命令字节的 求和
        // Sums CMD as unsigned bytes and adds (length + Head) & 0xFF; for CMD {0x01, 0x02}, length
        // 3 and Head 0x10 the total is 3 + 19 = 22 (0x16).
        int checksum = 0;//累加和
        for (int i = 0; i < CMD.length; i++) {
            checksum += (CMD[i] & 0xFF);// 按无符号字节累加,避免被当成负数
        }
        // The total goes through CommonUtil.intToByteArray, and only that array's last element is
        // returned, wrapped in a one-element array.
        byte[] checksumbytes = CommonUtil.intToByteArray(checksum + ((length + Head) & 0xff));//int型转换数组
        //取数组的倒数2个值
        byte checksumbyte0 = checksumbytes[checksumbytes.length - 2];//一个byte
        byte checksumbyte1 = checksumbytes[checksumbytes.length-1];//一个byte

        byte[] useA = new byte[1];
        useA[0] = Byte.valueOf(checksumbyte1);
        return useA;

    }

    //比较字节数组
    public static boolean contrastByteArray(byte[] sourceByte,byte[] desByte) {
        boolean isTo = false;
        // Empty arrays never compare equal: {} with {} gives false, while {1,2} with {1,2} gives
        // true; a null argument throws NullPointerException.
        if (sourceByte.length == 0 || desByte.length == 0) {
            return isTo;
        }
        if (sourceByte.length != desByte.length) {
            return isTo;
        }

        // Lengths are already equal here, so the double bound only repeats the length check.
        for (int i = 0; i < sourceByte.length && i < desByte.length; i++) {
            if (sourceByte[i] != desByte[i])
                return isTo;
        }
        isTo = true;
        return isTo;
    }
    public byte[] getContent(byte ret[]) {//切分数据   第四个字节开始  从4-倒数第三个的长度
        // Drops a 4-byte head and a 3-byte tail: a 10-byte frame yields bytes 4 to 6; an input
        // shorter than 7 bytes throws IllegalArgumentException.
        byte temp[] = Arrays.copyOfRange(ret, 4, ret.length - 3);
        return temp;
    }
    public byte[] getInfoContent(byte ret[]) {//切分数据   第六个字节开始  从6-倒数第三个的长度
        // Same cut with a 6-byte head: a 12-byte frame yields bytes 6 to 8; an input shorter than
        // 9 bytes throws IllegalArgumentException.
        byte temp[] = Arrays.copyOfRange(ret, 6, ret.length - 3);
        return temp;
    }
    //打开indicate
        public void openIndicate(BleDevice bleDevice){
            // Subscribes to the same characteristic as openNotify, but data received here is only
            // logged and never reaches readData.
            BleManager.getInstance().indicate(
                    bleDevice,
                    uuid_service,
                    uuid_readChara,
                    new BleIndicateCallback() {

                        @Override
                        public void onIndicateSuccess() {
                            IdsLog.d("BleActivity","indicate打开通知操作成功: ");
                        }

                        @Override
                        public void onIndicateFailure(final BleException exception) {
                            IdsLog.d("BleActivity","indicate打开通知操作成功: ");
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            IdsLog.d("BleActivity","indicate接到通知: "+BleCommand.byte2HexStr(data,data.length));
                        }
                    });
        }


    //关闭indicate
     public void closeIndicate(BleDevice bleDevice){
        // Stops the indicate subscription; closeNotify stops the notify one on the same
        // characteristic.
        BleManager.getInstance().stopIndicate(
                bleDevice,
                uuid_service,
                uuid_readChara);
     }
    //关闭通知--接收数据---
    public void closeNotify(BleDevice bleDevice){
        BleManager.getInstance().stopNotify(
                bleDevice,
                uuid_service,
                uuid_readChara);
    }

    /**
     * Pass-through write that neither clears penetrateData nor resets readContent, so its retry
     * timer resends only if a prior writeData left penetrateData false.
     */
    public void writeDataToDevice(byte[] data){
        Log.d("xzx","发送数据: "+HexConvert.byte2HexStr(data,data.length));
        BleManager.getInstance().write(
                getBleDevice(),
                uuid_service, //服务UUID
                uuid_char, //写操作UUID
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        IdsLog.d("BluetoothUtil","current: "+current+"--"+total);
                        // Each success cancels the pending timer first, so only one 3-second
                        // resend is armed at a time across both pass-through writers.
                        if (penetrateTimeCount != null) {
                            penetrateTimeCount.cancel();
                        }
                        // Fires once after 3000 ms (the 500 ms ticks do nothing); it writes
                        // mDataQueue.peek() through writeData, which arms another timer, so
                        // resends repeat every 3 s until penetrateData is true or the queue is
                        // empty.
                        penetrateTimeCount = new CountDownTimer(3000,500){
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                //超时未收到回复则重新发送队列头部的数据
                                if(!penetrateData){
                                    Date date = new Date();
                                    SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                                    TestLine.append("发送--重新justWrite："+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length)+"\n"+"---重新发送mDataQueue："+BleCommand.byte2HexStr(data,data.length)+"\n");
                                    // Sends the current head of mDataQueue rather than the data
                                    // this write carried, so the retry follows the queue.
                                    writeData(mbleDevice,mDataQueue.peek());
                                }
                            }
                        };
                        penetrateTimeCount.start();
                        //使用justWrite 可以看到实际写入的数据，如果做了分包，那么可以看到拆分的每一个包的数据。
                        Date date = new Date();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送--justWrite："+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length)+"\n"+"---mDataQueue："+BleCommand.byte2HexStr(data,data.length)+"\n");
                        IdsLog.d("BleActivity","justWrite: "+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length));
                    }
                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Date date = new Date();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送数据到设备失败："+sdf.format(date)+"--"+BleCommand.byte2HexStr(data,data.length)+"\n");
                        IdsLog.d("BleActivity","justWrite err: 发送数据到设备失败"+exception.getDescription());
                    }
                });
    }
    public void writeDataToDevice2(byte[] data){
        // Passes false for splitting, so data goes out as one packet; the result is only logged
        // and no retry timer is armed.
        BleManager.getInstance().write(
                getBleDevice(),
                uuid_service, //服务UUID
                uuid_char, //写操作UUID
                data,
                false, //false: 表示不分包直接传输
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        //使用justWrite 可以看到实际写入的数据，如果做了分包，那么可以看到拆分的每一个包的数据。
                        Date date = new Date();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        IdsLog.d("BleActivity","justWrite: "+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length));
                    }
                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Date date = new Date();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送数据到设备失败："+sdf.format(date)+"--"+BleCommand.byte2HexStr(data,data.length)+"\n");
                        IdsLog.d("BleActivity","justWrite err: 发送数据到设备失败"+exception.getDescription());
                    }
                });
    }

    //设置MTU是最大传输单元 是指一种通信协议的某一层上面所能通过的最大数据包大小。
    public void setMtu(int mtu){
        // Applies to the device currently set; the outcome is only logged and nothing here waits
        // for it.
        BleManager.getInstance().setMtu(getBleDevice(), mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                IdsLog.d("BleActivity","j设置MTU失败"+exception.getDescription());
            }

            @Override
            public void onMtuChanged(int mtu) {
                IdsLog.d("BleActivity","设置MTU成功: "+mtu);
            }
        });
    }

    //存入发送队列
    public boolean send(BMSCommandEntity entity) {
        // Reuses the response already stored on the entity.
        return send(entity, entity.getCMDResponse());
    }

    //存入发送队列
    public boolean send(BMSCommandEntity command, ICMDResponse response) {
        // The response is attached before any lock, so an entity merged into an existing waiting
        // list still carries its own callback.
        command.setCmdResponse(response);
        synchronized (cmdQueue) {
            // A command string that is already pending is not queued or written again: the entity
            // joins that waiting list (skipped when an equal entity is there) and shares the
            // reply.
            if (cmdWaitingList!=null && cmdWaitingList.containsKey(command.getCmdApiStr())) {
                try {
                    if (!cmdWaitingList.get(command.getCmdApiStr()).contains(command)) {
                        cmdWaitingList.get(command.getCmdApiStr()).add(command);
                    }
                }catch (NullPointerException e){

                }
                cmdQueue.notifyAll();
                return true;
            }
            // The thread is started lazily on the first new command and only once; if it ends
            // after an interrupt the field stays set and no new thread is started.
            if (mCommandRunThread == null) {
                mCommandRunThread = new CommandRunThread(this);
                mCommandRunThread.start();
            }
            command.getCmdApi();
            // A fresh list starts with only this command, so cmdWaitingList holds exactly one list
            // per queued command string.
            ArrayList<BMSCommandEntity> cmdList = new ArrayList<BMSCommandEntity>();//跟着命令标识走的等待清单
            cmdList.add(command);
            if(cmdWaitingList!=null){
                cmdWaitingList.put(command.getCmdApiStr(), cmdList);
            }
            // notifyAll wakes CommandRunThread from its queue.wait(), so a command sent to an
            // empty queue is written at once.
            cmdQueue.add(command);//写数据到发送队列
            cmdQueue.notifyAll();//唤醒等待队列的线程
            return true;
        }
    }

    public void writeData(BleDevice bleDevice,byte[] data){
        // An empty label becomes "-->" in the log.
        writeData("",bleDevice,data);
    }
    public void writeData(String str, BleDevice bleDevice,byte[]data){
        if(TextUtils.isEmpty(str)){
            str = "-->";
        }
        // Without a device or data nothing is written, and the head of mDataQueue is dropped so
        // later resends move on to the next entry.
        if(bleDevice==null || data==null ||data.length==0){
            IdsLog.d("--BleActivity","指令未发送被返回--: ");
            TestLine.append("指令未发送被返回--: \n");
            mDataQueue.poll();
            return;
        }
        // Marks the pass-through reply as pending; the timer armed after a successful write
        // resends only while this stays false.
        penetrateData = false;
        // Starts reassembly from empty; the empty array is what readData appends fragments to
        // while the head command is not waiting for a frame head.
        readContent = new byte[0];

        Date date = new Date();
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        TestLine.append("发送--writeData："+str+sdf.format(date)+"\n");
        BleManager.getInstance().write(
                bleDevice,
                uuid_service, //服务UUID
                uuid_char, //写操作UUID
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        IdsLog.d("BleActivity","current: "+current+"--"+total);
                        if (penetrateTimeCount!=null) {
                            penetrateTimeCount.cancel();
                        }
                        // start() returns the timer itself, so the field holds the running timer
                        // and a later success can cancel it.
                        penetrateTimeCount = new CountDownTimer(3000,500) {
                            public void onTick(long millisUntilFinished) {

                            }
                            public void onFinish() {
                                //超时未收到回复则重新发送队列头部的数据
                                if(!penetrateData){
                                    Date date = new Date();
                                    SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                                    TestLine.append("发送--重新justWrite："+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length)+"\n"+"---重新发送mDataQueue："+BleCommand.byte2HexStr(data,data.length)+"\n");
                                    // A null head makes the recursive call take the no-data
                                    // branch, which ends the resend chain.
                                    writeData(mbleDevice,mDataQueue.peek());
                                }
                            }
                        }.start();
                        //使用justWrite 可以看到实际写入的数据，如果做了分包，那么可以看到拆分的每一个包的数据。

                        Date date = new Date();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送--justWrite："+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length)+"\n"+"---mDataQueue："+BleCommand.byte2HexStr(data,data.length)+"\n");
                        IdsLog.d("BleActivity","justWrite: "+sdf.format(date)+"--"+BleCommand.byte2HexStr(justWrite,justWrite.length));
                    }
                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Date date = new Date();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                        TestLine.append("发送数据到设备失败："+sdf.format(date)+"--"+BleCommand.byte2HexStr(data,data.length)+"\n");
                        IdsLog.d("BleActivity","justWrite err: 发送数据到设备失败"+exception.getDescription());
                    }
                });
    }

    //处理设备返回的数据
    public void readData(byte[] data){
        IdsLog.i("xzx","   read:"+HexConvert.byte2HexStr(data,data.length));

        //主动上报
        if(data.length==6&&data[0]==(byte) 0xFF&&data[1]==(byte) 0xAA){
            if(data[2]==(byte) 0x15){
                // Result 0x00 requests a random value through BleUtils.getRandom; 0x01 and 0x02
                // also set isHaveAppKey but post failure events instead.
                if(data[4]==(byte) 0x00) {
                    BleUtils.getRandom();
                    BleUtils.isHaveAppKey = true;
                }else if(data[4]==(byte) 0x01) {
                    BleUtils.isHaveAppKey = true;
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.APP_KEY_CHECK_FAILED));
                }else if(data[4]==(byte) 0x02){
                    BleUtils.isHaveAppKey = true;
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_NO_EXITS));
                }
            }else if(data[2]==(byte) 0x16){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_SET_SUCCESS));
                }else if(data[4]==(byte) 0x01){
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_SET_FAILED));
                }else {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_SET_TIMEOUT));
                }
            }else if(data[2]==(byte) 0x17){
                // The whole frame travels with the event so the receiver can read the random value
                // from it.
                EventBus.getDefault().post(new EventBusMsg(Constant_xx.MSG_APP_BLE_GET_RANDOM,"{}",data));
            }else if(data[2]==(byte) 0x18){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_OK));
                }else if(data[4]==(byte) 0x01) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_FAILED));
                }else if(data[4]==(byte) 0x02) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_NO_EXITS));
                }
            }else if(data[2]==(byte) 0x19){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_MODIFY_SUCCESS));
                }else if(data[4]==(byte) 0x01) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.FIRST_LEVEL_PSW_MODIFY_FAILED));
                }
            }else if(data[2]==(byte) 0x1B){//二级密码状态
                if(data[4]==(byte) 0x00) {
                    BleUtils.secondPswStatus = true;
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.SECOND_LEVEL_PSW_OK));
                }else if(data[4]==(byte) 0x01) {
                    BleUtils.secondPswStatus = false;
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.SECOND_LEVEL_PSW_FAILED));
                }
            }else if(data[2]==(byte) 0x1D){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.ROOT_LEVEL_PSW_OK,"{}",data));
                }else if(data[4]==(byte) 0x01) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.ROOT_LEVEL_PSW_FAILED,"{}",data));
                }
            }else if(data[2]==(byte) 0x22){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.BASE_APP_KEY_SUCCESS));
                }else if(data[4]==(byte) 0x01) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.BASE_APP_KEY_FAILED));
                }
            }else if(data[2]==(byte) 0x23){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.CLEAN_PSW_SUCCESS));
                }else if(data[4]==(byte) 0x01) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.CLEAN_PSW_FAILED));
                }
            }else if(data[2]==(byte) 0x1A){
                if(data[4]==(byte) 0x00) {
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.SECOND_LEVEL_PSW_SET_SUCCESS));
                }else if(data[4]==(byte) 0x01){
                    EventBus.getDefault().post(new EventBusMsg(Constant_xx.SECOND_LEVEL_PSW_SET_FAILED));
                }
            }
            return;
        }

        // userReadContent is the frame under test: the fresh fragment when a head restarts
        // reading, or the grown buffer otherwise.
        byte[] userReadContent = readContent;
        // Only the head command can receive this frame; with an empty queue the fragment is
        // dropped.
        BMSCommandEntity entity = cmdQueue.peek();
        if (entity == null) {
            return;
        }
        //数据可能分包到达：读到帧头时重新开始，否则拼接到已读数据后面
        if ((data[0]==(byte)0xDD||data[0]==(byte)0xFF)&&entity.readState == 1) {// 读到帧头就重置
            entity.startRead();//开始读取
            readContent = data;
            userReadContent = data;
        }else{
            // In readState 1 a fragment without a frame head is ignored, so stray bytes cannot
            // start a frame.
            if (entity.readState == 1) {
                return;
            }else {
                // After completion, failure or timeout readContent is null, so further fragments
                // are dropped until writeData or a frame head resets it.
                if(readContent==null){
                    return;//读取完成后为null
                }
                // Grows the buffer by the fragment's length: 20 buffered bytes plus a 14-byte
                // fragment give 34.
                int pos = readContent.length;
                readContent = Arrays.copyOf(readContent, pos + data.length);
                System.arraycopy(data, 0, readContent, pos, data.length);
                userReadContent = readContent;
            }
        }

        //不满足最低长度，重新来
        if (userReadContent.length < 4) {
            return;
        }

        // Byte 3 is the payload length; a 0xDD frame adds 7 bytes and a 0xFF frame adds 5, so a
        // 0xDD frame with length 0x1B must total 34 bytes, and anything shorter, or longer,
        // returns and waits.
        int BMSReceiveLen = userReadContent[3] & 0xFF;//数据体长度 获取返回数据的长度
        int BMSFrameLen = 7;//BMS帧除数据体外的长度
        //0xFF帧除数据体外的长度
        int czmlFrameLen = 5;
        if (userReadContent[0] == (byte) 0xDD) {//帧头
            BMSFrameLen = 7;
        }
        else if(userReadContent[0] == (byte)0xff) {
            BMSFrameLen = czmlFrameLen;
        }


        //未到读取的长度即退出
        if (userReadContent.length != BMSFrameLen + BMSReceiveLen) {
            return;
        }

        String cmdString = entity.getCmdApiStr() ;

        IdsLog.i(TAG, "读& 写 send:" + cmdString + "   read:" + HexConvert.byte2HexStr(userReadContent,userReadContent.length));

        // The checksum is computed before locking; the head is checked again under the lock
        // because CommandRunThread may have timed it out and removed it meanwhile.
        boolean valiChecksum = entity.checkSum(userReadContent);
        synchronized (cmdQueue) {
            if (cmdQueue.peek() != entity) {
                return;
            }
            // Removing the list here means a later send with the same key starts a new command
            // instead of joining one that has been answered.
            ArrayList<BMSCommandEntity> waitList = cmdWaitingList.remove(entity.getCmdApiStr());// 将该命令对应的等待清单移除
            if (valiChecksum) {
                entity.setResonseStatus(BMSCommandEntity.RESPONSE_SUCCESS);
                // The frame is copied before readComplete sets readContent to null, and the copy
                // is what every waiting entity parses.
                new ResponseAsyncTask(Arrays.copyOfRange(readContent, 0, readContent.length), waitList, this).executeOnExecutor(responseExecutor);
                readComplete();
            } else {
                // 校验不通过
                IdsLog.i(TAG, "校验失败:"+ HexConvert.byte2HexStr(readContent,readContent.length));
                // An empty array, not null, makes the waiters fail with RESPONSE_DATA_ERROR rather
                // than RESPONSE_TIMEOUT.
                new ResponseAsyncTask(new byte[0], waitList, this).executeOnExecutor(responseExecutor);
                // readFailed also drops the head command, so a frame failing the checksum is not
                // retried here. The waiting task is given an empty array instead of data.
                readFailed();
            }
            // Wakes CommandRunThread so it sends the next head at once instead of waiting out the
            // old timeout.
            cmdQueue.notifyAll();
        }
    }

    // 读完成，移出队列，返回移出的对象给调用者处理，
    public BMSCommandEntity readComplete() {
        // Nulling the buffer makes readData drop trailing fragments until the next frame head.
        readContent = null;
        // Uses remove(), which throws NoSuchElementException on an empty queue, so callers must
        // know a head exists; readFailed checks first.
        BMSCommandEntity entity = cmdQueue.remove();
        entity.readComplete();
        return entity;
    }

    /**
     * Like readComplete but tolerates a missing or empty queue and then returns null.
     */
    public BMSCommandEntity readFailed() {
        readContent = null;
        BMSCommandEntity entity = null;
        if (cmdQueue != null && cmdQueue.size() > 0) {
            entity = cmdQueue.remove();
            entity.readComplete();
            IdsLog.i(TAG, "read failed:" + entity.getCmdApiStr());
        }
        return entity;
    }

    /**
     * 发送线程: writes the head of cmdQueue to the board (FF00/FF02) and marks it sent. When no
     * reply has completed it within the entity's response timeout, the head is written again as
     * long as cmdTryEnable allows; then it is dropped and its waiting entities get fail.
     */
    static class CommandRunThread extends Thread {
        private final BluetoothUtil util;

        CommandRunThread(BluetoothUtil util) {
            this.util = util;
        }

        @Override
        public void run() {
            // Captures the queue once, so the thread keeps serving this queue even if the field is
            // reassigned.
            LinkedBlockingQueue<BMSCommandEntity> queue = util.cmdQueue;
            while (true) {
                try {
                    // Every decision runs under the queue monitor; queue.wait releases it, so send
                    // and readData can work while the thread sleeps.
                    synchronized (queue) {
                        BMSCommandEntity entity = queue.peek();
                        if (entity == null) {
                            queue.wait();
                            continue;
                        }
                        // A new entity, or one whose earlier exchange ended, has its retry count
                        // reset before the first write.
                        if (entity.readState == BMSCommandEntity.COMMAND_SENDABLE
                                || entity.readState == BMSCommandEntity.READ_STATE_END) {
                            entity.clearCmdTry();
                            entity.cmdTryEnable();
                            write(entity);
                            continue;
                        }
                        // Time left before a resend: sent at 10000 ms with a 3000 ms timeout, at
                        // 11200 ms it waits 1800 ms; send or readData may wake it early.
                        long wait = entity.lastSendTime + entity.getResponseTimeout() - System.currentTimeMillis();
                        if (wait > 0) {
                            queue.wait(wait);
                        } else if (entity.cmdTryEnable()) {
                            TestLine.append("超时重发：" + entity.getCmdApiStr() + "\n");
                            // Rewrites the same entity while cmdTryEnable still reports tries
                            // left.
                            write(entity);
                        } else {
                            IdsLog.i(TAG, "timeout:" + entity.getCmdApiStr());
                            // With tries used up the head is dropped and the buffer cleared, and
                            // its whole waiting list gets fail with RESPONSE_TIMEOUT through null
                            // data.
                            queue.remove();
                            entity.readComplete();
                            entity.setResonseStatus(BMSCommandEntity.RESPONSE_TIMEOUT);
                            util.readContent = null;
                            new ResponseAsyncTask(null, util.cmdWaitingList.remove(entity.getCmdApiStr()), util)
                                    .executeOnExecutor(util.responseExecutor);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good.
                    return;
                }
            }
        }

        private void write(BMSCommandEntity entity) {
            // startSend runs even when no device is set, so the entity is treated as sent and
            // later goes through the timeout path.
            entity.startSend();
            byte[] data = entity.getCmdApi();
            TestLine.append("发送--cmd：" + HexConvert.byte2HexStr(data, data.length) + "\n");
            BleDevice device = util.getBleDevice();
            if (device == null) {
                return;
            }
            // The write result is only logged; retries are driven by the response timeout, not by
            // write failures.
            BleManager.getInstance().write(device, uuid_service, uuid_char, data, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    IdsLog.d(TAG, "cmd write failed: " + exception.getDescription());
                }
            });
        }
    }

    /**
     * Hands one reply frame (empty when the checksum failed, null when the command timed out) to every
     * entity waiting for it: setResponseSrcDatas and formatParams off the main thread, then
     * ICMDResponse success, or fail, on the main thread.
     */
    static class ResponseAsyncTask extends AsyncTask<Void, Void, boolean[]> {
        private final byte[] data;
        private final ArrayList<BMSCommandEntity> waitList;

        ResponseAsyncTask(byte[] data, ArrayList<BMSCommandEntity> waitList, BluetoothUtil util) {
            this.data = data;
            // A null list becomes empty, so a command with no waiters produces no callbacks.
            this.waitList = waitList == null ? new ArrayList<BMSCommandEntity>() : waitList;
        }

        @Override
        protected boolean[] doInBackground(Void... voids) {
            // One flag per waiting entity; it stays false for null or empty data and for entities
            // whose parsing throws.
            boolean[] ok = new boolean[waitList.size()];
            for (int i = 0; i < ok.length; i++) {
                BMSCommandEntity entity = waitList.get(i);
                // Null or empty data skips parsing, so every waiter fails.
                if (data == null || data.length == 0) {
                    continue;
                }
                try {
                    entity.setResponseSrcDatas(data);
                    // The reply arrived with a valid checksum: success, whatever formatParams
                    // returns (BLENameCMDEntity and BMSTransferCMDEntity always return false).
                    entity.formatParams(data);
                    ok[i] = true;
                } catch (Exception e) {
                    IdsLog.i(TAG, "formatParams failed:" + entity.getCmdApiStr() + " " + e);
                }
            }
            return ok;
        }

        @Override
        protected void onPostExecute(boolean[] ok) {
            // Runs on the main thread after doInBackground, in the same order as the waiting list.
            for (int i = 0; i < ok.length; i++) {
                BMSCommandEntity entity = waitList.get(i);
                ICMDResponse response = entity.getCMDResponse();
                // Entities without a response are skipped, though they were still parsed above.
                if (response == null) {
                    continue;
                }
                if (ok[i]) {
                    response.success(entity, entity.getResponseStatus());
                } else {
                    // Null data means timeout (from the command thread or a device change); an
                    // empty array or a parse exception gives RESPONSE_DATA_ERROR.
                    response.fail(entity, data == null ? BMSCommandEntity.RESPONSE_TIMEOUT : BMSCommandEntity.RESPONSE_DATA_ERROR);
                }
            }
        }
    }
}
