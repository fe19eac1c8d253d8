/*
 * Host stand-in: the README's start example. It plays only the part of the Android system that
 * hosts the app (Robolectric here): it starts the stand-in server, points the app at it, lays the
 * stand-in thermometer within reach, builds the launcher activity, runs its lifecycle and the main
 * looper, follows each activity it starts and prints each screen's class and visible texts.
 * Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dalvonor.healthy.stub.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvonor.healthy.activity.StartPagerActivity;
import com.dalvonor.healthy.stub.device.StubThermometer;
import com.dalvonor.healthy.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("healthy.port", 0));
        System.setProperty("healthy.baseURL", server.baseUrl());
        System.setProperty("healthy.weatherURL", server.weatherUrl());
        System.out.println("stand-in server: " + server.baseUrl());
        StubThermometer.install(RuntimeEnvironment.getApplication(), "A4:C1:38:00:00:01");
        try {
            Class<? extends Activity> next = StartPagerActivity.class;
            Intent intent = null;
            for (int screens = 0; next != null && screens < 5; screens++) {
                ActivityController<? extends Activity> controller =
                        intent == null ? Robolectric.buildActivity(next) : Robolectric.buildActivity(next, intent);
                Activity activity = controller.setup().get();
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                print(activity);
                intent = shadowOf(activity).getNextStartedActivity();
                next = null;
                if (intent != null && intent.getComponent() != null) {
                    next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen " + activity.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
