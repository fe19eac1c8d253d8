/*
 * Holds a province name and its cities, both filled directly, and toString returns the name so a
 * drop-down shows it.
 */
package com.dalvonor.healthy.entity;

import java.util.ArrayList;

/**
 * 省份及其城市（assets/province.json 的数组元素）。
 */
public class Province {
    private String name;
    /**
     * This is not initialized here, so it stays null unless filled.
     */
    private ArrayList<City> cityList;

    public String getName() {
        return name;
    }

    public ArrayList<City> getCityList() {
        return cityList;
    }

    /**
     * 下拉框显示的名称
     */
    @Override
    public String toString() {
        return name;
    }
}
