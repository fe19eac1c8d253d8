/*
 * Binds a list of daily forecasts to item_weather rows showing the date, weather type, a
 * low-to-high temperature range and wind. Rows are recycled through the ViewHolder kept in each
 * row's tag, so inflation and the four findViewById lookups happen only for new rows. The text is
 * reset on every call.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Forecast;

import java.util.List;

/**
 * 天气预报列表：日期、天气、最低/最高温、风向风力
 */
public class WeatherListViewItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference, and getCount and getView read it directly.
     */
    private List<Forecast> list;

    public WeatherListViewItemAdapter(Context context, List<Forecast> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Forecast getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_weather, parent, false);
            holder = new ViewHolder();
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_item_weather_date);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_item_weather_type);
            holder.tv_temp = (TextView) convertView.findViewById(R.id.tv_item_weather_temp);
            holder.tv_wind = (TextView) convertView.findViewById(R.id.tv_item_weather_wind);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Forecast forecast = list.get(position);
        holder.tv_date.setText(forecast.getDate());
        holder.tv_type.setText(forecast.getType());
        // The format string receives low first, then high, in that argument order.
        holder.tv_temp.setText(context.getString(R.string.data_temp_range, forecast.getLow(), forecast.getHigh()));
        // 风力可能带有 <![CDATA[...]]> 包装
        String fengli = forecast.getFengli() == null ? "" : forecast.getFengli().replace("<![CDATA[", "").replace("]]>", "");
        // The wind direction and the cleaned wind force are joined by a single space.
        holder.tv_wind.setText(forecast.getFengxiang() + " " + fengli);
        return convertView;
    }

    static class ViewHolder {
        TextView tv_date;
        TextView tv_type;
        TextView tv_temp;
        TextView tv_wind;
    }
}
