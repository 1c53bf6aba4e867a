// Replacement for Google's fused location (Google Play services is not on any phone here): the
// client hands on to Android's own LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
