/*
 * Stand-in written for this project: replaces the analytics SDK's service class
 * com.tencent.stat.StatService. Nothing is sent anywhere: registerActivityLifecycleCallbacks registers
 * lifecycle callbacks on the Application and writes page starts/ends to the log (tag "StatService").
 */
package com.tencent.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void registerActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                debug("created", activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                debug("started", activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.i(TAG, "page start: " + activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.i(TAG, "page end: " + activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                debug("stopped", activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                debug("destroyed", activity);
            }
        });
    }

    private static void debug(String step, Activity activity) {
        if (StatConfig.isDebugEnable()) {
            Log.d(TAG, step + ": " + activity.getClass().getName());
        }
    }
}
