/*
 * Stand-in written for this project replacing the FastBle library (com.clj.fastble), which is not
 * served anywhere: what a notification subscription reports, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
