/*
 * Binds BleDevice scan results to rows showing a name, MAC address and signal strength. It reads
 * the list it was given by reference, so entries the scanning code adds or removes appear after
 * notifyDataSetChanged.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.dalvonor.healthy.R;

import java.util.List;

/**
 * 搜索到的蓝牙设备列表：名称、MAC、信号强度
 */
public class SearchBluetoothListViewAdapter extends BaseAdapter {
    private Context context;
    private List<BleDevice> list;

    public SearchBluetoothListViewAdapter(Context context, List<BleDevice> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The ViewHolder stored as the row's tag keeps the three TextViews, so recycled rows skip
        // findViewById.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_bluetooth, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_item_device_name);
            holder.tv_mac = (TextView) convertView.findViewById(R.id.tv_item_device_mac);
            holder.tv_rssi = (TextView) convertView.findViewById(R.id.tv_item_device_rssi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BleDevice device = list.get(position);
        String name = device.getName();
        // A device that advertises no name, null or empty, shows the localized unknown-device text
        // instead.
        holder.tv_name.setText(name == null || name.isEmpty() ? context.getString(R.string.data_unknown_device) : name);
        holder.tv_mac.setText(device.getMac());
        // The RSSI is passed to the data_rssi resource as a String, so a reading of -60 fills the
        // format argument with "-60".
        holder.tv_rssi.setText(context.getString(R.string.data_rssi, String.valueOf(device.getRssi())));
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_mac;
        TextView tv_rssi;
    }
}
