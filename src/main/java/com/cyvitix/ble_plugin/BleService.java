package com.cyvitix.ble_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The foreground service that BlePlugin starts for startScan and stops for stopScan. It scans
 * through BleScanHelper for the devices in the "whitelist" extra, and hands each matching
 * advertisement to Dart as "onScanned" on "ble_channel".
 */
public class BleService extends Service implements BleScanHelper.OnScanListener {

    BleScanHelper bleScanHelper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground before the scan helper exists. Id 1 keeps this notification apart from
        // LocationService's id 2, so both can show at once.
        startForeground(1, foregroundNotification(this, "ble_scan", "Scanning for sensor tags",
                android.R.drawable.stat_sys_data_bluetooth));
        bleScanHelper = new BleScanHelper(this);
    }

    /**
     * A start without arguments scans with an empty whitelist, which matches every device. A
     * restarted service gets its intent again, so it keeps the whitelist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ArrayList<String> whitelist = intent.getStringArrayListExtra("whitelist");
        bleScanHelper.startBleScan(whitelist != null ? whitelist : new ArrayList<String>());
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Stops the helper's scan before the service goes. Without this, the scan and the helper's
        // Bluetooth-state handling would outlive the service.
        bleScanHelper.stopBluetoothServices();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: binding is refused.
        return null;
    }

    /**
     * Results arrive on the receiver's thread or a background one; the channel is called from the
     * main thread.
     */
    @Override
    public void onScanned(String advType, String address, String advData, long dateTime, int rssi) {
        // A fresh map for each result, because the posted runnable reads it later on the main
        // thread while further results may arrive.
        final Map<String, Object> scan = new HashMap<>();
        scan.put("advType", advType);
        scan.put("address", address);
        scan.put("advData", advData);
        scan.put("dateTime", dateTime);
        scan.put("rssi", rssi);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BlePlugin.getInstance().bleChannel.invokeMethod("onScanned", scan);
            }
        });
    }

    /** The notification a foreground service shows, on its own channel from API 26. */
    static Notification foregroundNotification(Context context, String channelId, String title, int icon) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not duplicate it, so every start may
            // call this.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setContentTitle(title).setSmallIcon(icon).build();
    }
}
