/*
 * Renders BottomSelectBean entries as checkbox rows, each labelled with the item name and ticked
 * from the bean's selection flag. Data comes in through the constructor or updateData. Each
 * checkbox change is forwarded, with its row position and new state, to the BottomItemListener,
 * which decides what to do with the selection.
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
import com.zalretro.little_elephant.entity.BottomSelectBean;

import java.util.List;

public class BottomSheetListAdapter extends RecyclerView.Adapter<BottomSheetListAdapter.AdapterViewHolder> {


    private List<BottomSelectBean> mListData;
    private Context mContext;
    private BottomItemListener itemListener;


    public BottomSheetListAdapter(List<BottomSelectBean> data, Context context) {
        this.mListData = data;
        this.mContext = context;

    }

    /**
     * Copies into the existing list object when there is one, so the list given to the constructor
     * is cleared and refilled; then every row is redrawn.
     */
    public void updateData(List<BottomSelectBean> data) {
        if (mListData != null) {

            mListData.clear();
            mListData.addAll(data);
        } else {
            mListData = data;
        }

        notifyDataSetChanged();
    }

    @Override
    public AdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_item_bottom,
                parent, false);
        AdapterViewHolder holder = new AdapterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, final int position) {

        // Appending an empty string turns a null name into the text "null" instead of passing null
        // to setText.
        holder.bottomCheckBox.setText(mListData.get(position).getItemName() + "");
        // Detaches the recycled row's previous listener first, so that setting the stored state
        // below does not report a change for the old position.
        holder.bottomCheckBox.setOnCheckedChangeListener(null);
        holder.bottomCheckBox.setChecked(mListData.get(position).isItemSelect());
        // Ticking a box does not change the bean; the listener gets the position and must update
        // the data itself.
        holder.bottomCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              if (itemListener!=null){
                  itemListener.onClickCheck(buttonView,position,isChecked);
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
        void onClickCheck(View view, int position,boolean isCheck);

    }

    public void setBottomItemListener(BottomItemListener listener) {
        this.itemListener = listener;
    }
}
