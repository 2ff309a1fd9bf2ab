/*
 * Supplies a grid with one cell per ControlBean, showing its name and image. getView inflates a
 * cell only when no recycled view is offered. It keeps the looked-up TextView and ImageView in a
 * ViewHolder stored as the view's tag, and fills them from the bean at that position.
 */
package com.zalretro.little_elephant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.entity.ControlBean;

import java.util.List;

public class ControlAdapter extends BaseAdapter {
    private Activity activity;
    private List<ControlBean> controlBeans;
    /**
     * Stored as the tag of its cell view, so it must stay paired with the item_control_grid layout
     * it was built from.
     */
    static class ViewHolder {
        private TextView name;
        private ImageView resImg;
    }
    public ControlAdapter(Activity activity,List<ControlBean> controlBeans) {
        this.activity = activity;
        this.controlBeans = controlBeans;
    }

    @Override
    public int getCount() {
        return (controlBeans == null) ? 0 : controlBeans.size();
    }

    @Override
    public Object getItem(int i) {
        return controlBeans.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int p, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            //优化ListView，为了不每次都去重新加载Item的morden Layout
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.item_control_grid, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.controlName);
            viewHolder.resImg = convertView.findViewById(R.id.resImg);
            convertView.setTag(viewHolder);
        } else {
            //优化Listview，利用getTag()方法找回相应ViewHolder,减少findViewById调用次数
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(controlBeans.get(p).getName());
        // getRes is passed to setImageResource, so it must be a drawable resource id.
        viewHolder.resImg.setImageResource(controlBeans.get(p).getRes());
        return convertView;
    }
}
