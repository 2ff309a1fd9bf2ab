/*
 * Shows Bluetooth LE scan results in a RecyclerView. Each result is wrapped in a
 * ScanBleDevicesBean that records whether its MAC matches a device saved in the local database and
 * whether its MAC is in the key set. notifyLocalDevice loads the saved devices into listLocalBle,
 * so it has to run before addDevice for new results to be matched. addDevice drops any earlier
 * entry with the same key, puts the device at the top, then reapplies bleSet to every row through
 * setData. Binding asks BleManager for the live connection state, and taps on the checkbox and
 * connect button go to the registered OnDeviceClickListener.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.db.BleDeviceController;
import com.zalretro.little_elephant.db.BleDeviceListBean;
import com.zalretro.little_elephant.entity.ScanBleDevicesBean;
import com.zalretro.little_elephant.util.BluetoothUtil;
import com.zalretro.little_elephant.util.LogUtils;
import com.zalretro.little_elephant.util.SPUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ScanBleDevicesAdapter extends RecyclerView.Adapter<ScanBleDevicesAdapter.AdapterViewHolder> {
    private List<ScanBleDevicesBean> mListData;
    private Context mContext;
    /**
     * MAC addresses whose rows get their show-key state set to true; setData replaces its contents
     * as a whole.
     */
    private HashSet<String> bleSet = new HashSet<>();
    private OnDeviceClickListener mListener;
    /**
     * Devices read from the database by notifyLocalDevice; until that runs it is empty and
     * addDevice marks no device as local.
     */
    List<BleDeviceListBean> listLocalBle = new ArrayList<>();

    public List<ScanBleDevicesBean> getBleListData() {
        return mListData;
    }

    public HashSet<String> getBleSet() {
        return bleSet;
    }

    /**
     * Leaves mListData null, so getDataList has to be called before addDevice, removeDevice, clear
     * or clearConnectedDevice, which all use the list directly.
     */
    public ScanBleDevicesAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list itself, so later adds and removals change that list too.
     */
    public ScanBleDevicesAdapter(List<ScanBleDevicesBean> listData, Context context) {
        mListData = listData;
        mContext = context;
    }


    public List<ScanBleDevicesBean> getDataList() {
        if (mListData == null) {
            mListData = new ArrayList<>();
        }
        return mListData;
    }


    /**
     * Replaces all rows with the given beans; clear already notifies, and the second notify shows
     * the new rows.
     */
    public void addDeviceList(List<ScanBleDevicesBean> scanBleDevicesBeans) {
        clear();
        mListData.addAll(scanBleDevicesBeans);
        notifyDataSetChanged();
    }

    /**
     * Reloads the saved devices from scratch, so a device deleted from the database stops matching
     * on the next addDevice.
     */
    public void notifyLocalDevice(){
        LogUtils.i("---db-mac:","刷新");
        listLocalBle.clear();
        List<BleDeviceListBean> temp = BleDeviceController.getInstance(mContext.getApplicationContext()).searchAll();
        listLocalBle.addAll(temp);
        for(int i=0; i<listLocalBle.size(); i++){
            LogUtils.i("---db-mac:",listLocalBle.get(i).getBleMacAddress()+"==="+listLocalBle.get(i).getBleName());
        }
    }
    /**
     * Because the old entry is removed first, a device seen again in a scan moves to the top
     * instead of appearing twice.
     */
    public void addDevice(BleDevice bleDevice) {
        removeDevice(bleDevice);
        boolean isLocalExit = false;
        if (mContext != null) {
            // The loop does not stop at a match: any stored entry whose MAC equals the device's,
            // after trimming and ignoring case, sets the flag, so " aa:bb " matches "AA:BB".
            for(int i=0; i<listLocalBle.size(); i++) {
                LogUtils.i("---scan-ad:", bleDevice.getMac()+">>===>>"+i +"____"+ listLocalBle.get(i).getBleMacAddress());
                try {
                    if (listLocalBle.get(i).getBleMacAddress() != null && bleDevice != null &&
                            !TextUtils.isEmpty(listLocalBle.get(i).getBleMacAddress()) &&
                            !TextUtils.isEmpty(bleDevice.getMac()) &&
                            listLocalBle.get(i).getBleMacAddress().trim().equalsIgnoreCase(bleDevice.getMac().trim())) {
                        LogUtils.i("---scan-ad:" + listLocalBle.size(), bleDevice.getMac() + "=======>>>" + listLocalBle.get(i).toString());
                        isLocalExit = true;
                    }
                }catch (Exception e){
                    LogUtils.i("---scan-ad:", bleDevice.getMac()+"====error===>>>" + listLocalBle.get(i).toString()+e.getMessage());
                    isLocalExit = false;
                }
            }
        }
        LogUtils.i("---scan-ad:"+listLocalBle.size(), isLocalExit+">>>>=======>>>"+bleDevice.getMac());
        mListData.add(0, new ScanBleDevicesBean(isLocalExit, bleDevice));
        // Passing bleSet itself reapplies the current key set to every row, including the new one,
        // and refreshes the whole list.
        setData(bleSet);
    }

    /**
     * Matches on getKey rather than the MAC and does not notify; the index steps back after each
     * removal so the element shifted into slot i is still checked.
     */
    public void removeDevice(BleDevice bleDevice) {
        for (int i = 0; i < mListData.size(); i++) {
            ScanBleDevicesBean device = mListData.get(i);
            if (bleDevice.getKey().equals(device.getBleDevice().getKey())) {
                mListData.remove(i);
                i--;
            }
        }
    }

    /**
     * Drops every row BleManager reports as connected, stepping the index back after each removal
     * for the same reason as removeDevice.
     */
    public void clearConnectedDevice() {
        for (int i = 0; i < mListData.size(); i++) {
            ScanBleDevicesBean device = mListData.get(i);
            if (BleManager.getInstance().isConnected(device.getBleDevice())) {
                mListData.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mListData.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_scan_ble, parent, false);
        return new AdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        BleDevice bleDevice = mListData.get(position).getBleDevice();
        holder.tvItemScanBleName.setText(TextUtils.isEmpty(bleDevice.getName()) ? "" : bleDevice.getName());
        holder.tvItemScanBleMac.setText(TextUtils.isEmpty(bleDevice.getMac()) ? "" : bleDevice.getMac());
        boolean isConnected = false;
        // BleManager is only asked about this device when BluetoothUtil reports a connection;
        // otherwise the row is shown as not connected.
        if(BluetoothUtil.getInstance().isBleConnected()){
            isConnected = BleManager.getInstance().isConnected(bleDevice);
        }
        // isShowDevice picks the icon and whether the checkbox is visible; changing it affects
        // rows only as they are bound again.
        if(isShowDevice){
            holder.ivLogoType.setImageResource(R.mipmap.device_type);
            holder.checkScanBle.setVisibility(View.VISIBLE);
        }else {
            holder.ivLogoType.setImageResource(R.mipmap.screen_type);
            holder.checkScanBle.setVisibility(View.INVISIBLE);
        }
        holder.checkScanBle.setChecked(mListData.get(position).isCheckState());
        // Holders are reused, so the listener from an earlier binding is still attached when
        // setChecked runs above; the isPressed check keeps that programmatic change from reaching
        // mListener, so only user taps are reported.
        holder.checkScanBle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {  // 必须判断，当点击事件时才有效
                    return;
                } else {
                    if (mListener != null) {
                        mListener.onClickChectBluetooth(buttonView,position, isChecked, bleDevice);
                    }
                }
            }
        });

        if (mContext != null) {
            if (!isConnected) {
                holder.tvItemScanConnect.setText(mContext.getResources().getString(R.string.txt_ble_connect_ok));
                holder.tvItemScanConnect.setTextColor(mContext.getResources().getColor(R.color.text_blue_1));
                holder.tvItemScanConnect.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stroke_blue_radius_180dp));
            } else {
                holder.tvItemScanConnect.setText(mContext.getResources().getString(R.string.txt_ble_connect_no));
                // For a connected row, a name saved under "BluetoothName" replaces the advertised
                // name when it is not empty.
                String bluetoothName = SPUtils.getInstance(mContext).getString("BluetoothName");
                if(!TextUtils.isEmpty(bluetoothName)){
                    holder.tvItemScanBleName.setText(bluetoothName);
                }
                holder.tvItemScanConnect.setTextColor(mContext.getResources().getColor(R.color.line_red));
                holder.tvItemScanConnect.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stroke_red_radius_180dp));
            }
            holder.tvItemScanBleSignal.setText("RSSI: " +bleDevice.getRssi());
        }

        // The click handler uses the state captured at bind time, so the button calls onConnect or
        // onDisConnect according to what the row showed when last bound.
        final boolean finalIsConnected = isConnected;
        holder.tvItemScanConnect.setOnClickListener(v -> {
            String color = ((TextView) v).getText().toString();
            if (mListener != null) {
                if (!finalIsConnected) {
                    mListener.onConnect(bleDevice, position);
                } else {
                    mListener.onDisConnect(bleDevice, position);
                }
            }
        });

    }

    /**
     * Item ids are just positions, so an id follows the slot, not the device.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkScanBle;
        private TextView tvItemScanBleName;
        private TextView tvItemScanBleMac;
        private TextView tvItemScanBleSignal;
        private TextView tvItemScanConnect;
        private ImageView ivLogoType;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            checkScanBle = (CheckBox) itemView.findViewById(R.id.check_scan_ble);
            tvItemScanBleName = (TextView) itemView.findViewById(R.id.tv_item_scan_ble_name);
            tvItemScanBleMac = (TextView) itemView.findViewById(R.id.tv_item_scan_ble_mac);
            tvItemScanBleSignal = (TextView) itemView.findViewById(R.id.tv_item_scan_ble_signal);
            tvItemScanConnect = (TextView) itemView.findViewById(R.id.tv_item_scan_connect);
            ivLogoType = (ImageView) itemView.findViewById(R.id.iv_logo_type);
        }
    }

    /**
     * The argument is copied before bleSet is cleared because addDevice passes bleSet itself;
     * clearing first would empty the argument and turn every row's key state off.
     */
    public void setData(HashSet<String> list) {
        HashSet<String> copy = new HashSet<>(list);
        bleSet.clear();
        bleSet.addAll(copy);
        // A row's show-key state is true exactly when its MAC is in the set, compared as given,
        // with no trimming or case folding.
        for (ScanBleDevicesBean bean : mListData) {
            if (list.contains(bean.getBleDevice().getMac())) {
                bean.setShowKeyState(true);
            } else {
                bean.setShowKeyState(false);
            }
        }
        notifyDataSetChanged();
    }

    private boolean isShowDevice = true;
    public void setShowDevice(boolean showDevice) {
        isShowDevice = showDevice;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for a row's connect button and checkbox; position is the adapter position at the
     * time the row was bound.
     */
    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice, int position);

        void onDisConnect(BleDevice bleDevice, int position);
        void onClickChectBluetooth(View buttonView,int position, boolean isChecked, BleDevice bleDevice);

        void appKeyCallback(BleDevice bleDevice, int position);
    }
}
