package com.cyvitix.ble_plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The runtime permissions a BLE scan needs: fine location, and from API 31 also Bluetooth scan
 * and connect.
 */
public class Utils {

    /**
     * Built anew on every call, so the request and the check always use the same list.
     */
    private static String[] blePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Asks with request code 90, the one BlePlugin's permission listener consumes. The outcome
     * reaches only that listener.
     */
    public static void requestBLEPermission(Context context, Activity activity) {
        ActivityCompat.requestPermissions(activity, blePermissions(), 90);
    }

    /**
     * True only when every listed permission is granted. On API 31 and later, fine location alone
     * gives false.
     */
    public static boolean checkBlePermission(Context context) {
        for (String permission : blePermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
