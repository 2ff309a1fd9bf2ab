/*
 * Lists parameter entries as tappable rows with an icon and a name, backed by a list of
 * ParamsItemBean. The list is set through a constructor or setNewData, and onBindViewHolder reads
 * it by position. A tap anywhere on a row hands its position and bean to the OnItemClickListener
 * set through setOnItemClickListener.
 */
package com.zalretro.little_elephant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.ParamsItemBean;

import java.util.List;

public class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.AdapterViewHolder> {

    private Context mContext;
    private List<ParamsItemBean> mListData;
    private OnItemClickListener listener;

    /**
     * Leaves the list null; getItemCount reports 0 until setNewData is called.
     */
    public ParamsAdapter(Context context){
        this.mContext = context;
    }

    public ParamsAdapter(List<ParamsItemBean> data, Context context){
        this.mListData = data;
        this.mContext = context;
    }

    /**
     * When a list already exists, its object is kept and refilled, so the constructor's list
     * changes too; otherwise the given list is adopted as it is. All rows are then redrawn.
     */
    public void setNewData(List<ParamsItemBean> data){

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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_parameter_item,
                parent, false);
        AdapterViewHolder holder = new AdapterViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, final int position) {

        // getIconImg is used as a drawable resource id, and adding an empty string to the name
        // shows a null name as "null".
        holder.itemParameterIcon.setImageResource(mListData.get(position).getIconImg());
        holder.itemParameterName.setText(mListData.get(position).getName() + "");
        // The whole row, not just the icon or the text, is the tap target.
        holder.relatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The bean is read from the list at tap time, using the position captured at
                    // bind time.
                    listener.onClick(position,mListData.get(position));
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mListData == null ? 0 : mListData.size();
    }

    public class AdapterViewHolder extends RecyclerView.ViewHolder {
        private ImageView itemParameterIcon;
        private TextView itemParameterName;
        private RelativeLayout relatItem;
        public AdapterViewHolder(View view) {
            super(view);

            relatItem = view.findViewById(R.id.relat_item);
            itemParameterIcon = view.findViewById(R.id.item_parameter_icon);
            itemParameterName = view.findViewById(R.id.item_parameter_name);

        }
    }

    public interface OnItemClickListener {
        void onClick(int position,ParamsItemBean paramsItemBean);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
