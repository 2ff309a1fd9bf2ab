/*
 * Lists per-cell voltages as progress bars and colors each bar by comparing its reading with the
 * highest and lowest reading in the current list. updateData replaces the rows and then runs
 * calculate, which stores those two bounds in heightVoltage and lowVoltage. Because this happens
 * before notifying, every bind sees bounds from the same data.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.SingleVoltageBean;
import com.zalretro.little_elephant.view.CircleTextView;

import java.util.List;

public class SingleVoltageAdapter extends RecyclerView.Adapter<SingleVoltageAdapter.AdapterViewHolder> {
    private List<SingleVoltageBean> mListData;
    private Context mContext;
    /**
     * Both start at 0 and change only in calculate; an empty or null list keeps the previous
     * values.
     */
    private float heightVoltage, lowVoltage;

    public SingleVoltageAdapter(Context context) {
        mContext = context;
    }

    public SingleVoltageAdapter(List<SingleVoltageBean> listData, Context context) {
        mListData = listData;
        mContext = context;
    }

    /**
     * With an existing list the contents are swapped in place, so a list given to the two-argument
     * constructor is changed too; otherwise the argument becomes the backing list.
     */
    public void updateData(List<SingleVoltageBean> listData) {
        if(mListData != null){
            mListData.clear();
            mListData.addAll(listData);
        }else{
            mListData = listData;
        }
        calculate(mListData);
        notifyDataSetChanged();
    }
    /**
     * 最高最低电压区间
     */
    public void calculate(List<SingleVoltageBean> list) {
        // Copies the readings into an array and bubble sorts it ascending, so the last element is
        // the maximum and the first the minimum; for 3.30, 3.25, 3.41 that gives a high of 3.41
        // and a low of 3.25.
        if(list != null && list.size()>0){
            int n = list.size();
            float[] arr = new float[n];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = list.get(i).getNowVoltage();
            }
            for (int i = 0; i < n - 1; i++) {//外层循环，从索引0开始到n-1
                for (int j = 0; j < n - i - 1; j++) {//内层循环，从索引0开始到n-1-i
                    if (arr[j] > arr[j + 1]) {//相邻两个元素进行比较，大于的放在右边，所以右边的元素是比较大的
                        //交换相邻元素，temp是临时变量，用来保存a[j]的数据，相当于一瓶水，用来保存中间状态的
                        float temp = arr[j];
                        arr[j] = arr[j + 1];
                        arr[j + 1] = temp;
                    }
                }
            }

            heightVoltage = arr[n - 1];
            lowVoltage = arr[0];
        }

    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_signle_voltage, parent, false);
        return new AdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, int position) {
        holder.tvSignleVoltage.setText(""+mListData.get(position).getNowVoltage());
        // Scaled to millivolts. A reading of 3.29 against a maximum of 3.65 draws as 3290 of 3650.
        holder.progressSignleVoltage.setMax(Math.round(mListData.get(position).getMaxVoltage() * 1000));
        holder.progressSignleVoltage.setProgress(Math.round(mListData.get(position).getNowVoltage() * 1000));

        holder.tvCircleVoltageNum.setText(""+mListData.get(position).getNumber());
        if (mContext != null) {
            // The high test comes first, so when every cell reads the same, all bars are red; a
            // reading equal to the low, such as 3.25 above, turns gray, and anything strictly
            // between is blue.
            if(mListData.get(position).getNowVoltage() >= heightVoltage){
                holder.progressSignleVoltage.setProgressDrawable(mContext.getDrawable(R.drawable.shape_progressbar_red_bg));
            }
            else if(mListData.get(position).getNowVoltage() <= lowVoltage){
                holder.progressSignleVoltage.setProgressDrawable(mContext.getDrawable(R.drawable.shape_progressbar_gray_bg));
            }
            else {
                holder.progressSignleVoltage.setProgressDrawable(mContext.getDrawable(R.drawable.shape_progressbar_blue_bg));
            }
        }



    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSignleVoltage;
        private ProgressBar progressSignleVoltage;
        private CircleTextView tvCircleVoltageNum;
        private LinearLayout llyRootBg;

        public AdapterViewHolder(View itemView) {
            super(itemView);
            tvCircleVoltageNum = (CircleTextView) itemView.findViewById(R.id.tv_circle_voltage_num);
            progressSignleVoltage = (ProgressBar) itemView.findViewById(R.id.progress_signle_voltage);
            tvSignleVoltage = (TextView) itemView.findViewById(R.id.tv_signle_voltage);
            llyRootBg = (LinearLayout) itemView.findViewById(R.id.lly_item_signle_bg);
        }
    }


}
