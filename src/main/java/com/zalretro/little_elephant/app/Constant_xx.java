/*
 * Gathers shared constants: preference keys, integer message codes passed between the BLE layer
 * and screens, battery type values, intent extra keys, socket command codes, and system property
 * keys that override server addresses. It also holds two mutable static objects, bmsDataBean and
 * NowsingleVoltageBeanList, which act as shared state readable and replaceable from any class.
 * Because all codes are plain ints, a handler tells messages apart only by value, so a new code
 * must not reuse one already handled by the same receiver.
 */
package com.zalretro.little_elephant.app;

import com.zalretro.little_elephant.db.BmsBaseInfoBean;
import com.zalretro.little_elephant.entity.ResistanceItemBean;

import java.util.ArrayList;
import java.util.List;

public class Constant_xx {
    /**
     * Keys for the SPUtils store; XXApplication reads SP_KEY_Log at startup to set the saved-log
     * switch.
     */
    public static final String SP_KEY_UserName = "sp_key_user_name";
    public static final String SP_KEY_UserPwd = "sp_key_user_pwd";
    public static final String SP_KEY_UserPhone = "sp_key_user_phone";
    public static final String SP_KEY_UserEmail = "sp_key_user_email";
    public static final String SP_KEY_UserToken = "sp_key_user_token";
    public static final String SP_KEY_Log = "SP_KEY_Log";
    public static final String SP_KEY_BLE_Auth = "sp_key_ble_auth";
    public static final String SP_KEY_BLE_BindDevice = "sp_key_ble_bindstate";
    public static final String SP_KEY_BLE_DeviceInfo = "Bluetoothdevice";
    public static final String SP_KEY_BLE_Name = "BluetoothName";
    public static final String SP_KEY_BLE_MAC = "BluetoothMac";

    //广播消息
    public static final int MSG_APP_BLE_DISCONNECTED = 10001;//app界面
    public static final int MSG_APP_BLE_NOTIFY_SUCCESS = 10002;//app界面
    public static final int MSG_APP_BLE_GET_RANDOM = 10003;//app界面

    /**
     * 9000 lies below the 10001 and up range used by the app-screen codes, so the two cannot
     * collide.
     */
    public static final int MSG_BLE_DISCONNECTED = 9000;

    /**
     * Codes 10004 to 10023 each name one password or AppKey outcome, so a single receiver can
     * switch on them.
     */
    public static final int FIRST_LEVEL_PSW_OK = 10004;//一级密码正确
    public static final int FIRST_LEVEL_PSW_FAILED = 10005;//一级密码错误
    public static final int FIRST_LEVEL_PSW_NO_EXITS = 10006;//管理密码或临时管理密码不存在

    public static final int SECOND_LEVEL_PSW_OK = 10007;//二级密码正确
    public static final int SECOND_LEVEL_PSW_FAILED = 10008;//二级密码错误

    public static final int ROOT_LEVEL_PSW_OK = 10009;//超级密码正确
    public static final int ROOT_LEVEL_PSW_FAILED = 10010;//超级密码错误

    public static final int FIRST_LEVEL_PSW_SET_SUCCESS = 10011;//设置管理或临时管理密码成功
    public static final int FIRST_LEVEL_PSW_SET_FAILED = 10012;//设置管理或临时管理密码失败

    public static final int FIRST_LEVEL_PSW_MODIFY_SUCCESS = 10013;//修改管理或临时管理密码成功
    public static final int FIRST_LEVEL_PSW_MODIFY_FAILED = 10014;//修改管理或临时管理密码失败

    public static final int APP_KEY_CHECK_FAILED = 10015;//验证AppKey失败
    public static final int BASE_APP_KEY_SUCCESS = 10016;//验证基础AppKey成功
    public static final int BASE_APP_KEY_FAILED = 10017;//验证基础AppKey失败

    public static final int CLEAN_PSW_SUCCESS = 10018;//清除密码成功
    public static final int CLEAN_PSW_FAILED = 10019;//清除密码失败

    public static final int FIRST_LEVEL_PSW_SET_TIMEOUT = 10020;//管理密码修改超时

