/*
 * Stand-in written for this project replacing the FastBle library (com.clj.fastble), which is not
 * served anywhere: what a characteristic read reports, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
