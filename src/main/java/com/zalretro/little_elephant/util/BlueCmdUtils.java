/*
 * Drives a battery management system over Bluetooth through BluetoothUtil by chaining command
 * entities, where each entity's ICMDResponse callback sends the next one. setSleepCmd enters
 * factory mode, writes one parameter, then sends the caller's entity. For a mode switch,
 * initBatteryMode builds the protection entities once; changeBatteryMode then enters factory mode
 * and, on success, sends 15 protection writes and 12 capacity writes that all report to one shared
 * callback. That callback tracks replies in mCmdProcess and mCmdFailed. On the first failure or on
 * a full successful count it closes factory mode and dismisses the dialog, but only full success
 * shows the success toast and posts the EventBus message.
 */
package com.zalretro.little_elephant.util;

import android.os.SystemClock;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.app.Constant_xx;
import com.zalretro.little_elephant.entity.BMSBatchExecCMDEntity;
import com.zalretro.little_elephant.entity.BMSCloseFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSCommandEntity;
import com.zalretro.little_elephant.entity.BMSFactoryModeCMDEntity;
import com.zalretro.little_elephant.entity.BMSParamsCMDEntity;
import com.zalretro.little_elephant.entity.ICMDResponse;
import com.zalretro.little_elephant.entity.ParamFormat;
import com.zalretro.little_elephant.eventbus.EventBusMsg;

import org.greenrobot.eventbus.EventBus;

/**
 * State lives in instance fields, so callers should share the object returned by getInstance;
 * every run on it reuses the same entities, counters and callback.
 */
public class BlueCmdUtils {

    /**
     * Created eagerly when the class loads, and nothing here assigns null to it, so getInstance
     * normally returns this object without entering its null branch.
     */
    private static BlueCmdUtils blueCmdUtils = new BlueCmdUtils();

    public static BlueCmdUtils getInstance() {
        if (blueCmdUtils == null) {
            blueCmdUtils = new BlueCmdUtils();
        }
        return blueCmdUtils;
    }

    /**
     * 设置休眠
     */
    public void setSleepCmd(final BMSFactoryModeCMDEntity factoryModeCMDEntity) {
        // The chain has three steps: a fresh factory-mode entity is sent at the end of this
        // method, its success sends sleepSetEntity, and that entity's success sends the caller's
        // factoryModeCMDEntity.
        final BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
        final BMSParamsCMDEntity sleepSetEntity = new BMSParamsCMDEntity();
        sleepSetEntity.setWriteMode();
        // After setWriteMode, this sets parameter 122 with 1 as the second argument and the bytes
        // HexConvert.intToBytes produces for 60.
        sleepSetEntity.setParams(122, 1, HexConvert.intToBytes(60));
        sleepSetEntity.setCmdResponse(new ICMDResponse() {
            @Override
            public void success(BMSCommandEntity cmd, int command) {
                IdsLog.d("xzx", "休眠指令设置成功");
                // Blocks the callback's thread for 150 ms before the caller's entity goes out.
                SystemClock.sleep(150);
                BluetoothUtil.getInstance().send(factoryModeCMDEntity);
            }

            @Override
            public void fail(BMSCommandEntity cmd, int command) {
                // On a failed write, the close-factory-mode entity prepared above is sent instead
                // of the caller's entity.
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                IdsLog.d("xzx", "休眠指令设置失败");
            }
        });
        // A new factory-mode entity for each call, separate from the shared field, so this chain's
        // callbacks do not replace the ones changeBatteryMode installs on factoryModeCMDEntity.
        BMSFactoryModeCMDEntity entity = new BMSFactoryModeCMDEntity();
        entity.setCmdResponse(new ICMDResponse() {
            @Override
            public void success(BMSCommandEntity cmd, int command) {
                BluetoothUtil.getInstance().send(sleepSetEntity);
            }

            // If factory mode cannot be entered, nothing else is sent and neither follow-up entity
            // is used.
            @Override
            public void fail(BMSCommandEntity cmd, int command) {

            }
        });
        // Sent only after both callbacks are attached, so the whole chain is wired before any
        // reply can arrive.
        BluetoothUtil.getInstance().send(entity);
    }

