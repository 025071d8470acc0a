package com.cyvitix.ble_plugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The foreground service that BlePlugin starts for startLocation and stops for stopLocation. Each
 * fix from the GPS or network provider goes out as a LocationData in the local broadcast
 * "LocationAdv", extra "LocationExtra".
 */
public class LocationService extends Service implements LocationListener {

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2, distinct from BleService's 1, so both foreground notifications can exist together.
        startForeground(2, BleService.foregroundNotification(this, "location", "Tracking location",
                android.R.drawable.ic_menu_mylocation));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device lacks, or a missing location permission, leaves that provider
            // out.
            try {
                // At most one update per 1000 ms, with no minimum distance. Both providers feed
                // this listener, so GPS and network fixes arrive interleaved.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (Exception e) {
                Log.e("locationUpdates", e.toString());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Values go out as strings: Double.toString(52.5) gives "52.5" and Float.toString(4f)
        // gives "4.0". The timestamp is taken when the fix is handled, not location.getTime().
        LocationData locationData = new LocationData(Double.toString(location.getLatitude()),
                Double.toString(location.getLongitude()), BleScanHelper.getUtcDatetimeAsString(),
                Float.toString(location.getAccuracy()), location.getProvider(), location.getSpeed());
        Intent intent = new Intent("LocationAdv");
        intent.putExtra("LocationExtra", locationData);
        // A local broadcast: only receivers in this process see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Unhooks both providers; otherwise fixes would keep reaching a destroyed service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
