/*
 * Static helpers: JSON parsing through one shared Gson, the app's version code and name, string
 * lookup by resource name, EditText focus, opening a URL, and a simulated Back press. The Back
 * press first asks getResumedActivity for the foreground Activity, which it finds by reading the
 * framework's internal activity records through reflection. Only when none is found does it inject
 * a key event on a background thread. Apart from the Gson instance, the methods share no state.
 */
package com.dalvonor.healthy.utils;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 一些零散的工具方法
 */
public class SomeUtil {

    /**
     * Gson instances can be used from several threads, so both JSON helpers share this one.
     */
    private static final Gson gson = new Gson();

    /**
     * json转对象，解析失败返回null
     */
    public static <T> T getObj(String json, Class<T> clazz) {
        try {
            // Any exception from Gson, such as one on malformed JSON, is logged under the tag
            // "main" and turned into null.
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Log.e("main", "getObj: " + e.getMessage());
            return null;
        }
    }

    /**
     * json数组转对象列表（ArrayList），解析失败时抛出异常
     */
    public static <T> List<T> getObjList(String jsonArray, Class<T> clazz) {
        // TypeToken.getParameterized builds ArrayList<clazz> at runtime, so Gson creates elements
        // of clazz rather than the generic maps a raw List type would give. Unlike getObj, parse
        // errors propagate to the caller.
        return gson.fromJson(jsonArray, TypeToken.getParameterized(java.util.ArrayList.class, clazz).getType());
    }

    /**
     * 当前软件的版本号
     */
    public static int getSoftVerCode(Context context) {
        try {
            // Reads the integer version from the manifest; 0 stands for a failed package lookup.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 当前软件的版本名
     */
    public static String getSoftVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 按名字取strings.xml里的字符串，没有这个名字时返回名字本身
     */
    public static String getStringFromStringXmlByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name, so for example
        // "missing_key" comes back as "missing_key".
        return id == 0 ? name : context.getString(id);
    }

    /**
     * 让EditText获得焦点，光标处于末端
     */
    public static void moveFocus(EditText editText) {
        editText.requestFocus();
        // Selecting a single position equal to the text length puts the cursor after the last
        // character without selecting anything.
        editText.setSelection(editText.getText().length());
    }

    /**
     * 用浏览器打开网页
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context such as the application context
        // requires FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 模拟按下返回键：交给当前在前台的界面处理返回；找不到时用Instrumentation发送返回键
     */
    public static void clickKeyBack() {
        // The lookup runs on the calling thread. onBackPressed must run on the UI thread, so it is
        // posted through runOnUiThread, which runs it at once if the caller is already on that
        // thread.
        final Activity activity = getResumedActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            });
            return;
        }
        // sendKeyDownUpSync waits for the event to be processed and refuses to run on the main
        // thread, hence the new thread. Failures, such as a refused key injection, are only
        // logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                    Log.e("main", "clickKeyBack: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * 当前处于resumed状态的Activity（从ActivityThread的记录中找）
     */
    private static Activity getResumedActivity() {
        try {
            // ActivityThread is not public, so its static currentActivityThread() and its private
            // mActivities map of activity records are reached by reflection. Any missing member
            // lands in the catch and yields null.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            // isResumed is not public on Activity, so it is opened once here and reused for every
            // record.
            Method isResumed = Activity.class.getDeclaredMethod("isResumed");
            isResumed.setAccessible(true);
            for (Object record : activities.values()) {
                // The field is looked up on each record's own class. The first activity that is
                // resumed and not finishing is returned, and the map's iteration order decides
                // between several.
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(record);
                if (activity != null && !activity.isFinishing() && (Boolean) isResumed.invoke(activity)) {
                    return activity;
                }
            }
        } catch (Exception e) {
            Log.e("main", "getResumedActivity: " + e.getMessage());
        }
        return null;
    }
}
