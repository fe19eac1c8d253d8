/*
 * Feeds Province objects to a spinner using the stock single-line item and dropdown layouts, so
 * each row shows Province.toString.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dalvonor.healthy.entity.Province;

import java.util.ArrayList;

/**
 * 省份下拉框适配器，getItem返回Province，显示其名称（Province.toString）
 */
public class ProvinceSpinnerAdapter extends ArrayAdapter<Province> {

    public ProvinceSpinnerAdapter(Context context, ArrayList<Province> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
