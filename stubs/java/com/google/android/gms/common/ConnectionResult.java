// Stand-in for Google Play services' ConnectionResult: the outcome codes of a connection attempt.
// The stand-in services never fail, so only the success code is here.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
