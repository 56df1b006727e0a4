// Stand-in for the GCM client library's GCMRegistrar. There is no GCM server, so register() makes
// up a registration id and delivers it to the app's GCM receiver in a REGISTRATION intent, as GCM
// does on a device; the app's GCMBaseIntentService stores it and getRegistrationId reads it back.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "gcm_registrar";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_REGISTERED_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    // The stand-in GCM service is on every device.
    public static void checkDevice(Context context) {
    }

    /** Throws unless the manifest has a receiver in this package for both GCM actions, with the package as category. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).addCategory(packageName).setPackage(packageName);
            List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (receivers == null || receivers.isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(ACTION_REGISTRATION).addCategory(packageName).setPackage(packageName);
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(KEY_REGISTERED_ON_SERVER, flag).apply();
    }

    // register() leaves nothing behind to release.
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
