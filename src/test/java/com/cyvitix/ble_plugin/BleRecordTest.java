/*
 * Robolectric tests of BleUtils.processScanResult on advertisements that tagRecord builds byte by
 * byte and scanResult wraps; BlePluginTest uses both helpers too. setUp records each tag from a
 * local "MtagAdv" broadcast and sets BleScanHelper's static onScanListener to record each advType.
 * parse feeds in one record and returns the broadcast tag, or null when none was sent. The last
 * test goes through the helper's private scan callback instead.
 */
package com.cyvitix.ble_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The rules a sensor tag's advertisement is read by. */
@RunWith(RobolectricTestRunner.class)
public class BleRecordTest {
    private static final String TAG = "AA:BB:CC:DD:EE:02";

    /**
     * Flags, then a service data structure: UUID (low byte: indicator bits; high byte 0xa8 or
     * 0xac), two spare bytes, record key 0x1234 and ticks 0x01020304 little-endian, battery,
     * connection flag, temperature in hundredths little-endian; then the zero that ends the record.
     */
    static byte[] tagRecord(int indicator, int uuidHigh, int battery, int connFlag, int temperature) {
        // Flags structure 2,1,6, then length 15, which covers type 0x16 and 14 data bytes. The
        // UUID is little-endian, so indicator 0x03 with high byte 0xa8 gives UUID 0xa803, and
        // temperature -1000 is written as 0x18 then 0xFC.
        return new byte[]{2, 1, 6, 15, 0x16, (byte) indicator, (byte) uuidHigh, 0, 0, 0x34, 0x12, 4, 3, 2, 1,
                (byte) battery, (byte) connFlag, (byte) temperature, (byte) (temperature >> 8), 0};
    }

    static ScanResult scanResult(String address, byte[] record) {
        // RSSI -60, which the tests expect back as "-60", and timestamp 0.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -60, 0);
    }

    private final List<String> scanned = new ArrayList<>();
    private final List<MTagData> tags = new ArrayList<>();

    @Before
    public void setUp() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tags.add(intent.<MTagData>getParcelableExtra("MtagSensorExtra"));
            }
        }, new IntentFilter("MtagAdv"));
        BleScanHelper.onScanListener = (advType, address, advData, dateTime, rssi) -> scanned.add(advType);
    }

    private MTagData parse(byte[] record) {
        // Cleared so that a dropped record gives null rather than an earlier tag.
        tags.clear();
        new BleUtils(RuntimeEnvironment.getApplication()).processScanResult(scanResult(TAG, record));
        // The broadcast is delivered from the main looper, so tags stays empty until that looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        return tags.isEmpty() ? null : tags.get(0);
    }

    @Test
    public void tagFieldsAreReadLittleEndianWithSignedTemperatureAndUnsignedBattery() {
        // -1000 read as a signed 16-bit value is -10.00 degrees, and 0xC8 read unsigned is 200,
        // where a signed byte would give -56.
        MTagData tag = parse(tagRecord(0x03, 0xa8, 0xC8, 0x03, -1000));
        assertEquals(0x1234, tag.getRecordKey());
        assertEquals(0x01020304, tag.getTicks());
        assertEquals("-10.0", tag.getTempData());
        assertEquals("200", tag.getBatteryLevel());
        // A connection byte of 0x03 is expected to become 5, and 0x01 in the next test to become
        // 4.
        assertEquals(5, tag.getConnFlag());
        assertEquals(TAG, tag.getDeviceAddress());
        assertEquals("-60", tag.getRssi());
        assertEquals("", tag.getFriendlyName());
    }

    @Test
    public void indicatorBitsChooseTemperatureAndBattery() {
        // Indicator bit 0x02 turns the temperature on and bit 0x01 the battery; a field that is
        // off stays null.
        MTagData temperatureOnly = parse(tagRecord(0x02, 0xa8, 90, 0x01, 2500));
        assertEquals("25.0", temperatureOnly.getTempData());
        assertNull(temperatureOnly.getBatteryLevel());
        assertEquals(4, temperatureOnly.getConnFlag());
        MTagData batteryOnly = parse(tagRecord(0x01, 0xa8, 90, 0x03, 2500));
        assertNull(batteryOnly.getTempData());
        assertEquals("90", batteryOnly.getBatteryLevel());
        MTagData neither = parse(tagRecord(0x00, 0xa8, 90, 0x03, 2500));
        assertNull(neither.getTempData());
        assertNull(neither.getBatteryLevel());
    }

    @Test
    public void tagsAreTypedByTheirServiceUuid() {
        assertEquals("00a8", parse(tagRecord(0x03, 0xa8, 90, 0x03, 2500)).getType());
        assertEquals("00ac", parse(tagRecord(0x03, 0xac, 90, 0x03, 2500)).getType());
        // advType is the indicator and the UUID's high byte as upper-case hex.
        assertEquals(List.of("03A8", "03AC"), scanned);
    }

    @Test
    public void recordsThatAreNotTagsOrTooShortAreDropped() {
        // A service data structure with UUID 0x180F and one data byte, so it has the wrong UUID
        // and is too short for a tag; the next record carries flags only.
        byte[] batteryService = {2, 1, 6, 4, 0x16, 0x0f, 0x18, 90, 0};
        assertNull(parse(batteryService));
        assertNull(parse(new byte[]{2, 1, 6}));
        assertTrue(scanned.isEmpty());
    }

    @Test
    public void callbackResultsGoThroughProcessScan() throws Exception {
        List<String> heard = new ArrayList<>();
        // A context that is also an OnScanListener, so the test can see whether the helper reports
        // scans through the context it was built with.
        class ListeningContext extends ContextWrapper implements BleScanHelper.OnScanListener {
            ListeningContext() {
                super(RuntimeEnvironment.getApplication());
            }

            @Override
            public void onScanned(String advType, String address, String advData, long dateTime, int rssi) {
                heard.add(address);
            }
        }
        BleScanHelper helper = new BleScanHelper(new ListeningContext());
        // Reflection fetches the helper's private scan callback so a result can be fed into it
        // directly.
        Field callback = BleScanHelper.class.getDeclaredField("mScanCallback");
        callback.setAccessible(true);
        // AsyncTask work then runs inline on the calling thread, so any such work the callback
        // starts finishes before the loopers are idled.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());

        ((ScanCallback) callback.get(helper)).onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                scanResult(TAG, tagRecord(0x03, 0xac, 90, 0x03, 2500)));
        // The helper's handler thread is idled first, then the main looper, where the broadcast is
        // delivered.
        shadowOf(helper.mHandlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(TAG), heard);
        assertEquals(1, tags.size());
        assertEquals("25.0", tags.get(0).getTempData());
    }
}
