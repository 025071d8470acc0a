/*
 * Holds one location fix as text latitude, longitude, timestamp, locality, accuracy and provider,
 * plus a float speed, so it can pass between Android components as a Parcelable. Values come in
 * through the constructors or the setters. writeToParcel and the Parcel constructor, which CREATOR
 * uses, must agree on field order.
 */
package com.cyvitix.ble_plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents location data.
 */
public class LocationData implements Parcelable{
	private String _latitude;
	private String _longitude;
	private String _timestamp;
	private String _locality;
	private String _accuracy;
	private String _provider;
	private float speed;
	
	/**
	 * Looked up by name when unparceling; it rebuilds each object through the Parcel constructor.
	 */
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public LocationData createFromParcel(Parcel in) {
			return new LocationData(in);
		}

		public LocationData[] newArray(int size) {
			return new LocationData[size];
		}
	};
	
	public LocationData(){
		
	}
	
	/**
	 * Locality starts as an empty string rather than null, so getLocality returns a non-null value
	 * for fixes built this way.
	 */
	public LocationData(String latitude, String longitude, String date_time, String accuracy, String provider, float speed){
		this._latitude = latitude;
		this._longitude = longitude;
		this._timestamp = date_time;
		this._locality = "";
		this._accuracy = accuracy;
		this._provider = provider;
		this.speed = speed;
	}
	/**
	 * Accuracy and provider stay null here; writeString carries those nulls through a round trip.
	 */
	public LocationData(String latitude, String longitude, String date_time, String locality, float speed){
		this._latitude = latitude;
		this._longitude = longitude;
		this._timestamp = date_time;
		this._locality = locality;
		this.speed = speed;
	}
	
	/**
	 * Reads six strings and then a float, matching writeToParcel; reordering either side shifts
	 * every later field.
	 */
	public LocationData(Parcel in){
		this._latitude = in.readString();
		this._longitude = in.readString();
		this._timestamp = in.readString();
		this._locality = in.readString();
		this._accuracy = in.readString();
		this._provider = in.readString();
		this.speed = in.readFloat();
	}
	
	public String getLatitude(){
		return this._latitude;
	}
	public String getLongitude(){
		return this._longitude;
	}
	public String getTimestamp(){
		return this._timestamp;
	}
	public String getLocality(){
		return this._locality;
	}
	public String get_provider(){
		return this._provider;
	}
	public float getSpeed(){
		return this.speed;
	}
	public void setSpeed(float speed){
		this.speed = speed;
	}

	public void set_provider(String _provider) {
		this._provider = _provider;
	}
	
	public String get_accuracy(){
		return this._accuracy;
	}
	
	public void set_accuracy(String _accuracy) {
		this._accuracy = _accuracy;
	}
	public void setLatitude(String lat){
		this._latitude = lat;
	}
	public void setLongitude(String longi){
		this._longitude = longi;
	}
	public void setTimestamp(String timestamp){
		this._timestamp = timestamp;
	}
	public void setLocality(String locality){
		this._locality = locality;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Speed is written last as a float so it lines up with readFloat in the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this._latitude);
        dest.writeString(this._longitude);
        dest.writeString(this._timestamp);
        dest.writeString(this._locality);
        dest.writeString(this._accuracy);
        dest.writeString(this._provider);
        dest.writeFloat(speed);
	}
}
