/*
 * Feeds City objects to a spinner using the stock single-line item and dropdown layouts, so each
 * row shows City.toString.
 */
package com.dalvonor.healthy.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dalvonor.healthy.entity.City;

import java.util.ArrayList;

/**
 * 城市下拉框适配器，getItem返回City，显示其名称（City.toString）
 */
public class CitySpinnerAdapter extends ArrayAdapter<City> {

    public CitySpinnerAdapter(Context context, ArrayList<City> list) {
        super(context, android.R.layout.simple_spinner_item, list);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
