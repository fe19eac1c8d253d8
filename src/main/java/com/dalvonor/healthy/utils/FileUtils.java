/*
 * Reads an asset file into a UTF-8 string and parses it with Gson into a list of Province. Both
 * steps swallow errors: reading returns "" and parsing returns an empty list, so chaining
 * getProvinceJson into parseCityData never throws, and a missing file simply yields no provinces.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.util.Log;

import com.dalvonor.healthy.entity.Province;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 文件工具：读取assets中的省市数据
 */
public class FileUtils {

    /**
     * 读取assets中的文件内容（UTF-8），读取失败返回""
     */
    public static String getProvinceJson(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads in 4 KB chunks until read returns -1, so files of any size are collected whole
            // before decoding.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding happens once at the end, so a multi-byte character split across chunks is
            // still decoded correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("main", "getProvinceJson: " + e.getMessage());
            return "";
        } finally {
            // Runs on both the success and failure paths, so the asset stream is always closed
            // when it was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("main", "getProvinceJson: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 省市json解析为省份列表，内容为空或不对时返回空列表
     */
    public static ArrayList<Province> parseCityData(String json) {
        ArrayList<Province> provinces = null;
        try {
            provinces = new Gson().fromJson(json, new TypeToken<ArrayList<Province>>() {
            }.getType());
        } catch (Exception e) {
            Log.e("main", "parseCityData: " + e.getMessage());
        }
        // Gson returns null for an empty string, and a parse error leaves provinces null, so both
        // cases return an empty list instead of null.
        return provinces == null ? new ArrayList<Province>() : provinces;
    }
}
