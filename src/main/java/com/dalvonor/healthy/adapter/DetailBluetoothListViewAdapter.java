/*
 * Binds saved MyBluetoothDevice entries to rows showing name, MAC and an online or offline label.
 * The state is not kept on the device object: each getView asks BleManager whether that MAC is
 * connected right now. The labels therefore change only when the list is redrawn, such as after
 * notifyDataSetChanged.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.blebluetooth.MyBluetoothDevice;

import java.util.ArrayList;

/**
 * 设备管理页的已保存设备列表：名称、MAC、连接状态
 */
public class DetailBluetoothListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MyBluetoothDevice> list;

    public DetailBluetoothListViewAdapter(Context context, ArrayList<MyBluetoothDevice> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyBluetoothDevice getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ViewHolder caches the three TextViews in the row's tag, so findViewById runs only
        // when a new row is inflated.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_detail_bluetooth, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_item_device_name);
            holder.tv_mac = (TextView) convertView.findViewById(R.id.tv_item_device_mac);
            holder.tv_state = (TextView) convertView.findViewById(R.id.tv_item_device_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MyBluetoothDevice device = list.get(position);
        holder.tv_name.setText(device.getDeviceName());
        holder.tv_mac.setText(device.getDeviceMac());
        // Connection is looked up by MAC string. Both text and color are set on every call, so a
        // recycled row never keeps the other state's color.
        if (BleManager.getInstance().isConnected(device.getDeviceMac())) {
            holder.tv_state.setText(context.getString(R.string.online));
            holder.tv_state.setTextColor(Color.parseColor("#33B5E5"));
        } else {
            holder.tv_state.setText(context.getString(R.string.offline));
            holder.tv_state.setTextColor(Color.parseColor("#999999"));
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_mac;
        TextView tv_state;
    }
}
