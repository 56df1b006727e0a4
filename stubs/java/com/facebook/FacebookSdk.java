// Stand-in for the Facebook SDK's FacebookSdk: a sign-in service is not rebuilt. Initialising only
// marks the stand-in SDK ready, as LoginManager requires.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
