/*
 * Stand-in written for this project replacing the FastBle library (com.clj.fastble), which is not
 * served anywhere: what a scan reports, on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** every advertisement seen, repeats included */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** each device the first time this scan sees it */
    public abstract void onScanning(BleDevice bleDevice);

    /** all devices this scan saw, when it times out or is cancelled */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
