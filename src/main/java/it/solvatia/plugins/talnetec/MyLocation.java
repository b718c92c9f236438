package it.solvatia.plugins.talnetec;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled GPS and network providers for one fix and hands the first one that arrives to
 * the result, on the main thread. Without a fix within the timeout the result gets null.
 */
public class MyLocation {

    private static final long TIMEOUT_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationResult locationResult;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            deliver(null);
        }
    };

    /**
     * When no provider is enabled the result gets null at once.
     */
    public void getLocation(Context context, LocationResult result) {
        locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean requested = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                requested = true;
            }
        }

        if (requested) {
            handler.postDelayed(timeout, TIMEOUT_MS);
        } else {
            handler.post(timeout);
        }
    }

    /**
     * Only the first fix or the timeout reaches the result; updates stop with it.
     */
    private void deliver(Location location) {
        if (locationResult == null) {
            return;
        }
        LocationResult result = locationResult;
        locationResult = null;
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(locationListener);
        result.gotLocation(location);
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