    public static final int SECOND_LEVEL_PSW_SET_SUCCESS = 10021;//二级密码修改成功
    public static final int SECOND_LEVEL_PSW_SET_FAILED = 10022;//二级密码修改失败
    public static final int SECOND_LEVEL_PSW_SET_TIMEOUT = 10023;//二级密码修改超时

    //通知界面更新
    public static final int LITHIUM = 1;  //锂电池
    public static final int TERNSRY = 2;  //三元

    public static final int LITHIUM_OR_TERNSRY = 10100;//切换锂电池或三元电池
    public static final int NEW_FIRMWARE_UPDATE = 10101;//有新固件更新


    /**
     * Codes are grouped by range: 2xxxx for upgrade and single-cell voltage adjustment, 3xxxx for
     * parameter replies, 40000 for sending a heartbeat and 50000 for the server heartbeat reply.
     */
    public static final int MSG_PARAMS_RESPONSE = 30000;//收到查询的参数
    public static final int MSG_PARAMS_SET_RESPONSE = 31000;//收到设置参数的返回命令
    public static final int MSG_FACTORY_RESPONSE = 32000;//收到出厂设置的返回命令
    public static final int MSG_UPGRADE_SWITCH = 20000;//软件更新启动收到回应
    public static final int MSG_ADJUST_VOLTAGE = 20001;//收到单体参数
    public static final int MSG_ADJUST_VOLTAGE_FAIL = 20002;//收到单体参数调整失败
    public static final int MSG_ADJUST_VOLTAGE_REFRESH = 20003;//刷新已经设置修改的单体列表
    public static final int MSG_SERVICE_RECORD = 50000;//收到服务端的返回心跳数据

    public static final int MSG_PARAMS_RESPONSE_RESISTANCE = 30010;//收到查询的参数电阻误差
    public static final int MSG_ICTYPE_RESPONSE_RESISTANCE = 30020;//收到查询的温度IC
    public static final int MSG_SEND_HEART_BEAT = 40000;//发送心跳
    //通知UI
    public static final String OTA_NAME = "OTA_NAME";//广播MSG标识
    /**
     * Unlike the neighbouring keys this one is not final, so it can be reassigned at run time.
     */
    public static String KEY_Activity_Title = "activity_title";//启动Activity界面标题
    public static final String download_url = "download_url";//待安装固件的url
    public static final String download_id = "download_id";//待安装固件的id
    public static final String download_file = "download_file";//待安装固件的File
    public static final String intent_type = "intent_type";//界面类型

    /**
     * Clear-operation types are sent as the strings "1" to "5", not as ints.
     */
    public static final String CLEAN_APP_KEY = "1";
    public static final String CLEAN_BLE_PSW_TYPE = "2";
    public static final String CLEAN_TEMP_ADMIN_PSW_TYPE = "3";
    public static final String CLEAN_RETURN_FACTORY_TYPE = "4";
    public static final String SET_SECOND_TYPE = "5";

    public static final int DOWN_LOAD_APK_ID = 104;//下载固件id数字
    /**
     * PAUSE_SEND_THREAD and RESUME_SENDTHREAD form a pair for stopping and restarting sending.
     */
    public static final int PAUSE_SEND_THREAD = 1001;
    public static final int RESUME_SENDTHREAD = 1002;

    /**
     * Introduction pages for the battery and the BMS, opened as web links.
     */
    public static final String batteryIntroduction = "http://www.vendor.example/home-lifponotify-index-catId-54.html";
    public static final String BMSIntroduction = "http://www.vendor.example/home-bmsnotify-index-catId-55.html";

    /**
     * Created once at class load; every reader shares this one instance, so a write from one
     * screen is seen by all.
     */
    public static BmsBaseInfoBean bmsDataBean = new BmsBaseInfoBean();

    public static final int BleInfoTime = 1000;
    public static final int writeBleCheckTime = 300;

    /**
     * Shared, initially empty list of single-cell voltage items that any class may read or change.
     */
    public static List<ResistanceItemBean> NowsingleVoltageBeanList = new ArrayList<>();

