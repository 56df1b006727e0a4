// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services in stubs/ are
// always present, so the availability check always succeeds.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
