package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.text.InputType;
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

/**
 * Lists the connection resistances (mR, one decimal) with an input box and a set button per row;
 * the twin of VoltageAdapter on the same row layout. The button passes the typed text to the
 * listener, a tap elsewhere on the row reports onItemClick.
 */
public class ResistanceAdapter extends RecyclerView.Adapter<ResistanceAdapter.AdapterViewHolder> {

    private List<ResistanceItemBean> mListData;
    private Context mContext;

    public ResistanceAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Keeps the list object already held and copies the new items into it. If no list is held yet,
     * the given list itself is used (the command entity's list, which it updates on writes).
     */
    public void setData(List<ResistanceItemBean> listData) {
        if (this.mListData != null && this.mListData != listData) {
            this.mListData.clear();
            this.mListData.addAll(listData);
        } else {
            this.mListData = listData;
        }
        notifyDataSetChanged();
    }

    //修改电阻的阻值
    public void setItemParamsData(int position, float params) {
        // Changes the stored bean in place; positions past the end are ignored.
        if (this.mListData != null && position < mListData.size()) {
            this.mListData.get(position).setParams(params);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public AdapterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.v2_item_voltage, viewGroup, false);
        AdapterViewHolder holder = new AdapterViewHolder(itemView);
        // Resistances are set with one decimal and may be negative (the screen accepts
        // -100000..100000), unlike the whole millivolts the shared row layout is made for.
        holder.edtDzParams.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterViewHolder holder, int position) {
        holder.tvDzParamsName.setText("" + mListData.get(position).getName());
        // Shown as a float so the 0.1 mR step stays visible, e.g. 30.5.
        holder.tvDzParams.setText("" + mListData.get(position).getParams());
        holder.tvDzParamsUnit.setText("" + mListData.get(position).getUnit());
        holder.btnDzParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Whitespace-only input counts as empty, and the text passed on is trimmed.
                    if (holder.edtDzParams.getText().toString().trim().equals("")) {
                        Toast.makeText(mContext, mContext.getString(R.string.txt_inputparameters), Toast.LENGTH_SHORT).show();
                    } else {
                        listener.onButtonClick(position, holder.edtDzParams.getText().toString().trim(), mListData.get(position));
                    }
                }
            }
        });
        holder.llyResistanceRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position, mListData.get(position));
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

    public interface OnItemClickListener {
        void onButtonClick(int position, String s, ResistanceItemBean itemBean);

        void onItemClick(int position, ResistanceItemBean itemBean);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
