/*
 * Lists named temperature readings, showing each value followed by ℃ and leaving the value blank
 * for a reading of exactly 0; updateData replaces the rows and refreshes the list.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.TemperatureBean;

import java.util.List;

public class TemperatureLeftAdapter extends RecyclerView.Adapter<TemperatureLeftAdapter.AdapterViewHolder> {
    private List<TemperatureBean> mListData;
    private Context mContext;

    public TemperatureLeftAdapter(Context context) {
        mContext = context;
    }

    public TemperatureLeftAdapter(List<TemperatureBean> listData, Context context) {
        mListData = listData;
        mContext = context;
    }
    /**
     * An existing backing list is cleared and refilled in place, so a list passed to the
     * two-argument constructor changes with it; when none exists the argument is kept as the list.
     */
    public void updateData(List<TemperatureBean> listData) {
        if(mListData != null){
            mListData.clear();
            mListData.addAll(listData);
        }else{
            mListData = listData;
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_temperature_l, parent, false);
        return new AdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        holder.tvItemTermperatureName.setText(""+mListData.get(position).getName());
        float tt = mListData.get(position).getTemperature();
        // Exactly 0 counts as no reading, and the number view is cleared so a recycled holder
        // shows no earlier value.
        if(tt !=0){
            // A reading of 21.5 is shown as "21.5℃", using the float's default string form.
            holder.tvItemTermperatureNum.setText(tt+"℃");
        }else{
            holder.tvItemTermperatureNum.setText("");
        }



    }

    /**
     * Looks up the two text views once per inflated row, so binding only sets their text.
     */
    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvItemTermperatureNum;
        private TextView tvItemTermperatureName;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            tvItemTermperatureNum = (TextView) itemView.findViewById(R.id.tv_item_termperature_num);
            tvItemTermperatureName = (TextView) itemView.findViewById(R.id.tv_item_termperature_name);
        }
    }


}
