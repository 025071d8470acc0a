/*
 * Robolectric tests of BlePlugin as a whole. setUp registers it with a registrar built around the
 * test's activity and a BinaryMessenger, records every call the plug-in makes on "event_channel"
 * and "ble_channel" into dartCalls, and records every local "MtagAdv" and "LocationAdv" broadcast.
 * Tests send method calls on "tagbox_plugin" through send, then build BleService or
 * LocationService from the intent the plug-in started, because that start is only recorded. They
 * then drive the loopers and the adapter in place of the system, with scan results arriving
 * through the scan's PendingIntent and location as simulated fixes.
 */
package com.cyvitix.ble_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The plug-in's jobs, driven as the Flutter engine and the Android system drive them. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * The whitelisted tag address; BleRecordTest's helpers turn it into the device of a scan
     * result.
     */
    static final String TAG = "AA:BB:CC:DD:EE:01";

    private Application app;
    private Activity activity;
    private BinaryMessenger messenger;
    private PluginRegistry.Registrar registrar;
    private BluetoothAdapter adapter;
    /**
     * Calls from the plug-in to Dart, in order, gathered from both listened channels.
     */
    private final List<MethodCall> dartCalls = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        messenger = new BinaryMessenger();
        registrar = new PluginRegistry.Registrar(activity, messenger);
        BlePlugin.registerWith(registrar);
        messenger.listen("event_channel", (call, result) -> dartCalls.add(call));
        messenger.listen("ble_channel", (call, result) -> dartCalls.add(call));
        adapter = BluetoothAdapter.getDefaultAdapter();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // One receiver for both actions, registered with LocalBroadcastManager, so only local
        // broadcasts land in broadcasts.
        IntentFilter filter = new IntentFilter("MtagAdv");
        filter.addAction("LocationAdv");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The reply goes in an array because a lambda cannot assign a local; it stays "no reply" when
     * the handler gives no answer before send returns, as with requestBlePermission.
     */
    private Object send(String channel, String method, Object arguments) {
        Object[] reply = {"no reply"};
        messenger.send(channel, new MethodCall(method, arguments), result -> reply[0] = result);
        return reply[0];
    }

    private Object send(String method, Object arguments) {
        return send("tagbox_plugin", method, arguments);
    }

    /** Builds the service the plug-in started, from its intent, and runs the scan's delayed start. */
    private ServiceController<BleService> startedBleService() {
        // Takes the intent of the plug-in's service start, checks that it targets BleService, and
        // builds the service with it so onStartCommand reads its "whitelist" extra.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());
        ServiceController<BleService> controller = Robolectric.buildService(BleService.class, started).create().startCommand(0, 1);
        // Idling the scan helper's own handler thread for 3 seconds runs the scan start posted
        // there with a delay; without it no scan is active.
        shadowOf(controller.get().bleScanHelper.mHandlerThread.getLooper()).idleFor(Duration.ofSeconds(3));
        return controller;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void registrationAnswersAllFourChannels() {
        for (String channel : new String[]{"tagbox_plugin", "event_channel", "ble_channel", "beep_channel"}) {
            // Each channel answers checkAndroidVersion with false, which shows that all four reach
            // the plug-in's handler.
            assertEquals(false, send(channel, "checkAndroidVersion", null));
        }
        // Code 90 is consumed even with empty permission and result arrays.
        assertTrue(registrar.onRequestPermissionsResult(90, new String[0], new int[0]));
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        assertEquals("Android " + Build.VERSION.RELEASE, send("getPlatformVersion", null));
    }

    @Test
    public void startScanDeliversTagsToDartAndAsBroadcast() {
        // The whitelist becomes the scan's filters; here the single filter carries TAG.
        assertEquals("started BLE scan", send("startScan", new ArrayList<>(Arrays.asList(TAG))));
        startedBleService();

        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(TAG, scans.get(0).scanFilters().get(0).getDeviceAddress());
        // A tag record with indicator 0x03, type byte 0xa8, battery 0xC8, flag 0x03 and
        // temperature 0x09C4 = 2500 hundredths, so the expected temperature is "25.0" and advType
        // "03A8".
        Intent results = new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                new ArrayList<>(Arrays.asList(BleRecordTest.scanResult(TAG, BleRecordTest.tagRecord(0x03, 0xa8, 0xC8, 0x03, 0x09C4)))));
        try {
            // Sending the scan's PendingIntent with the results extra hands them to
            // StartupBroadcastReceiver, which parses each one.
            scans.get(0).pendingIntent().send(app, 0, results);
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // Runs the work queued on the main looper: BleService's posted onScanned channel call and
        // the local broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, dartCalls.size());
        assertEquals("onScanned", dartCalls.get(0).method);
        Map<?, ?> scan = (Map<?, ?>) dartCalls.get(0).arguments;
        assertEquals("03A8", scan.get("advType"));
        assertEquals(TAG, scan.get("address"));
        assertEquals(1, broadcasts.size());
        // The parsed tag arrives as an MTagData in the "MtagSensorExtra" extra, typed "00a8" from
        // the service UUID's high byte.
        MTagData tag = broadcasts.get(0).getParcelableExtra("MtagSensorExtra");
        assertEquals("00a8", tag.getType());
        assertEquals("25.0", tag.getTempData());
        assertEquals(TAG, tag.getDeviceAddress());
    }

    @Test
    public void bluetoothTurnedOffRestartsTheScanWithTheSameWhitelist() {
        send("startScan", new ArrayList<>(Arrays.asList(TAG)));
        ServiceController<BleService> service = startedBleService();
        // The test turns the adapter off and broadcasts the state change, and expects the plug-in
        // to turn the adapter back on.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The restart is again a delayed start on the helper's handler thread.
        shadowOf(service.get().bleScanHelper.mHandlerThread.getLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(adapter.isEnabled());
        // The radio drops its scans when it turns off; the shadow keeps the first, so the restart is the second.
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(2, scans.size());
        // Every filter of the restarted scan still carries TAG, so the whitelist survives the
        // restart.
        for (ScanFilter filter : scans.get(1).scanFilters()) {
            assertEquals(TAG, filter.getDeviceAddress());
        }
    }

    @Test
    public void stopScanStopsTheServiceAndItsScan() {
        // Even with a null whitelist argument, a scan still becomes active.
        send("startScan", null);
        ServiceController<BleService> service = startedBleService();
        assertEquals(1, scanner().getActiveScans().size());

        shadowOf(app).getNextStoppedService(); // startScan's own stop of an earlier scan
        send("stopScan", null);
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service runs onDestroy, which stops the helper's Bluetooth work; the
        // plug-in's stop itself is only recorded.
        service.destroy();

        assertTrue(scanner().getActiveScans().isEmpty());
        // Once scanning has stopped, the adapter is expected to stay off after a state change,
        // because nothing reacts to it any longer.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void stopScanWithinTheStartDelayKeepsTheScanFromStarting() {
        send("startScan", null);
        Intent started = shadowOf(app).getNextStartedService();
        // There is no idling before stopScan and destroy, so the delayed scan start is still
        // queued when the service goes away.
        ServiceController<BleService> service = Robolectric.buildService(BleService.class, started).create().startCommand(0, 1);
        send("stopScan", null);
        service.destroy();
        // Running the queued start after destroy must not start a scan.
        shadowOf(service.get().bleScanHelper.mHandlerThread.getLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    /** A system Intent refuses extras that claim file descriptors; these carry none. */
    @Test
    public void sentDataClaimsNoFileDescriptors() {
        LocationData location = new LocationData();
        while (location.hashCode() % 2 == 0) location = new LocationData();
        MTagData tag = new MTagData();
        while (tag.hashCode() % 2 == 0) tag = new MTagData();
        // hasFileDescriptors is true if any extra reports file descriptors in its contents; both
        // parcelables are expected to report none.
        assertFalse(new Intent().putExtra("LocationExtra", location).hasFileDescriptors());
        assertFalse(new Intent().putExtra("MtagSensorExtra", tag).hasFileDescriptors());
    }

    @Test
    public void locationFixesGoOutUntilStopLocation() {
        // LocationService logs a refused update request instead of failing, so the permission is
        // granted here for the fix to arrive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("started Location", send("startLocation", null));
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setAccuracy(4f);
        // 52.5, 13.25 and 4f pass through Double.toString and Float.toString in LocationService,
        // which gives "52.5", "13.25" and "4.0".
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        LocationData data = broadcasts.get(0).getParcelableExtra("LocationExtra");
        assertEquals("52.5", data.getLatitude());
        assertEquals("13.25", data.getLongitude());
        assertEquals("4.0", data.get_accuracy());
        assertEquals(LocationManager.GPS_PROVIDER, data.get_provider());

        send("stopLocation", null);
        // onDestroy removes the service as a listener, so simulating the same fix again adds no
        // broadcast.
        service.destroy();
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void checksAnswerBooleans() {
        // All three permissions are granted because from API 31 checkBlePermission needs fine
        // location, Bluetooth scan and Bluetooth connect.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(true, send("checkBluetooth", null));
        assertEquals(true, send("checkLocation", null));
        assertEquals(false, send("checkAndroidVersion", null));
        assertEquals(true, send("checkBlePermission", null));
    }

    @Test
    public void checksAnswerFalseWhenOffOrDenied() {
        shadowOf(adapter).setEnabled(false);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Only fine location is granted; at the API level these tests run at, where
        // requestBlePermission asks for three permissions, that is not enough, so
        // checkBlePermission answers false.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(false, send("checkBluetooth", null));
        assertEquals(false, send("checkLocation", null));
        assertEquals(false, send("checkBlePermission", null));
    }

    @Test
    public void requestBlePermissionAsksWithCode90() {
        // The handler is expected not to answer this call, so send returns its "no reply" default.
        assertEquals("no reply", send("requestBlePermission", null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(90, request.requestCode);
        // Three permissions means Utils took its API 31 branch.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void permissionListenerConsumesCode90Only() {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // -1 and 0 are PackageManager's denied and granted codes: code 90 is consumed even when
        // denied, and code 91 is left to other listeners even when granted.
        assertTrue(registrar.onRequestPermissionsResult(90, permissions, new int[]{-1}));
        assertFalse(registrar.onRequestPermissionsResult(91, permissions, new int[]{0}));
    }

    @Test
    public void loggedInNativeCallsLoggedInOnEventChannel() {
        // The plug-in is expected to call "logged_in" toward Dart with the argument "success".
        send("logged_in_native", null);
        assertEquals(1, dartCalls.size());
        assertEquals("logged_in", dartCalls.get(0).method);
        assertEquals("success", dartCalls.get(0).arguments);
    }
}
