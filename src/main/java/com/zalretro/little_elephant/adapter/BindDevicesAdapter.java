/*
 * Shows bound devices as RecyclerView rows, each with the device name, its MAC address and a red
 * unbind button. The device list lives in one field: addDeviceList refills it in place, and
 * getItemCount and onBindViewHolder read it by position. A tap on a row's button is passed, with
 * that device's MAC and row position, to the listener set through setOnDeviceClickListener.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.BindDeviceListBean;

import java.util.ArrayList;
import java.util.List;

public class BindDevicesAdapter extends RecyclerView.Adapter<BindDevicesAdapter.AdapterViewHolder> {

    /**
     * Used only in onBindViewHolder, to look up the button's text, colour and background
     * resources.
     */
    private Context mContext;
    private List<BindDeviceListBean.DataBean>  mListData;
    private OnDeviceClickListener mListener;

    /**
     * Leaves the list null, so getItemCount reports 0 until addDeviceList supplies devices.
     */
    public BindDevicesAdapter(Context context){
        this.mContext = context;
    }

    public BindDevicesAdapter(List<BindDeviceListBean.DataBean>  data, Context context){
        this.mListData = data;
        this.mContext = context;
    }

    /**
     * Replaces the contents rather than appending: existing entries are cleared first, and a null
     * argument leaves the list empty. The same list object is reused, so a list passed to the
     * constructor is emptied and refilled. No notify call is made here.
     */
    public void addDeviceList(List<BindDeviceListBean.DataBean>  list){
        clear();
        if (mListData == null )mListData = new ArrayList<>();
        if (list != null)mListData.addAll(list);

    }
    public void clear(){
        if (mListData != null) mListData.clear();
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_bind_ble,
                parent, false);
        AdapterViewHolder holder = new AdapterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        final BindDeviceListBean.DataBean bleDevice = mListData.get(position);

        // A null or empty name or MAC is shown as an empty string.
        holder.tvItemScanBleName.setText(TextUtils.isEmpty(bleDevice.getName()) ? "" : bleDevice.getName());
        holder.tvItemScanBleMac.setText(!TextUtils.isEmpty(bleDevice.getMacAddr()) ? bleDevice.getMacAddr() : "");

        // Every row gets the same unbind text, red colour and red outline, whatever the device.
        holder.tvItemScanConnect.setText(mContext.getResources().getString(R.string.txt_unbind_ble));
        holder.tvItemScanConnect.setTextColor(mContext.getResources().getColor(R.color.line_red));
        holder.tvItemScanConnect.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stroke_red_radius_180dp));

        // The device and position captured at bind time are what the listener receives; with no
        // listener set, the tap does nothing.
        holder.tvItemScanConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onUnBind(bleDevice.getMacAddr(), position);
                }
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvItemScanBleName;
        private TextView tvItemScanBleMac;
        private TextView tvItemScanConnect;

        public AdapterViewHolder(View view) {
            super(view);

            tvItemScanBleName = view.findViewById(R.id.tv_item_scan_ble_name);
            tvItemScanBleMac = view.findViewById(R.id.tv_item_scan_ble_mac);
            tvItemScanConnect = view.findViewById(R.id.tv_item_scan_connect);

        }
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.mListener = listener;
    }

    public interface OnDeviceClickListener {

        void onUnBind(String mac, int position);

    }
}
