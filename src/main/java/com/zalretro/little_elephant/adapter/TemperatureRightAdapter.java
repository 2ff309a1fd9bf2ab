/*
 * Shows a list of TemperatureBean readings in a RecyclerView, one row per bean with its name and a
 * value shown in Celsius or converted to Fahrenheit. Data is given to the constructor or pushed
 * later through updateData, which redraws the whole list. onBindViewHolder reads the held list by
 * position and picks the unit from the global BleUtils.isChinese flag on every bind, so changing
 * that flag only shows after the next redraw.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.TemperatureBean;
import com.zalretro.little_elephant.util.BleUtils;
import com.zalretro.little_elephant.util.CommonUtil;

import java.util.List;

public class TemperatureRightAdapter extends RecyclerView.Adapter<TemperatureRightAdapter.AdapterViewHolder> {
    /**
     * Held by reference; once non-null, updateData refills this same list object instead of
     * swapping it, so whoever passed it in sees its contents replaced.
     */
    private List<TemperatureBean>mListData;
    private Context mContext;

    public TemperatureRightAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public TemperatureRightAdapter(List<TemperatureBean> mListData, Context mContext) {
        this.mListData = mListData;
        this.mContext = mContext;
    }

    /**
     * With a list already held, its contents are replaced in place and the argument itself is not
     * kept; with none held, the argument becomes the held list. Either way every row is redrawn.
     */
    public void updateData(List<TemperatureBean> listData) {
        if (this.mListData != null) {
            this.mListData.clear();
            this.mListData.addAll(listData);
        } else {
            this.mListData = listData;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AdapterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.v2_item_temperature_r, viewGroup, false);
        return new AdapterViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        holder.tvItemTermperatureName.setText(""+mListData.get(position).getName());
        // Rows whose name equals the humidity string show the "none" text when the value is
        // exactly 0; every other row formats its value with no zero check.
        if(mListData.get(position).getName().equals(mContext.getString(R.string.txt_humidity))){
            if(mListData.get(position).getTemperature()==0){
                holder.tvItemTermperatureNum.setText(mContext.getString(R.string.none));
            }else{
                float temperature = mListData.get(position).getTemperature();
                if (BleUtils.isChinese) {
                    holder.tvItemTermperatureNum.setText(""+temperature+"℃");
                } else {
                    // Fahrenheit is C × 9/5 + 32, handed to formatFloat with 2; for example 25.0
                    // gives 45.0 + 32 = 77.0 before formatting.
                    String formatFloat = CommonUtil.formatFloat((temperature * 9.0f/5.0f + 32),2);
                    holder.tvItemTermperatureNum.setText(""+formatFloat+"°F");
                }
            }
        }else{
            float temperature = mListData.get(position).getTemperature();
            if (BleUtils.isChinese) {
                holder.tvItemTermperatureNum.setText(""+temperature+"℃");
            } else {
                String formatFloat = CommonUtil.formatFloat((temperature * 9.0f/5.0f + 32),2);
                holder.tvItemTermperatureNum.setText(""+formatFloat+"°F");
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so binding never runs before data arrives.
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvItemTermperatureNum;
        private TextView tvItemTermperatureName;
        public AdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            tvItemTermperatureNum = itemView.findViewById(R.id.tv_item_termperature_num);
            tvItemTermperatureName = itemView.findViewById(R.id.tv_item_termperature_name);
        }
    }
}
