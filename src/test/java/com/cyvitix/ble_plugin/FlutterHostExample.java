package com.cyvitix.ble_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays the Flutter engine's part around the plug-in, and the Android system's for the scan, and
 * prints what the Dart side would see. Run it with {@code mvn test -Dtest=FlutterHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    private static final String TAG_ADDRESS = "C4:7C:8D:6A:3B:10";

    /**
     * A sensor tag's advertisement: flags, then service data for UUID 0xA803 (indicator bits 3:
     * temperature and battery) with record key 0x0102, ticks 0x00015180, battery 87, connection
     * flag 3 and 21.5 degrees (0x0866 hundredths), all little-endian; then the zero that ends it.
     */
    private static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x0f, 0x16, 0x03, (byte) 0xa8, 0x00, 0x00,
            0x02, 0x01, (byte) 0x80, 0x51, 0x01, 0x00, 87, 0x03, 0x66, 0x08, 0x00};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinaryMessenger messenger = new BinaryMessenger();
        BlePlugin.registerWith(new PluginRegistry.Registrar(activity, messenger));

        MethodChannel.MethodCallHandler dart = (call, result) ->
                System.out.println("Dart hears " + call.method + ": " + call.arguments);
        // These must be set before the first send, since the stub messenger drops a plug-in call
        // nobody listens for.
        messenger.listen("event_channel", dart);
        messenger.listen("ble_channel", dart);
        // Registered before the scan results are sent, because LocalBroadcastManager delivers only
        // to receivers registered at that moment.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives null here, and the next line then throws, failing the
                // test.
                MTagData tag = intent.getParcelableExtra("MtagSensorExtra");
                System.out.println("MtagAdv broadcast: type " + tag.getType() + ", address " + tag.getDeviceAddress()
                        + ", temperature " + tag.getTempData() + ", battery " + tag.getBatteryLevel()
                        + ", record key " + tag.getRecordKey() + ", ticks " + tag.getTicks()
                        + ", connFlag " + tag.getConnFlag() + ", rssi " + tag.getRssi());
            }
        }, new IntentFilter("MtagAdv"));

        for (String method : new String[]{"getPlatformVersion", "checkBluetooth", "checkBlePermission", "logged_in_native"}) {
            send(messenger, method, null);
        }
        // Only the first address gets a scan result below; the second is never heard.
        send(messenger, "startScan", new ArrayList<>(Arrays.asList(TAG_ADDRESS, "C4:7C:8D:6A:3B:11")));

        // The system builds the service from the intent the plug-in started, and its delayed scan start runs.
        ServiceController<BleService> service =
                Robolectric.buildService(BleService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs only what falls due within 3 seconds on the helper's looper. A later scan start
        // would leave no active scan, and get(0) below would throw.
        shadowOf(service.get().bleScanHelper.mHandlerThread.getLooper()).idleFor(Duration.ofSeconds(3));

        // The radio hears the tag and hands it to the scan's PendingIntent.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // -58 is the RSSI in dBm; 0 is the timestamp in nanoseconds.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(TAG_ADDRESS), ScanRecord.parseFromBytes(ADVERTISEMENT), -58, 0);
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent().send(app, 0,
                new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(result))));
        // Runs what the delivery queued on the main looper, so the tag is printed before stopScan.
        shadowOf(Looper.getMainLooper()).idle();

        send(messenger, "stopScan", null);
        service.destroy();
    }

    private static void send(BinaryMessenger messenger, String method, Object arguments) {
        // An array, because the lambda can only write into an effectively final holder. The text
        // stays when no handler calls success.
        Object[] reply = {"(no reply)"};
        messenger.send("tagbox_plugin", new MethodCall(method, arguments), result -> reply[0] = result);
        // reply[0] is already set here, because the stub messenger runs the handler on this thread
        // before send returns.
        System.out.println("tagbox_plugin " + method + (arguments != null ? " " + arguments : "") + " -> " + reply[0]);
    }
}