    public static final String URL_HOST = "cloud.vendor.example";
    public static final int URL_PORT = 10241;
    public static final String serviceIp = "http://cloud.vendor.example/";
    /**
     * System properties that override the servers: the socket server as "host:port" (default
     * URL_HOST:URL_PORT) and the HTTP base URL (default serviceIp).
     */
    public static final String KEY_SERVER_ADDRESS = "little_elephant.server";
    public static final String KEY_HTTP_BASE_URL = "little_elephant.http";
    /** System property that overrides the crash-report (Bugly) upload URL. */
    public static final String KEY_CRASH_SERVER = "little_elephant.crash";

    /**
     * Socket commands mostly pair a request with a reply one higher, for example SOCKET_LOGIN 102
     * with SOCKET_LOGIN_BACK 103.
     */
    public static final int SOCKET_MAIL_CHECK = 98;//验证邮箱是否存在
    public static final int SOCKET_MAIL_CHECK_BACK = 99;//邮箱验证回复
    public static final int SOCKET_REG = 100;//注册
    public static final int SOCKET_REG_BACK = 101;//注册返回
    public static final int SOCKET_LOGIN = 102;//登入
    public static final int SOCKET_LOGIN_BACK = 103;//登入返回
    public static final int SOCKET_LOGOUT = 104;//登出
    public static final int SOCKET_LOGOUT_BACK = 105;//登出返回
    public static final int SOCKET_SYNC_DATA = 106;//同步数据
    public static final int SOCKET_SYNC_DATA_BACK = 107;//同步数据返回
    public static final int SOCKET_HEARTBEAT = 96;//心跳
    public static final int SOCKET_HEARTBEAT_BACK = 97;//心跳返回

    public static final int SOCKET_PERMISSION = 122;//设备权限查询
    public static final int SOCKET_PERMISSION_BACK = 123;//设备权限查询返回
    public static final int SOCKET_BIND_DEVICE = 118;//绑定设备
    public static final int SOCKET_BIND_DEVICE_BACK = 119;//绑定设备返回
    public static final int SOCKET_DATA_TRANSFER = 120;//数据传输
    public static final int SOCKET_DATA_TRANSFER_BACK = 121;//数据回复
    public static final int SOCKET_RESET_PASSWD = 124;//重置密码
    public static final int SOCKET_RESET_PASSWD_BACK = 125;//重置密码返回
    public static final int SOCKET_UPDATE_BASEINFO = 126;//更新基本信息
    public static final int SOCKET_UPDATE_BASEINFO_BACK = 127;//更新基本信息返回
    public static final int SOCKET_UNBIND_DEVICE = 128;//解绑设备
    public static final int SOCKET_UNBIND_DEVICE_BACK = 129;//解绑设备返回
    public static final int SOCKET_BINDABLE = 130;//是否可以绑定
    public static final int SOCKET_BINDABLE_BACK = 131;//是否可以绑定返回
    public static final int SOCKET_BINDA_LIST = 132;//绑定列表
    public static final int SOCKET_BINDA_LIST_BACK = 133;//绑定列表返回


    public static final int SOCKET_CHECK_UPDATE = 140;    //查询更新
    public static final int SOCKET_CHECK_UPDATE_RESULT = 141;    //查询更新结果
    public static final int SOCKET_UP_RANDOM = 142;    //获取生成的随机url
    public static final int SOCKET_UP_RANDOM_RESULT = 143;    //获取生成的随机url结果
    public static final int SOCKET_GET_FACTORY = 144;    //获取出厂设置
    public static final int SOCKET_GET_FACTORY_RESULT = 145;    //获取出厂设置结果

    public static final int SOCKET_GET_FACTORY_RESET = 146;    //获取恢复出厂设置
    public static final int SOCKET_GET_FACTORY_RESET_RESULT = 147;    //获取恢复出厂设置


    /**
     * SOCKET_CLEAN_PSW has no matching reply code here, unlike the pairs around it.
     */
    public static final int SOCKET_CLEAN_PSW = 152;    //清除密码
    public static final int SOCKET_MAC_PERMISSION = 154;    //登录后获取权限
    public static final int SOCKET_MAC_PERMISSION_RESULT = 155;    //登录后获取权限
}
