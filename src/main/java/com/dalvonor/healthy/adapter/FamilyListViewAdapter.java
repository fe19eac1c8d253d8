/*
 * Binds Family members to list rows with a portrait, the name and a one-line summary of sex and
 * birthday. Glide loads each portrait from a relative server path, or uses a bundled image when
 * the path is empty.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvonor.healthy.R;
import com.dalvonor.healthy.entity.Family;
import com.dalvonor.healthy.https.GeneralHttpConnector;

import java.util.ArrayList;

/**
 * 家庭成员列表：头像、姓名、性别和生日
 */
public class FamilyListViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Family> list;

    public FamilyListViewAdapter(Context context, ArrayList<Family> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Family getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and the ViewHolder in the view's tag keeps the three child views so
        // they are looked up only on inflation.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_family, parent, false);
            holder = new ViewHolder();
            holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_item_family_head);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_item_family_name);
            holder.tv_info = (TextView) convertView.findViewById(R.id.tv_item_family_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Family family = list.get(position);
        holder.tv_name.setText(family.getFamName());
        // A null sex or birthday becomes an empty string. trim then removes the two-space gap, so
        // a birthday alone shows without leading spaces and both missing gives an empty line.
        String sex = family.getFamSex() == null ? "" : family.getFamSex();
        String birthday = family.getFamBirthday() == null ? "" : family.getFamBirthday();
        holder.tv_info.setText((sex + "  " + birthday).trim());
        // famIcon is called without a null check, so the entity must supply a non-null string. The
        // default image is also used as placeholder, so a recycled row does not keep another
        // member's portrait while loading.
        if (family.getFamIcon().isEmpty()) {
            Glide.with(context).load(R.mipmap.touxiang).into(holder.iv_head);
        } else {
            Glide.with(context).load(GeneralHttpConnector.baseURL + family.getFamIcon())
                    .placeholder(R.mipmap.touxiang).error(R.mipmap.touxiang).dontAnimate().into(holder.iv_head);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_head;
        TextView tv_name;
        TextView tv_info;
    }
}
