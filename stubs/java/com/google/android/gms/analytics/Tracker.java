// Stand-in for Google Analytics' Tracker: records nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }
}
