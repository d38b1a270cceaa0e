/*
 * Obtains one location fix and hands it to Garmeza. getCurrentLocation picks the network provider
 * over GPS and calls getLocationFixes, which registers a listener. The first fix stores the
 * coordinates, sends them as floats, unregisters the listener and only then marks the location as
 * sent so getLocation can return it. The coordinates are static and shared by all instances, and
 * each constructor resets them to -1.0.
 */
package com.dalbelio.gamesocialnetworkimpl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garmeza.sdk.lootsiehybrid.Garmeza;
import com.garmeza.sdk.utils.Logs;

import java.util.Locale;

/**
 * Gets a location fix from one provider and passes it to Garmeza.
 */
public class AppLocationUpdates {
    private static final String TAG = "game AppLocationUpdates";
    /**
     * Passed as the minimum time between updates, 120000 ms or two minutes, though the listener
     * unregisters after the first fix anyway.
     */
    public static final int LOCATION_REQUEST_MS = 120000;

    private Context appContext = null;
    /**
     * Set by getCurrentLocation and cleared after the first fix; getLocationFixes dereferences it,
     * so that method must be called only after getCurrentLocation has set it.
     */
    LocationManager lm = null;

    private boolean locationSent;
    private static double longitude;
    private static double latitude;

    public AppLocationUpdates(Context inputAppContext) {
        Logs.d(TAG, "ApplicationUpdates");
        appContext = inputAppContext;
        locationSent = false;
        latitude = -1.0;
        longitude = -1.0;
    }

    /**
     * Returns null until the first fix arrives. The decimal separator is always a dot, e.g.
     * "52.500000,13.400000".
     */
    public String getLocation() {
        if (locationSent)
            return String.format(Locale.US, "%f,%f", latitude, longitude);
        else
            return null;
    }

    private void sendLocation() {
        Logs.d(TAG, "sendLocation");
        // Narrowing to float drops digits beyond about seven significant figures.
        Garmeza.setLocation((float) latitude, (float) longitude);
    }

    void getCurrentLocation() {
        Logs.d(TAG, "LocationUpdates: getCurrentLocation");
        try {
            lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                Logs.e(TAG, "LocationUpdates: LocationManager NULL , return");
                return;
            }
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            String provider;
            // Network is tried before GPS; with both off no updates are requested and locationSent
            // stays false.
            if (network_enabled) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (gps_enabled) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                Logs.e(TAG, "LocationUpdates: Location Service Providers are DISABLED");
                return;
            }
            getLocationFixes(provider);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    void getLocationFixes(String provider) {

        Logs.d(TAG, "LocationUpdates: getLocationFixes");

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {

                longitude = location.getLongitude();
                latitude = location.getLatitude();

                Logs.d(TAG, "LocationListener: onLocationChanged: " + latitude + "," + longitude);

                //  report the location to the API
                sendLocation();

                // Unregistering happens before lm is cleared below, because removeUpdates needs
                // the manager.
                removeUpdates(this);

                // Set only after Garmeza has the values, so getLocation never returns the -1.0
                // defaults.
                locationSent = true;

                lm = null;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Logs.d(TAG, "LocationListener: onStatusChanged");
            }

            @Override
            public void onProviderEnabled(String provider) {
                Logs.d(TAG, "LocationListener: onProviderEnabled");
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logs.d(TAG, "LocationListener: onProviderDisabled");
            }
        };

        // The arguments are the minimum interval in milliseconds and the minimum distance in
        // meters, here 10.
        lm.requestLocationUpdates(provider, LOCATION_REQUEST_MS, 10, locationListener);
    }

    private void removeUpdates(LocationListener listener) {
        Logs.d(TAG, "LocationUpdates: removeUpdates");

        if (lm == null) {
            Logs.e(TAG, "removeUpdates: LocationManager NULL , return");
        } else {
            lm.removeUpdates(listener);
        }
    }

}
