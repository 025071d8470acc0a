/*
 * Carries one temperature reading from a sensor tag, along with its device address, timestamps,
 * signal strength, battery level, connection flag and record key, so it can cross Android
 * component or process boundaries as a Parcelable. Every field is public and also reachable
 * through plain getters and setters, so both paths change the same state. The Parcel constructor,
 * reached through CREATOR, reads the fields back in exactly the order writeToParcel writes them.
 */
package com.cyvitix.ble_plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents temperature data read from sensor tags.
 */
public class InternalTempData implements Parcelable {

	public String _devAddress;
	public String _tempData;
	public String _dateTime;
	public String _rssi;
	public String _battery;
	public int connFlag;
	public String friendlyName;
	public long recordKey;
	public long ticks;
	public long unixTimestamp;
	
	public static final int DATA_TYPE = 0;
	public static final int DATA_LENGTH = 6;

	/**
	 * Android looks this creator up by the field name CREATOR when unparceling; it hands each
	 * Parcel to the Parcel constructor and sizes arrays for bulk reads.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		public InternalTempData createFromParcel(Parcel in) {
			return new InternalTempData(in);
		}

		public InternalTempData[] newArray(int size) {
			return new InternalTempData[size];
		}
	};

	public InternalTempData() {
	}
	
	/**
	 * Only the reading is set here; the other strings stay null and the numbers stay zero until
	 * setters fill them.
	 */
	public InternalTempData(String tempData){
		this._tempData = tempData;
	}
	
	public InternalTempData(String tempData, String battery, long recordKey, long ticks){
		this._tempData = tempData;
		this._battery = battery;
		this.recordKey = recordKey;
		this.ticks = ticks;
	}

	public void setRecordKey(long key) {
		this.recordKey = key;
	}
	
	public long getRecordKey() {
		return this.recordKey;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	

	public void setTicks(long ticks) {
		this.ticks = ticks;
		
	}
	public long getTicks(){
		return this.ticks;
	}

	/**
	 * Reads must match writeToParcel in order and type: five strings, one int, three longs, then
	 * friendlyName; any mismatch shifts every later value.
	 */
	public InternalTempData(Parcel in) {
		this._devAddress = in.readString();
		this._tempData = in.readString();
		this._dateTime = in.readString();
		this._rssi = in.readString();
		this._battery = in.readString();
		this.connFlag = in.readInt();
		this.recordKey = in.readLong();
		this.ticks = in.readLong();
		this.unixTimestamp = in.readLong();
		this.friendlyName = in.readString();
	}

	public String getDeviceAddress() {
		return _devAddress;
	}

	public void setConnFlag(int connFlag) {
		this.connFlag = connFlag;
		
	}

	public int getConnFlag() {
		return connFlag;
	}
	
	public void setDeviceAddress(String address) {
		this._devAddress = address;
	}

	public String getTempData() {
		return _tempData;
	}

	public void setTempData(String tempData) {
		this._tempData = tempData;
	}

	public String getTimestamp() {
		return _dateTime;
	}

	public void setTimestamp(String timestamp) {
		this._dateTime = timestamp;
	}

	public String getRssi() {
		return _rssi;
	}

	public void setRssi(String rssi) {
		this._rssi = rssi;
	}

	public String getBatteryLevel() {
		return _battery;
	}

	public void setBatteryLevel(String battery) {
		this._battery = battery;
	}

	/**
	 * Zero declares that the written contents hold no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * writeString accepts null, so unset strings come back as null; a new field must be added here
	 * and at the same position in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this._devAddress);
        dest.writeString(this._tempData);
        dest.writeString(this._dateTime);
        dest.writeString(this._rssi);
        dest.writeString(this._battery);
        dest.writeInt(this.connFlag);
        dest.writeLong(this.recordKey);
        dest.writeLong(this.ticks);
        dest.writeLong(this.unixTimestamp);
        dest.writeString(this.friendlyName);
	}

	public long getUnixTimestamp() {
		return unixTimestamp;
	}

	public void setUnixTimestamp(long unixTimestamp) {
		this.unixTimestamp = unixTimestamp;
	}
}
