/*
 * Stand-in written for this project: replaces the analytics SDK's configuration class
 * com.tencent.stat.StatConfig (no reachable registry serves it). It only keeps the debug switch,
 * which makes StatService log every lifecycle step.
 */
package com.tencent.stat;

public class StatConfig {
    private static boolean debugEnable = false;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    static boolean isDebugEnable() {
        return debugEnable;
    }
}
