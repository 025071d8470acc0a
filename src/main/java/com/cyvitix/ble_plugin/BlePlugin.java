/*
 * Bridges Flutter method channels to Android Bluetooth, location and permission checks, and starts
 * or stops the scanning and location services. registerWith builds the plugin, stores the
 * registrar, activity and context in static fields, and attaches one handler to four channels.
 * Every call on any of those channels goes through onMethodCall, which matches the method name
 * against a series of independent if checks. The start methods stop the service and then start it
 * again, in foreground mode from Android O on. A permission-result listener logs the outcome of
 * request code 90.
 */
package com.cyvitix.ble_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;

public class BlePlugin implements MethodChannel.MethodCallHandler {
    public static final String STREAM = "com.cyvitix.eventchannel/stream";
    /**
     * These statics are set only in registerWith, after the constructor has run, and the
     * checkLocation and permission branches read them.
     */
    private static Activity activity;
    private static Context context;
    private PluginRegistry.Registrar registrar;
    private Handler handler;
    /**
     * All three channels share this instance as their handler, so a name such as startScan behaves
     * the same on any of them.
     */
    final MethodChannel eventChannel;
    final MethodChannel bleChannel;
    final MethodChannel beepChannel;

    private EventChannel.EventSink mEventSink;
    private HandlerThread mHandlerThread;

    /**
     * Holds the instance from the latest registerWith call, which getInstance returns.
     */
    public static BlePlugin blePluginInstance;
    public static PluginRegistry.Registrar registrarInstance;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {

        BlePlugin blePlugin = new BlePlugin(registrar);
        context = registrar.activeContext();
        activity = registrar.activity();
        blePluginInstance = blePlugin;
        registrarInstance = registrar;
        MethodChannel channel = new MethodChannel(registrar.messenger(), "tagbox_plugin");
        channel.setMethodCallHandler(blePlugin);
        // The listener is static and reads the static activity when it runs.
        registrar.addRequestPermissionsResultListener(createRequestPermissionsResultListener());

    }

    public static BlePlugin getInstance() {
        return blePluginInstance;
    }

    public static PluginRegistry.Registrar getRegistrarInstance() {
        return registrarInstance;
    }

    public BlePlugin(PluginRegistry.Registrar registrar) {
        this.registrar = registrar;
        this.handler = new Handler(Looper.getMainLooper());
        this.eventChannel = new MethodChannel(registrar.messenger(), "event_channel");
        this.eventChannel.setMethodCallHandler(this);

        this.bleChannel = new MethodChannel(registrar.messenger(), "ble_channel");
        this.bleChannel.setMethodCallHandler(this);

        this.beepChannel = new MethodChannel(registrar.messenger(), "beep_channel");
        this.beepChannel.setMethodCallHandler(this);

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The checks are separate ifs, not an else chain, and a name that matches none of them
        // gets no reply through result.
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        }

        if (call.method.equals("startScan")) {
            Intent mServiceIntent = new Intent(registrar.context(), BleService.class);
            // Any running scan service is stopped first, then started again with this intent,
            // which carries the current whitelist.
            registrar.context().stopService(mServiceIntent);
            if (call.arguments != null) {
                // The arguments must be a list of strings; any other type fails this cast.
                ArrayList<String> whitelistArgs = (ArrayList<String>) call.arguments;
                mServiceIntent.putStringArrayListExtra("whitelist", whitelistArgs);
                Log.d("whitelistArgs", whitelistArgs.size() + " ");
            } else {
                Log.d("whitelistArgs", null + " ");
            }

            // Android O and later require startForegroundService for this start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registrar.context().startForegroundService(mServiceIntent);
            } else {
                registrar.context().startService(mServiceIntent);
            }

            result.success("started BLE scan");
        }

        if (call.method.equals("startLocation")) {
            Intent mServiceIntent = new Intent(registrar.context(), LocationService.class);
            registrar.context().stopService(mServiceIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registrar.context().startForegroundService(mServiceIntent);
            } else {
                registrar.context().startService(mServiceIntent);
            }

            result.success("started Location");
        }
        
        if (call.method.equals("stopScan")) {
            Intent mServiceIntent = new Intent(registrar.context(), BleService.class);
            registrar.context().stopService(mServiceIntent);
        }
        if (call.method.equals("stopLocation")) {
            Intent mServiceIntent = new Intent(registrar.context(), LocationService.class);
            registrar.context().stopService(mServiceIntent);
        }

        if (call.method.equals("checkBluetooth")) {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter and a disabled adapter both report false.
            if (bluetoothAdapter == null) {
                // Device doesn't support Bluetooth
                result.success(false);
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    result.success(false);
                } else {
                    result.success(true);
                }

            }
        }

        if(call.method.equals("checkLocation")){

            // This uses the static context from registerWith, not the registrar's context.
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}

            // Either provider being on gives true; only both off gives false.
            if (!gps_enabled && !network_enabled) {
                result.success(false);

            }else{
                result.success(true);
            }
        }

        if(call.method.equals("checkAndroidVersion")){
            Log.d("AndroidVersionPlugin",Build.VERSION.SDK_INT+" ");
            // For example, SDK 28 returns true, while 29 (Q) or above returns false.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                result.success(false);
            }else{
                result.success(true);
            }
        }

        if(call.method.equals("requestBlePermission")){
            Utils.requestBLEPermission(context,activity);
        }

        if(call.method.equals("checkBlePermission")){
            System.out.println("CheckBlePermission "+Utils.checkBlePermission(context));
            // The permission check is called twice, once for the log line and once for the reply.
            result.success(Utils.checkBlePermission(context));
        }

        if (call.method.equals("logged_in_native")){
            Log.d("event_channel","logged_in");
            // Forwards the login to Dart as a call to "logged_in" with the argument "success".
            eventChannel.invokeMethod("logged_in","success");
        }

    }

    private static PluginRegistry.RequestPermissionsResultListener createRequestPermissionsResultListener() {

        return new PluginRegistry.RequestPermissionsResultListener() {

            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Any other request code returns false and is left to other listeners.
                if (requestCode == 90) {
                    System.out.println("onRequestPermissionResult");
                    boolean allGranted = true;
                    for (int i =0 ; i < grantResults.length; i++) {
                        // Once one result is denied, allGranted stays false; for example [granted,
                        // denied, granted] gives true, false, false. An empty array leaves it
                        // true.
                        if (!allGranted || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        } else {
                            allGranted = true;
                        }
                        // The rationale flag is only logged and does not change the outcome.
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                        System.out.println("shouldShowRequestPermissionRationale "+showRationale);
                    }
                    if (allGranted) {
                        System.out.println("PERMISSION_GRANTED");
                    } else {
                        System.out.println("PERMISSION_NOT_GRANTED");
                    }
                    // Returning true marks this request code as handled.
                    return true;
                }
                return false;
            }
        };
    }
}
