/*
 * Binds Family items to a grid of portraits and names for picking a member. The last list entry is
 * always drawn as an "add member" tile, whatever it holds. bindFamId marks the bound member with a
 * visible label and a highlight background. setBindFamId only changes the field, so the grid must
 * be refreshed before the new mark shows.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.graphics.Color;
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
 * 体温页选择成员的网格：成员头像和姓名，当前绑定的成员有标记；
 * 最后一项（空的Family）为"添加成员"。
 */
public class AddMemberGridViewAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Family> list;
    private String bindFamId;

    public AddMemberGridViewAdapter(Context context, ArrayList<Family> list, String bindFamId) {
        this.context = context;
        this.list = list;
        this.bindFamId = bindFamId;
    }

    public void setBindFamId(String bindFamId) {
        this.bindFamId = bindFamId;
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
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_add_member, parent, false);
            holder = new ViewHolder();
            holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_item_member_head);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_item_member_name);
            holder.tv_current = (TextView) convertView.findViewById(R.id.tv_item_member_current);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The add tile is chosen by position alone, so the caller must keep the placeholder as the
        // final element. A list holding only the placeholder shows just the add tile.
        if (position == list.size() - 1) {
            // 添加成员
            Glide.clear(holder.iv_head);
            holder.iv_head.setImageResource(android.R.drawable.ic_input_add);
            holder.tv_name.setText(context.getString(R.string.data_add_member));
            // The label and the background are reset explicitly because a recycled view may come
            // from the bound member's cell. Clearing Glide above stops a pending portrait load
            // from overwriting the add icon.
            holder.tv_current.setVisibility(View.INVISIBLE);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }
        Family family = list.get(position);
        holder.tv_name.setText(family.getFamName());
        // An empty icon path uses the local default. Otherwise baseURL plus the path is loaded,
        // with the default also used as placeholder and error image.
        if (family.getFamIcon().isEmpty()) {
            Glide.with(context).load(R.mipmap.touxiang).into(holder.iv_head);
        } else {
            Glide.with(context).load(GeneralHttpConnector.baseURL + family.getFamIcon())
                    .placeholder(R.mipmap.touxiang).error(R.mipmap.touxiang).dontAnimate().into(holder.iv_head);
        }
        // The null check comes first, so a member without famId is never marked, even when
        // bindFamId is also null.
        boolean isBind = family.getFamId() != null && family.getFamId().equals(bindFamId);
        holder.tv_current.setVisibility(isBind ? View.VISIBLE : View.INVISIBLE);
        convertView.setBackgroundColor(isBind ? Color.parseColor("#D6ECFF") : Color.TRANSPARENT);
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_head;
        TextView tv_name;
        TextView tv_current;
    }
}
