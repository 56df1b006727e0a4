// Stand-in for Google Analytics: an analytics service is not rebuilt. Trackers record nothing and
// activity starts and stops are only logged.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "activity start: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "activity stop: " + activity.getClass().getName());
    }
}