    /**
     * Target count for paramSetResponse: the 15 protection writes and the 12 capacity writes.
     * Success callbacks and failure callbacks both bump the same counter.
     */
    private final int mProcess = 27;
    /**
     * Number of replies received in the current run, counting successes and failures;
     * changeBatteryMode resets it.
     */
    private int mCmdProcess;
    /**
     * Set by the first failed reply. It stops later failures from repeating the toast and close,
     * and it blocks the completion path.
     */
    private boolean mCmdFailed;
    /**
     * One entity reused by every changeBatteryMode call; each call replaces its callback, so the
     * latest call's mode and batteryNum are the ones applied.
     */
    private BMSFactoryModeCMDEntity factoryModeCMDEntity = new BMSFactoryModeCMDEntity();
    /**
     * Formatter instances shared by every entity that is given them, not one per command.
     */
    private ParamFormat.Mill2NormalUnitSwitch mill2NormalUnitSwitch = new ParamFormat.Mill2NormalUnitSwitch();
    private ParamFormat.TwoByte2Int twoByte2Int = new ParamFormat.TwoByte2Int();
    private ParamFormat.TenMill2NormalUnitSwitch4 tenMill2NormalUnitSwitch = new ParamFormat.TenMill2NormalUnitSwitch4();

    /**
     * 初始化保护参数指令
     */
    public void initBatteryMode() {
        // This is a precondition for changeBatteryMode: setProtectParams uses these 15 entities
        // without null checks, so this method must have run first. Checking one field guards the
        // whole block because all 15 are created together, and only once.
        if (mCellOverVoltageCMD == null) {
            mCellOverVoltageCMD = new BMSBatchExecCMDEntity('$', BaseUtils.getString(R.string.txt_CellHighVoltProtect), twoByte2Int, mill2NormalUnitSwitch, "mV");
            mCellOVReleaseCMD = new BMSBatchExecCMDEntity('%', BaseUtils.getString(R.string.txt_CellHighVoltRecover), twoByte2Int, mill2NormalUnitSwitch, "mV");
            // The two cell release-delay entities share the '=' character. The under-voltage one
            // wraps the over-voltage one in TwoCmdValueFormat, and setRelativeEntity below adds
            // the reverse link.
            mCellOVReleaseDelayCMD = new BMSBatchExecCMDEntity('=', BaseUtils.getString(R.string.txt_CellHighVoltDelay), null, null, "S");
            mCellUnderVoltageCMD = new BMSBatchExecCMDEntity('&', BaseUtils.getString(R.string.txt_CellLowVoltProtect), twoByte2Int, mill2NormalUnitSwitch, "mV");
            mCellUVReleaseCMD = new BMSBatchExecCMDEntity('\'', BaseUtils.getString(R.string.txt_CellLowVoltRecover), twoByte2Int, mill2NormalUnitSwitch, "mV");
            mCellUVReleaseDelayCMD = new BMSBatchExecCMDEntity('=', BaseUtils.getString(R.string.txt_CellLowVoltDealy), new ParamFormat.TwoCmdValueFormat(mCellOVReleaseDelayCMD), null, "S");

            // Pack entities use the TenMill formatter while cell entities use
            // Mill2NormalUnitSwitch. The pack values written later are the cell figures divided by
            // ten, times the cell count.
            mPackOverVoltageCMD = new BMSBatchExecCMDEntity(' ', BaseUtils.getString(R.string.txt_TotalVoltHighProtect), twoByte2Int, tenMill2NormalUnitSwitch, "mV");
            mPackOVReleaseCMD = new BMSBatchExecCMDEntity('!', BaseUtils.getString(R.string.txt_TotalVoltHighRecover), twoByte2Int, tenMill2NormalUnitSwitch, "mV");
            mPackOVReleaseDelayCMD = new BMSBatchExecCMDEntity('<', BaseUtils.getString(R.string.txt_TotalVoltHighDelay), null, null, "S");
            mPackUnderVoltageCMD = new BMSBatchExecCMDEntity('"', BaseUtils.getString(R.string.txt_TotalVoltLowProtect), twoByte2Int, tenMill2NormalUnitSwitch, "mV");
            mPackUVReleaseCMD = new BMSBatchExecCMDEntity('#', BaseUtils.getString(R.string.txt_TotalVoltLowRecover), twoByte2Int, tenMill2NormalUnitSwitch, "mV");
            mPackUVReleaseDelayCMD = new BMSBatchExecCMDEntity('<', BaseUtils.getString(R.string.txt_TotalVoltLowDelay), new ParamFormat.TwoCmdValueFormat(mPackOVReleaseDelayCMD), null, "S");
            // Linking needs both entities of each pair to exist, so it comes after both are built.
            mCellOVReleaseDelayCMD.setRelativeEntity(mCellUVReleaseDelayCMD);
            mPackOVReleaseDelayCMD.setRelativeEntity(mPackUVReleaseDelayCMD);

            //硬件过压保护
            mHardwareOverVoltage = new BMSBatchExecCMDEntity('6', "硬件过压保护", twoByte2Int, mill2NormalUnitSwitch, "mV");
            //硬件欠压保护
            mHardwareUnderVoltage = new BMSBatchExecCMDEntity('7', "硬件欠压保护", twoByte2Int, mill2NormalUnitSwitch, "mV");

            mBalanceStartVoltageCMD = new BMSBatchExecCMDEntity('*', BaseUtils.getString(R.string.txt_Equalizationvoltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
        }

    }

    public void changeBatteryMode(final int mode, final int batteryNum) {
        // Counters are reset before the send so this run's replies count from zero. Without the
        // reset, a second run would start at 27 or above and never match the exact target, and a
        // failure flag left from an earlier run would block completion.
        mCmdProcess = 0;
        mCmdFailed = false;
        // The 27 writes only start once factory mode is confirmed. A failed entry sends nothing
        // and leaves both counters at their reset values.
        factoryModeCMDEntity.setCmdResponse(new ICMDResponse() {
            @Override
            public void success(BMSCommandEntity cmd, int command) {
                // Both batches are sent from inside this one callback, protection first and then
                // capacity, and every entity reports to paramSetResponse.
                setProtectParams(mode, batteryNum);
                setCapacityParams(mode);
            }

            @Override
            public void fail(BMSCommandEntity cmd, int command) {

            }
        });
        BluetoothUtil.getInstance().send(factoryModeCMDEntity);
    }

    /**
     * One callback object is shared by all 27 write entities, so it cannot tell which write
     * replied; it only counts replies and records whether any failed.
     */
    private ICMDResponse paramSetResponse = new ICMDResponse() {
        @Override
        public void success(BMSCommandEntity cmd, int command) {
            mCmdProcess++;
            // The finish steps only run when a success callback brings the count to exactly
            // mProcess and no write has failed. They send close-factory-mode, dismiss the dialog
            // and post event 10100.
            if (mCmdProcess == mProcess && !mCmdFailed) {
                ToastUtils.getInstance().showDefault(BaseUtils.getContext(),BaseUtils.getString(R.string.txt_Setsuccessfully));
                IdsLog.d("xiezhixian", "一键三元铁锂参数切换完成");
                BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
                closeFactoryModeCMDEntity.setInit();
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                DialogUtils.getInstances().dismiss();
                EventBusMsg eventBusMsg = new EventBusMsg(Constant_xx.LITHIUM_OR_TERNSRY);
                EventBus.getDefault().post(eventBusMsg);
            }
        }

        @Override
        public void fail(BMSCommandEntity cmd, int command) {
            mCmdProcess++;
            // Failure handling runs once, on the first failed write of this run.
            if (!mCmdFailed) {
                // The flag is set before the toast and sends, so later failures in the same run
                // skip this block.
                mCmdFailed = true;
                ToastUtils.getInstance().showDefault(BaseUtils.getContext(), BaseUtils.getString(R.string.txt_Settingfailed));
                IdsLog.d("xiezhixian", "一键三元铁锂参数切换失败");
                BMSCloseFactoryModeCMDEntity closeFactoryModeCMDEntity = new BMSCloseFactoryModeCMDEntity();
                closeFactoryModeCMDEntity.setInit();
                BluetoothUtil.getInstance().send(closeFactoryModeCMDEntity);
                DialogUtils.getInstances().dismiss();
            }
        }
    };

    /**
     * Created in setCapacityParams together with the ten capacity entities, not in
     * initBatteryMode.
     */
    private BMSBatchExecCMDEntity mChargeEndVolCMD;

    private BMSBatchExecCMDEntity mFullChargeVolCMD;

    /**
     * cellNum only affects the four pack values; the cell, hardware and balance values are fixed
     * per mode. With cellNum 13, mode 0 gives pack over 5525, over release 5395, under 3640 and
     * under release 3900, while mode 1 gives 4875, 4680, 3250 and 3640. A cellNum of 0 writes "0"
     * to all four pack entries.
     */
    private void setProtectParams(int mode, int cellNum) {
        String cellOverVoltage = "4250";
        String cellOverVoltageRelease = "4150";
        String cellUnderVoltage = "2800";
        String cellUnderVoltageRelease = "3000";
        // Each pack multiplier is the matching cell value divided by ten, for example 4250 becomes
        // 425 and 2800 becomes 280.
        String packOverVoltage = "" + 425 * cellNum;
        String packOverVoltageRelease = "" + 415 * cellNum;
        String packUnderVoltage = "" + 280 * cellNum;
        String packUnderVoltageRelease = "" + 300 * cellNum;
        String hardwareOverVoltage = "4300";
        String hardwareUnderVoltage = "2500";
        String balanceStartVoltage = "3900";

        // Only mode 1 switches to the second set of values; any other mode value, not just 0,
        // keeps the defaults above.
        if (mode == 1) {
            cellOverVoltage = "3750";
            cellOverVoltageRelease = "3600";
            cellUnderVoltage = "2500";
            cellUnderVoltageRelease = "2800";
            //pack电压等于电池总数乘以单个电池高压保护电压
            packOverVoltage = "" + 375 * cellNum;
            packOverVoltageRelease = "" + 360 * cellNum;
            packUnderVoltage = "" + 250 * cellNum;
            packUnderVoltageRelease = "" + 280 * cellNum;
            hardwareOverVoltage = "3900";
            hardwareUnderVoltage = "2000";
            balanceStartVoltage = "3300";
        }


        /***********设置单个电池过压保护*************/
        mCellOverVoltageCMD.setWriteMode();
        // Every write repeats the same steps on a reused entity: switch to write mode, set the new
        // content string, and attach paramSetResponse, which replaces any callback the entity held
        // from an earlier run, before sending.
        mCellOverVoltageCMD.setContent(cellOverVoltage);
        mCellOverVoltageCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mCellOverVoltageCMD);
        /***********设置单个电池过压恢复*************/
        mCellOVReleaseCMD.setWriteMode();
        mCellOVReleaseCMD.setContent(cellOverVoltageRelease);
        mCellOVReleaseCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mCellOVReleaseCMD);
        /***********设置单个电池过压恢复的时间*************/
        mCellOVReleaseDelayCMD.setWriteMode();
        // All four release-delay writes send "2" regardless of mode.
        mCellOVReleaseDelayCMD.setContent("2");//默认设置为2秒
        mCellOVReleaseDelayCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mCellOVReleaseDelayCMD);
        /***********设置单个电池欠压保护*************/
        mCellUnderVoltageCMD.setWriteMode();
        mCellUnderVoltageCMD.setContent(cellUnderVoltage);
        mCellUnderVoltageCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mCellUnderVoltageCMD);
        /***********设置单个电池欠压恢复*************/
        mCellUVReleaseCMD.setWriteMode();
        mCellUVReleaseCMD.setContent(cellUnderVoltageRelease);
        mCellUVReleaseCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mCellUVReleaseCMD);
        /***********设置单个电池欠压恢复的时间*************/
        mCellUVReleaseDelayCMD.setWriteMode();
        mCellUVReleaseDelayCMD.setContent("2");
        mCellUVReleaseDelayCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mCellUVReleaseDelayCMD);

        /***********设置总的过压保护*************/
        mPackOverVoltageCMD.setWriteMode();
        mPackOverVoltageCMD.setContent(packOverVoltage);
        mPackOverVoltageCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mPackOverVoltageCMD);
        /***********设置总的过压恢复*************/
        mPackOVReleaseCMD.setWriteMode();
        mPackOVReleaseCMD.setContent(packOverVoltageRelease);
        mPackOVReleaseCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mPackOVReleaseCMD);

        /***********设置总的过压恢复的时间*************/
        mPackOVReleaseDelayCMD.setWriteMode();
        mPackOVReleaseDelayCMD.setContent("2");
        mPackOVReleaseDelayCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mPackOVReleaseDelayCMD);

        /***********设置总的欠压保护*************/
        mPackUnderVoltageCMD.setWriteMode();
        mPackUnderVoltageCMD.setContent(packUnderVoltage);
        mPackUnderVoltageCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mPackUnderVoltageCMD);
        /***********设置总的欠压恢复*************/
        mPackUVReleaseCMD.setWriteMode();
        mPackUVReleaseCMD.setContent(packUnderVoltageRelease);
        mPackUVReleaseCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mPackUVReleaseCMD);
        /***********设置总的欠压恢复的时间*************/
        mPackUVReleaseDelayCMD.setWriteMode();
        mPackUVReleaseDelayCMD.setContent("2");
        mPackUVReleaseDelayCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mPackUVReleaseDelayCMD);

        /***********硬件过压保护*************/
        mHardwareOverVoltage.setWriteMode();
        // Hardware and balance values depend only on mode, not on cellNum.
        mHardwareOverVoltage.setContent(hardwareOverVoltage);
        mHardwareOverVoltage.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mHardwareOverVoltage);
        /***********硬件欠压保护*************/
        mHardwareUnderVoltage.setWriteMode();
        mHardwareUnderVoltage.setContent(hardwareUnderVoltage);
        mHardwareUnderVoltage.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mHardwareUnderVoltage);

        /***********均衡启动电压*************/
        mBalanceStartVoltageCMD.setWriteMode();
        mBalanceStartVoltageCMD.setContent(balanceStartVoltage);
        mBalanceStartVoltageCMD.setCmdResponse(paramSetResponse);
        // This is the fifteenth protection write; its reply counts toward the same total of 27 as
        // the capacity writes sent next.
        BluetoothUtil.getInstance().send(mBalanceStartVoltageCMD);


    }

    private BMSBatchExecCMDEntity mCellOverVoltageCMD;
    private BMSBatchExecCMDEntity mCellUnderVoltageCMD;
    private BMSBatchExecCMDEntity mCellOVReleaseCMD;
    private BMSBatchExecCMDEntity mCellUVReleaseCMD;
    private BMSBatchExecCMDEntity mCellOVReleaseDelayCMD;
    private BMSBatchExecCMDEntity mCellUVReleaseDelayCMD;
    private BMSBatchExecCMDEntity mPackOverVoltageCMD;
    private BMSBatchExecCMDEntity mPackUnderVoltageCMD;
    private BMSBatchExecCMDEntity mPackOVReleaseCMD;
    private BMSBatchExecCMDEntity mPackUVReleaseCMD;
    private BMSBatchExecCMDEntity mPackOVReleaseDelayCMD;
    private BMSBatchExecCMDEntity mPackUVReleaseDelayCMD;
    private BMSBatchExecCMDEntity mHardwareOverVoltage;
    private BMSBatchExecCMDEntity mHardwareUnderVoltage;
    private BMSBatchExecCMDEntity mBalanceStartVoltageCMD;
    private BMSBatchExecCMDEntity mVoltageCap10CMD;
    private BMSBatchExecCMDEntity mVoltageCap20CMD;
    private BMSBatchExecCMDEntity mVoltageCap30CMD;
    private BMSBatchExecCMDEntity mVoltageCap40CMD;
    private BMSBatchExecCMDEntity mVoltageCap50CMD;
    private BMSBatchExecCMDEntity mVoltageCap60CMD;
    private BMSBatchExecCMDEntity mVoltageCap70CMD;
    private BMSBatchExecCMDEntity mVoltageCap80CMD;
    private BMSBatchExecCMDEntity mVoltageCap90CMD;
    private BMSBatchExecCMDEntity mVoltageCap100CMD;


    /**
     * The ten capacity points rise steadily in both modes, from 3300 to 4100 in the default set
     * and from 3220 to 3350 in mode 1. The full-charge and charge-end values are written after
     * them.
     */
    private void setCapacityParams(int mode) {
        String voltageCapOf10 = "3300";
        String voltageCapOf20 = "3450";
        String voltageCapOf30 = "3580";
        String voltageCapOf40 = "3680";
        String voltageCapOf50 = "3750";
        String voltageCapOf60 = "3820";
        String voltageCapOf70 = "3890";
        String voltageCapOf80 = "3960";
        String voltageCapOf90 = "4030";
        String voltageCapOf100 = "4100";

        String fullChargeVoltage = "4150";
        String chargeEndVoltage = "3000";
        if (mode == 1) {
            voltageCapOf10 = "3220";
            voltageCapOf20 = "3266";
            voltageCapOf30 = "3280";
            voltageCapOf40 = "3291";
            voltageCapOf50 = "3301";
            voltageCapOf60 = "3322";
            voltageCapOf70 = "3325";
            voltageCapOf80 = "3329";
            voltageCapOf90 = "3330";
            voltageCapOf100 = "3350";

            fullChargeVoltage = "3550";
            chargeEndVoltage = "2800";
        }

        // Creating these lazily with a check on one field works because all twelve are built
        // together in this block.
        if (mVoltageCap10CMD == null) {
            mVoltageCap10CMD = new BMSBatchExecCMDEntity('F', "10%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap20CMD = new BMSBatchExecCMDEntity('5', "20%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap30CMD = new BMSBatchExecCMDEntity('E', "30%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap40CMD = new BMSBatchExecCMDEntity('4', "40%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap50CMD = new BMSBatchExecCMDEntity('D', "50%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap60CMD = new BMSBatchExecCMDEntity('3', "60%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap70CMD = new BMSBatchExecCMDEntity('C', "70%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap80CMD = new BMSBatchExecCMDEntity('2', "80%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap90CMD = new BMSBatchExecCMDEntity('B', "90%", twoByte2Int, mill2NormalUnitSwitch, "mV");
            mVoltageCap100CMD = new BMSBatchExecCMDEntity('G', "100%", twoByte2Int, mill2NormalUnitSwitch, "mV");

            mFullChargeVolCMD = new BMSBatchExecCMDEntity('\022', BaseUtils.getString(R.string.cell_full_voltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
            mChargeEndVolCMD = new BMSBatchExecCMDEntity('\023', BaseUtils.getString(R.string.cell_release_voltage), twoByte2Int, mill2NormalUnitSwitch, "mV");
        }

        /***********设置容量对应的电压值 10%-----100%***********/
        mVoltageCap10CMD.setWriteMode();
        // Mode only selects the strings; the same entities are reused on every call.
        mVoltageCap10CMD.setContent(voltageCapOf10);
        mVoltageCap10CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap10CMD);

        mVoltageCap20CMD.setWriteMode();
        mVoltageCap20CMD.setContent(voltageCapOf20);
        mVoltageCap20CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap20CMD);

        mVoltageCap30CMD.setWriteMode();
        mVoltageCap30CMD.setContent(voltageCapOf30);
        mVoltageCap30CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap30CMD);

        mVoltageCap40CMD.setWriteMode();
        mVoltageCap40CMD.setContent(voltageCapOf40);
        mVoltageCap40CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap40CMD);

        mVoltageCap50CMD.setWriteMode();
        mVoltageCap50CMD.setContent(voltageCapOf50);
        mVoltageCap50CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap50CMD);

        mVoltageCap60CMD.setWriteMode();
        mVoltageCap60CMD.setContent(voltageCapOf60);
        mVoltageCap60CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap60CMD);

        mVoltageCap70CMD.setWriteMode();
        mVoltageCap70CMD.setContent(voltageCapOf70);
        mVoltageCap70CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap70CMD);

        mVoltageCap80CMD.setWriteMode();
        mVoltageCap80CMD.setContent(voltageCapOf80);
        mVoltageCap80CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap80CMD);

        mVoltageCap90CMD.setWriteMode();
        mVoltageCap90CMD.setContent(voltageCapOf90);
        mVoltageCap90CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap90CMD);

        mVoltageCap100CMD.setWriteMode();
        mVoltageCap100CMD.setContent(voltageCapOf100);
        mVoltageCap100CMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mVoltageCap100CMD);

        // These two writes bring the capacity batch to 12 and the run total to 27.
        mFullChargeVolCMD.setWriteMode();
        mFullChargeVolCMD.setContent(fullChargeVoltage);
        mFullChargeVolCMD.setCmdResponse(paramSetResponse);
        BluetoothUtil.getInstance().send(mFullChargeVolCMD);

        mChargeEndVolCMD.setWriteMode();
        mChargeEndVolCMD.setContent(chargeEndVoltage);
        mChargeEndVolCMD.setCmdResponse(paramSetResponse);
        // Sending the last write does not finish the run. Completion happens only in
        // paramSetResponse, once the counted replies reach the target with no failure.
        BluetoothUtil.getInstance().send(mChargeEndVolCMD);
    }
}
