/*
 * Parses a single ScanResult. It calls the listener held in BleScanHelper's static field when raw
 * record bytes 5 and 6 hex-contain A8, B1 or AC. It also broadcasts an MTagData when a
 * service-data structure's UUID hex holds a8 or ac and advType matches too. The listener is copied
 * at construction, so the helper must be built first. Its record walks end at any structure whose
 * declared length runs past the record, and the broadcast carries a type string chosen from
 * advType.
 */
package com.cyvitix.ble_plugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BleUtils {

    /**
     * Copies BleScanHelper's static listener now. If no helper was built yet it stays null; a
     * matching result then throws at onScanned, and the catch also skips that result's MTag
     * broadcast.
     */
    public BleUtils(Context mContext) {
        this.mContext = mContext;
        onScanListener = BleScanHelper.onScanListener;

    }
    private long lastScanTime = 0;
    private BleScanHelper.OnScanListener onScanListener;
    private Context mContext;
    /**
     * Reports to onScanned first, then broadcasts an MTagData only when isMTag finds a match and
     * advType holds A8, B1 or AC. Any exception, such as a null record, one under 7 bytes or a
     * null parse result, is logged and the result dropped.
     */
    public void processScanResult(ScanResult result){
        try {
            BluetoothDevice btDevice = result.getDevice();
            int rssi = result.getRssi();
            String macAddress = btDevice.getAddress();
            if (result.getScanRecord() == null)
                Log.d("addressNull", macAddress);

            String friendlyName = result.getScanRecord().getDeviceName();
            byte[] recordBytes = result.getScanRecord().getBytes();

           String advDataHex = BleUtils.convertByteArraytoString( result.getScanRecord().getBytes());

            // Hex chars 10 to 13 are raw bytes 5 and 6; bytes a8 00 there give "A800".
            String advType = advDataHex.substring(10,14);
            advType = advType.toUpperCase();
            String advData = advDataHex.substring(14);
            if (advType.contains("A8") || advType.contains("B1") || advType.contains("AC")) {
                onScanListener.onScanned(advType, macAddress, advData, System.currentTimeMillis(),rssi);
            }

            if (isMTag(recordBytes)) {
                    String dateTimeAsString = getUtcDatetimeAsString();
                    // null when no structure parsed fully; the next line then throws into the
                    // catch.
                    MTagData mTagData = parseMTagData(recordBytes, macAddress);
                    mTagData.setDeviceAddress(btDevice.getAddress());
                    mTagData.setTimestamp(dateTimeAsString);
                    mTagData.setUnixTimestamp(System.currentTimeMillis()/1000);
                    mTagData.setRssi(Integer.toString(rssi));


                    // The type follows advType in this order, so "A8AC" gets "00a8". If advType
                    // holds none of the three, nothing is sent even though isMTag matched.
                    if (advType.contains("A8") || advType.contains("B1")) {
                        mTagData.setType("00a8");
                        mTagData.setFriendlyName(friendlyName);
                        if (friendlyName == null)
                            mTagData.setFriendlyName("");
                        else
                            mTagData.setFriendlyName(friendlyName);
                        notifyMTag(mTagData);
                    } else if ( advType.contains("AC")) {
                        mTagData.setType("00ac");
                        mTagData.setFriendlyName(friendlyName);
                        if (friendlyName == null)
                            mTagData.setFriendlyName("");
                        else
                            mTagData.setFriendlyName(friendlyName);
                        notifyMTag(mTagData);
                    }
                }

        }
        catch (Exception e){
            Log.d("exception",e.toString());
        }
    }


    /**
     * Two lowercase hex digits per byte, read unsigned: (byte) 0xff gives "ff".
     */
    public static String convertByteArraytoString(final byte[] bytes) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (final byte byteChar : bytes)
            stringBuilder.append(String.format("%02x", byteChar));
        return stringBuilder.toString();
    }

    /**
     * Walks AD structures (length byte, type byte, data) and reports whether any type 0x16
     * service-data structure has a UUID whose hex holds "a8" or "ac". A zero or negative length
     * byte ends the walk, and an exception returns what was found so far.
     */
    private boolean isMTag(byte[] recordBytes) {
        boolean isa8orAC = false;
        int index = 0;
        try {
            while (recordBytes[index] > 0) {

                byte[] advertisementData = null;
                byte type = recordBytes[index + 1];
                // Ends the walk before any structure whose declared end passes the record: at
                // index 15 with length 0x0a in a 20-byte record, 15 + 10 + 1 = 26 > 20, so the
                // loop stops and earlier matches stand.
                if(index+recordBytes[index] + 1 <= recordBytes.length) {
                    advertisementData = Arrays.copyOfRange(recordBytes, index + 2, index + recordBytes[index] + 1);
                }
                else{
                    break;
                }

                if (type == 0x16) {
                    String uuidString = BleUtils.convertByteArraytoString(Arrays.copyOfRange(advertisementData, 0, 2));
                    if (uuidString.toLowerCase().contains("a8") || uuidString.toLowerCase().contains("ac")) {
                        BleUtils.convertByteArraytoString(Arrays.copyOfRange(advertisementData, 2, 4));
                        isa8orAC = true;
                    }
                }
                if (index >= recordBytes.length) {
                    break;
                }
                // Skips the length byte plus the declared length to reach the next structure.
                index += recordBytes[index] + 1;
            }

            return isa8orAC;
        } catch (Exception e) {
            Log.d("exceptionM", e.toString());
            return isa8orAC;
        }
    }

    /**
     * Builds an MTagData from the last matching service-data structure, with record key from data
     * bytes 4-5, ticks from 6-9, battery from 10, connection flag from 11 and temperature from
     * 12-13, all little-endian. Data shorter than 14 bytes inside a complete structure still
     * throws, and the catch returns what an earlier match built, or null.
     */
    private MTagData parseMTagData(byte[] recordBytes, String macAddress) {
        int index = 0;
        MTagData mTagData = null;
        boolean recordFlag = false;
        try {
            while (recordBytes[index] > 0) {

                byte[] advertisementData = null;

                byte type = recordBytes[index + 1];

                // A truncated structure ends the walk instead of being read zero-padded.
                if(index+recordBytes[index] + 1 <= recordBytes.length) {
                    advertisementData = Arrays.copyOfRange(recordBytes, index + 2, index + recordBytes[index] + 1);
                }
                else{
                    break;
                }
                if (type == 0x16) {
                    String uuidString = BleUtils.convertByteArraytoString(Arrays.copyOfRange(advertisementData, 0, 2));
                    byte advByte = advertisementData[0];

                    if (uuidString.toLowerCase().contains("a8") || uuidString.toLowerCase().contains("ac")) {

                        List<Byte> recKey = Bytes.asList(Arrays.copyOfRange(advertisementData, 4, 6));
                        Collections.reverse(recKey);
                        long recordKey = Long.parseLong(BleUtils.convertByteArraytoString(Bytes.toArray(recKey)), 16);

                        List<Byte> byteUnixTime = Bytes.asList(Arrays.copyOfRange(advertisementData, 6, 10));
                        Collections.reverse(byteUnixTime);
                        long tickTime = Long.parseLong(BleUtils.convertByteArraytoString(Bytes.toArray(byteUnixTime)), 16);

                        List<Byte> byteTempVal = Bytes.asList(Arrays.copyOfRange(advertisementData, 12, 14));
                        Collections.reverse(byteTempVal);
                        // Bytes 2c 09 become 0x092c = 2348, stored as 23.48; the sign is kept, so
                        // 18 fc gives -10.0.
                        Float tempVal = (float) Shorts.fromByteArray(Bytes.toArray(byteTempVal)) / 100 ;

                        byte[] bytesConnFlag = new byte[1];
                        bytesConnFlag[0] = advertisementData[11];
                        String connFlagString = BleUtils.convertByteArraytoString(bytesConnFlag);
                        int connFlag = Integer.parseInt(connFlagString, 16);

                        byte[] bytesBatteryVal = new byte[1];
                        bytesBatteryVal[0] = advertisementData[10];
                        String batteryValString = BleUtils.convertByteArraytoString(bytesBatteryVal);
                        long batteryVal = Long.parseLong(batteryValString, 16);

                        byte flagByte = advertisementData[0];
                        byte advTypeIndicator = (byte) (flagByte & 0x03);

                        recordFlag = true;
                        mTagData = new MTagData();
                        mTagData.setTicks(tickTime);
                        mTagData.setRecordKey(recordKey);
                        // A connection byte of 0x03 maps to 5; anything else maps to 4.
                        mTagData.setConnFlag(connFlag == 0x03 ? 5 : 4);

                        // An indicator of 0 matches no case, so neither reading is set.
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
                        }


                    }
                }
                if (index >= recordBytes.length) {
                    break;
                }
                index += recordBytes[index] + 1;
            }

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
     * Uses the same action and extra key as the helper's broadcast, so a receiver registered for
     * one sees both.
     */
    void notifyMTag(MTagData mtagData) {
        Intent intent = new Intent("MtagAdv");
        intent.putExtra("MtagSensorExtra", mtagData);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    /**
     * UTC yyyy-MM-dd HH:mm:ss from a fresh formatter, or an empty string when the clock reads
     * below the fixed epoch-second cutoff.
     */
    public static String getUtcDatetimeAsString() {
        final SimpleDateFormat utcTimeFormatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        utcTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        final Date date = new Date();
        final String utcTimeAsString = utcTimeFormatter.format(date);

        if (date.getTime() / 1000L < 1506322751L)
            return "";
        else
            return utcTimeAsString;

    }
}
