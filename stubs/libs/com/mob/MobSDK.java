/*
 * Stand-in written for this project: replaces the SMS sign-in SDK's entry class com.mob.MobSDK.
 * The privacy-policy answer is only logged; the callback gets onComplete(null) on the main looper.
 */
package com.mob;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MobSDK {

    public static void submitPolicyGrantResult(final boolean granted, final OperationCallback<Void> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("MobSDK", "policy grant result: " + granted);
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        });
    }
}
