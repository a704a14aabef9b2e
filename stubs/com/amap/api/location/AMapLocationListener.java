// Stand-in for the location library's listener (obfuscated name): a LocationListener that also takes AMapLocation fixes.
package com.amap.api.location;

import android.location.LocationListener;

public interface e extends LocationListener {
	/** onLocationChanged(AMapLocation) */
	void a(AMapLocation location);
}
