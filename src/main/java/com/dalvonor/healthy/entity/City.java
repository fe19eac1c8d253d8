/*
 * Holds one city name, and toString returns that name so a drop-down can show the object directly.
 */
package com.dalvonor.healthy.entity;

/**
 * 城市（assets/province.json 中 cityList 的元素）。
 */
public class City {
    private String name;

    public String getName() {
        return name;
    }

    /**
     * 下拉框显示的名称
     */
    @Override
    public String toString() {
        return name;
    }
}
