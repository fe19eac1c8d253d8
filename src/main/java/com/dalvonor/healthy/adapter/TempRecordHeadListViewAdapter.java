/*
 * Feeds a ListView with one row per measurement record head, showing when each measurement started
 * and when it ended. getView inflates item_temp_record_head only when no recycled row is passed
 * in. It caches the two TextViews in a ViewHolder stored as the row's tag, and on every call it
 * rebinds them from the TempRecordHead at that position.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.TempRecordHead;

import java.util.ArrayList;

/**
 * 测温记录列表：每次测量的开始与结束时间
 */
public class TempRecordHeadListViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the same list object the caller passed, not a copy, so changes the caller makes show
     * up after notifyDataSetChanged.
     */
    private ArrayList<TempRecordHead> list;

    public TempRecordHeadListViewAdapter(Context context, ArrayList<TempRecordHead> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TempRecordHead getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so inflation and the
        // findViewById lookups happen only for new rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_temp_record_head, parent, false);
            holder = new ViewHolder();
            holder.tv_start = (TextView) convertView.findViewById(R.id.tv_item_record_start);
            holder.tv_end = (TextView) convertView.findViewById(R.id.tv_item_record_end);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TempRecordHead head = list.get(position);
        holder.tv_start.setText(context.getString(R.string.data_start_time, head.getTempCreateTime()));
        String endTime = head.getTempUpdateTime();
        // An update time that is null or "" is treated as not finished, so the not-ended text goes
        // into the end-time format instead.
        if (endTime == null || endTime.isEmpty()) {
            endTime = context.getString(R.string.data_not_ended);
        }
        holder.tv_end.setText(context.getString(R.string.data_end_time, endTime));
        return convertView;
    }

    static class ViewHolder {
        TextView tv_start;
        TextView tv_end;
    }
}
