// Stand-in for the location library's manager proxy (obfuscated name): asks the device's LocationManager (network provider) for fixes.
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class f {
	private final LocationManager manager;
	private final Map<e, LocationListener> listeners = new HashMap<e, LocationListener>();

	private f(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** getInstance */
	public static f a(Context context) {
		return new f(context);
	}

	/**
	 * requestLocationData: "lbs" (the library's network location) maps to the network provider.
	 * Like the library, it does not throw when the permission or the provider is missing: no fix comes then.
	 */
	public void a(String provider, long minTime, float minDistance, final e listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.a(new AMapLocation(location));
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}
		};
		try {
			manager.requestLocationUpdates("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider,
					minTime, minDistance, forward);
			listeners.put(listener, forward);
		} catch (SecurityException ex) {
		} catch (IllegalArgumentException ex) {
		}
	}

	/** setGpsEnable: this stand-in only uses the network provider, so GPS stays off. */
	public void a(boolean enable) {
	}

	/** removeUpdates */
	public void a(e listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}

	/** destroy */
	public void a() {
		for (LocationListener forward : listeners.values()) {
			manager.removeUpdates(forward);
		}
		listeners.clear();
	}
}
