package com.telvolin.mtsonline.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;

/**
 * Keeps the latest fix as {latitude, longitude}; it is null until the first accepted callback.
 */
public class LocationHelper implements com.amap.api.location.e {
	Context context;

	public void startLocation(Context context) {
		this.context = context;
		locationClient = com.amap.api.location.f.a(context);
		locationClient.a("lbs", 60000, 15, LocationHelper.this);
		locationClient.a(false);
	}

	public void stopLocation() {
		if (null != locationClient) {
			locationClient.a(LocationHelper.this);
			locationClient.a();
		}
		// Cleared even when already null, so startLocation always builds a new client.
		locationClient = null;
	}

	/**
	 * Restarts the location client with the context kept by startLocation.
	 */
	public void refreshLocation() {
		stopLocation();
		startLocation(context);
	}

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

	private com.amap.api.location.f locationClient;

	@Override
	public void a(AMapLocation amapLocation) {
		// A fix is stored only when amapLocation.a().a() returns 0; otherwise the previous fix
		// stays.
		if (amapLocation != null && amapLocation.a().a() == 0) {
			location = new double[] { amapLocation.getLatitude(), amapLocation.getLongitude() };
		}
	}

}
