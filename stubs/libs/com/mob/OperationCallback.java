/*
 * Stand-in written for this project: replaces the SMS sign-in SDK's callback class
 * com.mob.OperationCallback (no reachable registry serves it).
 */
package com.mob;

public abstract class OperationCallback<T> {
    public abstract void onComplete(T result);

    public abstract void onFailure(Throwable throwable);
}
