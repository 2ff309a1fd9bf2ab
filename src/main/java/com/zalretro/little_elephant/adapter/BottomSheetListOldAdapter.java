/*
 * Renders plain strings as checkbox rows, where only entries equal to one preselected string start
 * ticked. The strings arrive through the constructor or updateData, and the preselected value is
 * fixed at construction. Each checkbox change is reported, with its row position and new state, to
 * the BottomItemListener.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;

import java.util.List;

public class BottomSheetListOldAdapter extends RecyclerView.Adapter<BottomSheetListOldAdapter.AdapterViewHolder> {


    private List<String> mListData;
    private Context mContext;
    /**
     * The value compared against each row. A null value leaves every row unticked, and if the list
     * holds this value more than once, each copy is ticked.
     */
    private String checked;
    private BottomSheetListOldAdapter.BottomItemListener itemListener;


    public BottomSheetListOldAdapter(List<String> data, Context context, String checked) {
        this.mListData = data;
        this.mContext = context;
        this.checked = checked;

    }

    /**
     * Fills the existing list object in place when there is one, then redraws all rows; the
     * checked value stays as it was constructed.
     */
    public void updateData(List<String> data) {
        if (mListData != null) {

            mListData.clear();
            mListData.addAll(data);
        } else {
            mListData = data;
        }

        notifyDataSetChanged();
    }

    @Override
    public BottomSheetListOldAdapter.AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_bottom,
                parent, false);
        BottomSheetListOldAdapter.AdapterViewHolder holder = new BottomSheetListOldAdapter.AdapterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(BottomSheetListOldAdapter.AdapterViewHolder holder, final int position) {

        holder.bottomCheckBox.setText(mListData.get(position));
        // Clears the listener left on a recycled row before restoring its state, so the setChecked
        // call does not fire a change for the previous position.
        holder.bottomCheckBox.setOnCheckedChangeListener(null);
        holder.bottomCheckBox.setChecked(mListData.get(position).equals((checked)));
        // Ticks made by the user are not stored here, so on a rebind a row again shows whether it
        // equals checked, not the user's choice.
        holder.bottomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (itemListener != null) {
                    itemListener.onClickCheck(buttonView, position, isChecked);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }


    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private CheckBox bottomCheckBox;

        public AdapterViewHolder(View view) {
            super(view);

            bottomCheckBox = view.findViewById(R.id.item_check_bottom);

        }
    }

    public interface BottomItemListener {
        void onClickCheck(View view, int position, boolean isCheck);

    }

    public void setBottomItemListener(BottomSheetListOldAdapter.BottomItemListener listener) {
        this.itemListener = listener;
    }
}
