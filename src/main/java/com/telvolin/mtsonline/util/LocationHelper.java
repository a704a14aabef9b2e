/*
 * Keeps the latest latitude and longitude reported by the AMap location service. startLocation
 * registers this object on a LocationManagerProxy for the "lbs" provider with GPS turned off.
 * onLocationChanged(AMapLocation) stores each error-free fix, and stopLocation unregisters and
 * destroys the client. getLocation returns null until the first fix arrives.
 */
package com.telvolin.mtsonline.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class LocationHelper implements AMapLocationListener {
	Context context;

	public void startLocation(Context context) {
		this.context = context;
		locationClient = LocationManagerProxy.getInstance(context);
		locationClient.requestLocationData("lbs", 60000, 15, this);
		locationClient.setGpsEnable(false);
	}

	public void stopLocation() {
		if (null != locationClient) {
			locationClient.removeUpdates(this);
			locationClient.destroy();
		}
		// Clearing the field means a second stopLocation skips the destroyed client.
		locationClient = null;
	}

	/**
	 * Restarts the location client with the context kept by startLocation.
	 */
	public void refreshLocation() {
		stopLocation();
		startLocation(context);
	}

	/**
	 * The plain Android callbacks are left empty; only the AMap callback below updates the
	 * location.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	double[] location;

	public double[] getLocation() {
		return location;
	}

	private LocationManagerProxy locationClient;

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix is stored only when the error code is 0; otherwise the previous fix stays.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// Index 0 is latitude and index 1 longitude. A new array replaces the old one, so
			// arrays already handed out keep their values.
			location = new double[] { amapLocation.getLatitude(), amapLocation.getLongitude() };
		}
	}

}
