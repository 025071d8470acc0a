package com.cyvitix.ble_plugin;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Receives the results of the scan that BleScanHelper starts with a PendingIntent (Android O and
 * later) and parses each one with BleUtils.
 */
public class StartupBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // One broadcast may carry a batch of results.
        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        // A scan error is delivered with an error code and no results.
        if (results == null)
            return;
        // Each result is parsed on its own, so a result that is not a tag drops only itself.
        for (ScanResult result : results) {
            new BleUtils(context).processScanResult(result);
        }
    }
}
