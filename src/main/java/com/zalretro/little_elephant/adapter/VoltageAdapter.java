/*
 * Lists ResistanceItemBean parameters as editable rows, each showing a name, the value cut to an
 * int and a unit, plus an input field and a button. Pressing the button hands the position, the
 * trimmed typed text and the bean to a registered OnItemClickListener; the adapter neither parses
 * nor stores that text. Data comes in through the constructor or setData, and single entries
 * change by position through either setItemParamsData overload, each of which redraws the whole
 * list.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.ResistanceItemBean;

import java.util.List;

public class VoltageAdapter extends RecyclerView.Adapter<VoltageAdapter.AdapterViewHolder> {

    private List<ResistanceItemBean> mListData;
    private Context mContext;

    public VoltageAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public VoltageAdapter(List<ResistanceItemBean> mListData, Context mContext) {
        this.mListData = mListData;
        this.mContext = mContext;
    }

    /**
     * Same in-place rule as elsewhere: a held list is cleared and refilled, otherwise the argument
     * itself is kept.
     */
    public void setData(List<ResistanceItemBean> listData) {
        if (this.mListData != null) {
            this.mListData.clear();
            this.mListData.addAll(listData);
        } else {
            this.mListData = listData;
        }
        notifyDataSetChanged();
    }

    //修改电阻的系数
    public void setItemParamsData(int position, ResistanceItemBean bean) {
        // A null list or a position at or past the end is ignored with no redraw; otherwise the
        // whole bean in that slot is replaced.
        if (this.mListData != null && position < mListData.size()) {
            this.mListData.set(position, bean);
            notifyDataSetChanged();
        }
    }

    //修改电阻的系数
    public void setItemParamsData(int position, float params) {
        // Changes params on the existing bean instead of replacing it, so any other holder of that
        // bean object sees the new value.
        if (this.mListData != null && position < mListData.size()) {
            this.mListData.get(position).setParams(params);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public AdapterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.v2_item_voltage, viewGroup, false);
        return new AdapterViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull AdapterViewHolder holder, int position) {
        holder.tvDzParamsName.setText(""+mListData.get(position).getName());
        // The cast drops the fraction, so a params value of 3.7 shows as 3.
        holder.tvDzParams.setText(""+(int)mListData.get(position).getParams());
        holder.tvDzParamsUnit.setText(""+mListData.get(position).getUnit());
        // A fresh click listener is attached on every bind, capturing this bind's holder and
        // position.
        holder.btnDzParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no listener registered a tap does nothing, not even the empty-input toast.
                if (listener != null) {

                    // Blank or whitespace-only input shows a toast instead of reaching the
                    // listener; any other input is passed on trimmed but unparsed.
                    if(holder.edtDzParams.getText().toString().trim().equals("")){
                        Toast.makeText(mContext, mContext.getString(R.string.txt_inputblename), Toast.LENGTH_SHORT).show();
                    }else{
                        listener.onButtonClick(position, holder.edtDzParams.getText().toString().trim(), mListData.get(position));
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout llyResistanceRoot;
        private TextView tvDzParamsName;
        private TextView tvDzParams;
        private TextView tvDzParamsUnit;
        private EditText edtDzParams;
        private TextView btnDzParams;

        public AdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            llyResistanceRoot = itemView.findViewById(R.id.lly_resistance_root);
            tvDzParamsName = itemView.findViewById(R.id.tv_dz_params_name);
            tvDzParams = itemView.findViewById(R.id.tv_dz_params);
            tvDzParamsUnit = itemView.findViewById(R.id.tv_dz_params_unit);
            edtDzParams = itemView.findViewById(R.id.edt_dz_params);
            btnDzParams = itemView.findViewById(R.id.btn_dz_params);
        }
    }

    /**
     * Only onButtonClick is called from this adapter; onItemClick is declared for implementers but
     * never invoked here.
     */
    public interface OnItemClickListener {
        void onButtonClick(int position, String s, ResistanceItemBean itemBean);

        void onItemClick(int position, ResistanceItemBean itemBean);
    }

    /**
     * Holds one listener; setting another replaces it, and null turns button taps into no-ops.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
