/*
 * Runs a low-latency BLE scan limited to a list of device addresses and turns each advertisement
 * into two independent outputs: a call to the static OnScanListener, and a local broadcast of a
 * parsed MTagData for service-data records whose UUID hex holds a8 or ac. startBleScan registers
 * an adapter-state receiver, asks for the adapter to be enabled, adds one address filter per
 * whitelist entry and, 3000 ms later on a private HandlerThread, runs startScan. On API 26+ with
 * the adapter on, results go to a PendingIntent aimed at StartupBroadcastReceiver; otherwise
 * mScanCallback posts them to the same thread, which starts a ProcessScan task to parse each one.
 * When the adapter reports STATE_OFF and bluetoothSwitchFlag is clear, mReceiver stops and
 * restarts the scan; stopBluetoothServices sets that flag and unregisters the receiver.
 */
package com.cyvitix.ble_plugin;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BleScanHelper {

    /**
     * Static, so shared by every helper: set to STATE_ON when the delayed start finds the adapter
     * on, and overwritten with the adapter's current state on each state-change broadcast.
     */
    private static int currBtStatus = BluetoothAdapter.STATE_OFF;
    boolean startStopScan = false;
    /**
     * Static and assigned in the constructor, so the context of the most recently built helper
     * gets every onScanned call, including those from BleUtils, which copies this field.
     */
    public static OnScanListener onScanListener;
    private BluetoothLeScanner mLEScanner;
    Context mContext;
    private PluginRegistry.Registrar registrar;
    private ScanSettings settings;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Filters passed to every startScan. setQTagWhitelist only appends, so each startBleScan call,
     * including mReceiver's restart, adds the whole whitelist again on top of the earlier filters.
     */
    private List<ScanFilter> filters;
    /**
     * Last list given to startBleScan; mReceiver passes this same object back in when it restarts
     * the scan.
     */
    private ArrayList<String> whitelist;

    public interface OnScanListener {
        void onScanned(String advType, String address, String advData, long dateTime, int rssi);
    }

    private EventChannel.EventSink eventSink;
    private long scanTagOn;
    private long scanTagOff;
    private List<String> whitelistAM;
    private List<String> whitelistDoorActivity;
    private Map<String, Integer> doorActivityTrack = new HashMap<>();
    private boolean alwaysScanEnabled = true;

    /**
     * Set by stopBluetoothServices and cleared by startBleScan; while true, mReceiver does not
     * restart the scan on STATE_OFF.
     */
    private boolean bluetoothSwitchFlag = false;
    /**
     * One looper thread backs both handlers, so the delayed start and every posted scan result run
     * one at a time, in post order, on this thread.
     */
    HandlerThread mHandlerThread;
    private Handler mHandler;
    private Handler mCallBackHandler;
    private List<String> qTagWhiteList = null;
    private List<String> scanWhiteList = null;
    private List<String> queueAndScanWhiteList = null;

    /**
     * The context must implement OnScanListener, or the cast below throws ClassCastException and
     * no helper is built. Construction starts the handler thread and picks scan settings but
     * starts no scan.
     */
    public BleScanHelper(Context mContext) {
        this.mContext = mContext;
        whitelist = new ArrayList<>();
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        this.onScanListener = (BleScanHelper.OnScanListener) mContext;
        bluetoothSwitchFlag = false;
        this.qTagWhiteList = new ArrayList<>();
        this.scanWhiteList = new ArrayList<>();
        this.queueAndScanWhiteList = new ArrayList<>();
        mHandlerThread = new HandlerThread("BtCallbackThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mCallBackHandler = new Handler(mHandlerThread.getLooper());

        // Where the controller can batch, results are held up to 10000 ms and arrive together
        // through onBatchScanResults; otherwise each one arrives on its own through onScanResult.
        if (!mBluetoothAdapter.isOffloadedScanBatchingSupported())
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        else
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(10000).build();
        filters = new ArrayList<>();
    }


    /**
     * Adds one address filter per entry; an empty list adds nothing. ScanFilter.Builder rejects a
     * malformed address with IllegalArgumentException, which escapes through startBleScan because
     * neither method catches it.
     */
    public void setQTagWhitelist(ArrayList<String> tagIds) {
        if (tagIds.size() > 0) {
            for (String tagId : tagIds) {
                ScanFilter mScanFilter = new ScanFilter.Builder()
                        .setDeviceAddress(tagId)
                        .build();
                filters.add(mScanFilter);

            }
        }
    }

    /**
     * Stops through the route startScan would pick now: on API 26+ with the adapter on, through a
     * matching PendingIntent, otherwise through mScanCallback. It then drops the pending delayed
     * start; any exception is logged and swallowed.
     */
    public void stopBluetoothScan() {
            try {
                if (mLEScanner != null) {
                    Log.d("stoppingBle", "true "+mBluetoothAdapter.getScanMode());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (mBluetoothAdapter.isEnabled()) {
                            mLEScanner.stopScan(getScanCallbackIntentStop());
                        } else
                            mLEScanner.stopScan(mScanCallback);
                    } else {
                        mLEScanner.stopScan(mScanCallback);
                    }
                }
                // Clears only what was posted through mHandler, such as the 3 s start; results
                // already posted through mCallBackHandler still run, even though both handlers
                // share the looper.
                if (mHandler != null)
                    mHandler.removeCallbacksAndMessages(null);
                startStopScan = false;
            } catch (Exception e) {
                Log.e("bleOff", e.toString());
            }

    }

    /**
     * Setting the flag keeps later STATE_OFF broadcasts from restarting the scan.
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, as
     * on a second call, and that is caught and logged.
     */
    public void stopBluetoothServices() {
        stopBluetoothScan();
        bluetoothSwitchFlag = true;
        try {
            mContext.unregisterReceiver(
                    mReceiver);
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
    }

    /**
     * Registers for adapter state, requests enabling, installs filters, then after 3000 ms on the
     * handler thread starts the scan only if the adapter is on by then. If it is still off, this
     * call starts no scan and schedules no retry.
     */
    public void startBleScan(ArrayList<String> whitelistDevices) {
        bluetoothSwitchFlag = false;
        // Adapter state changes are system broadcasts, so the receiver goes on the context.
        mContext.registerReceiver(
                mReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (!mBluetoothAdapter.isEnabled()) {
            Log.d("startingScan", "disabled");
            // enable() only requests the switch and returns at once, which is why the start below
            // waits 3000 ms instead of scanning now.
            mBluetoothAdapter.enable();
        }
        whitelist = whitelistDevices;
        setQTagWhitelist(whitelist);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (mBluetoothAdapter.isEnabled()) {
                    Log.d("startingScan", "enabling");
                    currBtStatus = BluetoothAdapter.STATE_ON;
                    scanLeDevice(true);
                }
            }
        }, 3000);
    }

    /**
     * Called only with true in this code, which runs startScan on the calling thread; the false
     * branch mirrors the stop route in stopBluetoothScan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            startScan.run();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mLEScanner.stopScan(getScanCallbackIntentStop());
            else
                mLEScanner.stopScan(mScanCallback);
            startStopScan = false;
        }
    }


    /**
     * Receives results only when startScan took the callback route. Each result is posted to the
     * handler thread, which starts a ProcessScan task, so parsing runs on AsyncTask's background
     * executor rather than on the thread that delivered the result.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            Log.i("ScanResult - Results", result.toString());
            mCallBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ProcessScan(result,mContext).execute();

                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // One post for the whole batch; inside it, one ProcessScan per result in list order,
            // all on AsyncTask's default serial executor, so they parse one after another.
            mCallBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        new ProcessScan(result,mContext).execute();
                    }
                }
            });
        }

        // Failures are only logged: there is no retry and startStopScan is left unchanged.
        @Override
        public void onScanFailed(int errorCode) {
            Log.d("Scan Failed.", "Error code: " + errorCode);
        }
    };
    /**
     * Each run fetches the adapter and scanner from the system service again, so a start after the
     * adapter was cycled uses current objects. On API 26+ with the adapter on, results go to
     * StartupBroadcastReceiver and never reach mScanCallback; on every other path mScanCallback
     * gets them.
     */
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (mBluetoothAdapter.isEnabled()) {
                        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = mBluetoothManager.getAdapter();
                        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        // Returns 0 on success or a ScanCallback error code, which is only logged.
                        int bleCode = mLEScanner.startScan(filters, settings, getScanCallbackIntent());
                        Log.d("bleCode", bleCode + "");
                    } else {
                        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                        mBluetoothAdapter = mBluetoothManager.getAdapter();
                        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        mLEScanner.startScan(filters, settings, mScanCallback);
                        Log.d("bleCode1", 0 + "");
                    }
                } else {
                    BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                    mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    mLEScanner.startScan(filters, settings, mScanCallback);
                    Log.d("bleCode1", 0 + "");
                }
            } catch (Exception e) {
                Log.e("bleStart", e.toString());
            }
        }
    };

    /**
     * Acts on the adapter's current state, not the intent's extra. On STATE_OFF with the flag
     * clear it stops, then calls startBleScan with the stored whitelist, which requests enabling
     * again, registers this receiver once more and re-adds the filters.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.d("bluetooth flagM", bluetoothSwitchFlag + "");
                    if (!bluetoothSwitchFlag) {
                        Log.d("enabling bluetooth", "true");
                        stopBluetoothScan();
                        startBleScan(whitelist);
                    }

                }
                // Updated on every state broadcast, after any restart above has been scheduled.
                currBtStatus = mBluetoothAdapter.getState();
            }
        }

    };

    /**
     * Parses one result delivered to mScanCallback off the handler thread. It runs on the
     * helper's own context, which is the one it is given.
     */
    private class ProcessScan extends AsyncTask<Void, Void, Void> {
        private final ScanResult result;

        /**
         * The Context argument is not stored; processScanResult reads the helper's mContext.
         */
        ProcessScan(ScanResult result, Context context) {
            this.result = result;
        }

        /**
         * Runs processScanResult off the thread that called execute; there is no result and no
         * completion step.
         */
        @Override
        protected Void doInBackground(Void... params) {
            processScanResult(result);
            return null;
        }
    }

    /**
     * Has two independent outputs: onScanned when raw record bytes 5 and 6 match, and a local
     * MTagData broadcast when a service-data structure matches, so one record can give both,
     * either or none. Any exception, such as a null scan record, a record under 7 bytes or a null
     * parse result, is logged and the result dropped.
     */
    private void processScanResult(ScanResult result) {
        try {
            BluetoothDevice btDevice = result.getDevice();
            int rssi = result.getRssi();
            String macAddress = btDevice.getAddress();
            // A null record is only logged; the next line then throws and the catch ends
            // processing.
            if (result.getScanRecord() == null)
                Log.d("addressNull", macAddress);

            String friendlyName = result.getScanRecord().getDeviceName();
            byte[] recordBytes = result.getScanRecord().getBytes();

            String advDataHex = convertByteArraytoString(result.getScanRecord().getBytes());

            // Hex chars 10 to 13 are raw bytes 5 and 6. For a record starting 02 01 06 0b 16 a8 00
            // they read "a800", upper-cased to "A800", which contains "A8", and advData starts at
            // byte 7. contains also matches across the byte boundary, as "0A8C" from bytes 0a 8c
            // does.
            String advType = advDataHex.substring(10, 14);
            advType = advType.toUpperCase();
            String advData = advDataHex.substring(14);
            if (advType.contains("A8") || advType.contains("B1") || advType.contains("AC")) {
                onScanListener.onScanned(advType, macAddress, advData, System.currentTimeMillis(), rssi);
            }

            // isMTag decides from its own walk of the record, independent of advType above.
            if (isMTag(recordBytes)) {
                Log.d("addressMC", btDevice.getAddress());
                String dateTimeAsString = getUtcDatetimeAsString();
                // Returns null when no structure matched fully; setDeviceAddress then throws and
                // the catch drops the result.
                MTagData mTagData = parseMTagData(recordBytes, macAddress);
                mTagData.setDeviceAddress(btDevice.getAddress());
                mTagData.setTimestamp(dateTimeAsString);
                mTagData.setUnixTimestamp(System.currentTimeMillis() / 1000);
                mTagData.setRssi(Integer.toString(rssi));
                mTagData.setFriendlyName(friendlyName);
                // A missing name is sent as an empty string.
                if (friendlyName == null)
                    mTagData.setFriendlyName("");
                else
                    mTagData.setFriendlyName(friendlyName);
                notifyMTag(mTagData);
            }
        } catch (Exception e) {
            Log.d("exception", e.toString());
        }
    }

    /**
     * Walks AD structures, each a length byte, a type byte and length minus one data bytes. A
     * length byte of zero, or of 0x80 or above (negative as a Java byte), ends the loop. Type 0x16
     * is BLE service data whose first two bytes are a little-endian 16-bit UUID; a match is when
     * their hex holds "a8" or "ac". Reading past the end throws, and the catch returns what was
     * found by then.
     */
    private boolean isMTag(byte[] recordBytes) {
        boolean isa8orAC = false;
        int index = 0;
        try {
            while (recordBytes[index] > 0) {

                byte[] advertisementData = null;
                byte type = recordBytes[index + 1];
                // copyOfRange pads with zeros when a declared length runs past the record end, so
                // a truncated last structure is still read, and it throws only if its start lies
                // beyond the end.
                advertisementData = Arrays.copyOfRange(recordBytes, index + 2, index + recordBytes[index] + 1);
                if (type == 0x16) {
                    String uuidString = convertByteArraytoString(Arrays.copyOfRange(advertisementData, 0, 2));
                    if (uuidString.toLowerCase().contains("a8") || uuidString.toLowerCase().contains("ac")) {
                        convertByteArraytoString(Arrays.copyOfRange(advertisementData, 2, 4));
                        isa8orAC = true;
                    }
                }
                if (index >= recordBytes.length) {
                    break;
                }
                // Moves to the next structure: at index 3 with length 0x0b, the walk goes to 3 +
                // 11 + 1 = 15.
                index += recordBytes[index] + 1;
            }

            return isa8orAC;
        } catch (Exception e) {
            Log.d("exception", e.toString());
            return isa8orAC;
        }
    }

    /**
     * Same walk as isMTag, building an MTagData for each matching service-data structure, so the
     * last match wins. Offsets count from the byte after the type: 0-1 UUID, 4-5 record key, 6-9
     * ticks, 10 battery, 11 connection flag, 12-13 temperature, with multi-byte fields
     * little-endian. Data too short for these offsets throws, and the catch returns whatever an
     * earlier match built, or null.
     */
    private MTagData parseMTagData(byte[] recordBytes, String macAddress) {
        int index = 0;
        MTagData mTagData = null;
        boolean recordFlag = false;
        try {
            while (recordBytes[index] > 0) {

                byte[] advertisementData = null;

                byte type = recordBytes[index + 1];

                advertisementData = Arrays.copyOfRange(recordBytes, index + 2, index + recordBytes[index] + 1);
                if (type == 0x16) {
                    String uuidString = convertByteArraytoString(Arrays.copyOfRange(advertisementData, 0, 2));
                    byte advByte = advertisementData[0];

                    if (uuidString.toLowerCase().contains("a8") || uuidString.toLowerCase().contains("ac")) {

                        // Reversing turns the little-endian bytes into big-endian hex for
                        // parseLong: bytes 34 12 give "1234", which is 4660. Going through hex
                        // keeps the value unsigned.
                        List<Byte> recKey = Bytes.asList(Arrays.copyOfRange(advertisementData, 4, 6));
                        Collections.reverse(recKey);
                        long recordKey = Long.parseLong(convertByteArraytoString(Bytes.toArray(recKey)), 16);

                        List<Byte> byteUnixTime = Bytes.asList(Arrays.copyOfRange(advertisementData, 6, 10));
                        Collections.reverse(byteUnixTime);
                        // Bytes 01 02 03 04 become "04030201", which is 67305985; parsing 8 hex
                        // digits as a long keeps values above 2^31 positive.
                        long tickTime = Long.parseLong(convertByteArraytoString(Bytes.toArray(byteUnixTime)), 16);

                        List<Byte> byteTempVal = Bytes.asList(Arrays.copyOfRange(advertisementData, 12, 14));
                        Collections.reverse(byteTempVal);
                        // Signed 16-bit hundredths: bytes 2c 09 give 0x092c = 2348, so 23.48;
                        // bytes 18 fc give -1000, so -10.0.
                        Float tempVal = (float) Shorts.fromByteArray(Bytes.toArray(byteTempVal)) / 100 ;

                        byte[] bytesConnFlag = new byte[1];
                        bytesConnFlag[0] = advertisementData[11];
                        String connFlagString = convertByteArraytoString(bytesConnFlag);
                        int connFlag = Integer.parseInt(connFlagString, 16);

                        byte[] bytesBatteryVal = new byte[1];
                        bytesBatteryVal[0] = advertisementData[10];
                        String batteryValString = convertByteArraytoString(bytesBatteryVal);

                        // One byte read unsigned through hex: 0x64 gives 100.
                        long batteryVal = Long.parseLong(batteryValString, 16);

                        byte flagByte = advertisementData[0];
                        // The low two bits of the first UUID byte choose which readings the switch
                        // sets; for a UUID byte of 0xa8 or 0xac they are 0, so neither reading is
                        // set.
                        byte advTypeIndicator = (byte) (flagByte & 0x03);




                        recordFlag = true;
                        mTagData = new MTagData();
                        mTagData.setTicks(tickTime);
                        mTagData.setRecordKey(recordKey);
                        // A connection byte of exactly 0x03 maps to 5; any other value maps to 4.
                        mTagData.setConnFlag(connFlag == 0x03 ? 5 : 4);

                        switch (advTypeIndicator) {
                            case 0x03: //temp, bat
                                mTagData.setTempData(tempVal+"");
                                mTagData.setBatteryLevel(batteryVal+"");
                                break;
                            case 0x02: //temp
                                mTagData.setTempData(tempVal+"");
                                break;
                            case 0x01: //bat
                                mTagData.setBatteryLevel(batteryVal+"");
                                break;
                            case 0x00:
                                break;

                        }


                    }
                }
                if (index >= recordBytes.length) {
                    break;
                }
                index += recordBytes[index] + 1;
            }

            // null when no structure matched.
            if (recordFlag) {
                return mTagData;
            } else
                return null;
        } catch (Exception e) {
            Log.d("exception", e.toString());
            return mTagData;
        }

    }

    /**
     * Sent as a local broadcast, so only receivers registered through LocalBroadcastManager in
     * this process for action "MtagAdv" get it, with the data under "MtagSensorExtra".
     */
    void notifyMTag(MTagData mtagData) {
        Intent intent = new Intent("MtagAdv");
        intent.putExtra("MtagSensorExtra", mtagData);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Two lowercase hex digits per byte; for a byte argument %x formats the unsigned value, so
     * {0x0a, (byte) 0xff} gives "0aff". An empty array gives an empty string.
     */
    public static String convertByteArraytoString(final byte[] bytes) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final byte byteChar : bytes)
            stringBuilder.append(String.format("%02x", byteChar));
        return stringBuilder.toString();
    }

    /**
     * Formats the current time in UTC as yyyy-MM-dd HH:mm:ss, with a new formatter per call so no
     * SimpleDateFormat is shared between threads. When the clock reads below the fixed
     * epoch-second cutoff, the result is an empty string.
     */
    public static String getUtcDatetimeAsString() {
        final SimpleDateFormat utcTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date date = new Date();
        final String utcTimeAsString = utcTimeFormatter.format(date);

        if (date.getTime() / 1000L < 1506322751L)
            return "";
        else
            return utcTimeAsString;

    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make every call return the same PendingIntent for
     * StartupBroadcastReceiver, with the "o-scan" extra refreshed. On API 31+ a mutability flag is
     * required, and MUTABLE lets the system add scan results to the delivered intent.
     */
    PendingIntent getScanCallbackIntent() {
            Intent sIntent = new Intent(mContext, StartupBroadcastReceiver.class);
            sIntent.putExtra("o-scan", true);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            else flags = PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getBroadcast(mContext, 0, sIntent, flags);
    }

    /**
     * Built like getScanCallbackIntent so that stopScan matches the registered PendingIntent;
     * matching compares component and request code, not extras.
     */
    PendingIntent getScanCallbackIntentStop() {
        Intent sIntent = new Intent(mContext, StartupBroadcastReceiver.class);
        sIntent.putExtra("o-scan", true);
        int flags = 0;
        // The flags must be the start's: mutability is part of a PendingIntent's identity, and a
        // stop with another one leaves the scan running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        else flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(mContext, 0, sIntent, flags);
    }




}
