/*
 * Stand-in written for this project: replaces the SMS sign-in SDK's event listener
 * cn.smssdk.EventHandler; SMSSDK calls afterEvent on the main looper.
 */
package cn.smssdk;

public abstract class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
