// Stand-in for the location library's fix: a copy of an android.location.Location.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	/**
	 * Fixed at code 0 for every fix, whereas the library sets a nonzero code when locating fails.
	 */
	private final AMapLocException exception = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
	}

	/** Error code 0: the fix came from the device's LocationManager. */
	public AMapLocException getAMapException() {
		return exception;
	}
}
