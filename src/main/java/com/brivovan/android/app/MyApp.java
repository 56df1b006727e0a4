/*
 * Keeps the signed-in session (auth token and user) in memory, backed by the default
 * SharedPreferences, and handles push registration, a repeating location alarm and whether
 * ActionsActivity is on screen. onCreate must run before anything else because every getter and
 * setter goes through the sharedPreferences field set there. Registration runs as
 * registerInBackground fetching an ID, then savePendingRegId and updateRegId, which saves the ID
 * and POSTs it with retries, clearing the pending flag only on success. logout clears the token
 * and user first, so the manageLocationAlarm call it makes cancels the alarm.
 * unregisterApplication later opens Logout from a background task's completion.
 */
package com.brivovan.android.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.brivovan.android.R;
import com.brivovan.android.activity.ActionsActivity;
import com.brivovan.android.activity.Logout;
import com.brivovan.android.object.SimpleLocation;
import com.brivovan.android.object.User;
import com.brivovan.android.receiver.LocationWakefulReceiver;
import com.brivovan.android.service.GCMManager;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * The setters below use commit(), which writes synchronously and blocks the calling thread until
 * the preferences are on disk.
 */
@SuppressLint("CommitPrefEdits")
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Null means "not loaded yet": the getters fall back to SharedPreferences while this is null,
     * so an absent stored value is looked up again on every call.
     */
    private String authToken = null;
    private User user = null;
    /**
     * Static flag shared by all instances: the lifecycle callbacks below set it true on create,
     * start and resume of an ActionsActivity, and false on pause, stop, save-state and destroy, so
     * the last such event wins.
     */
    private static boolean isActionsActivityVisible;
    private static final String TAG = "APP_MAIN";
    /**
     * Null until onCreate runs, so getAppContext returns null if called earlier.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        zLog.i(TAG, "onCreate");
        // Must come before any preference access, because all user, token, ID and parameter
        // methods read this field; setPreferences can also swap in another store.
        setPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // Needed for the ActionsActivity visibility flag, which is updated only through these
        // callbacks.
        registerActivityLifecycleCallbacks(this);
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return MyApp.context;
    }

    // LOGOUT
    @SuppressLint("InlinedApi")
    public void logout(Activity activity) {
        // The order matters: token and user are cleared before manageLocationAlarm, so its checks
        // fail and it cancels the alarm instead of scheduling it.
        setUser(null);
        setAuthToken(null);
        // Runs asynchronously, so the Logout activity is started only after the HTTP request
        // finishes or fails.
        unregisterApplication(activity);
        manageLocationAlarm(getAppContext());
    }

    // GOOGLE ANALYTICS TRACKER

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Creates at most one Tracker per enum key from the R.xml.app_tracker configuration;
     * synchronized so concurrent callers can't create two for the same key.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Read and written only inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    // USER

    public User getCurrentUser() {
        // Lazy load: if the stored JSON can't be parsed, the error is printed and user stays null,
        // so the parse is tried again on the next call.
        if (user == null) {
            String userFromSP = sharedPreferences.getString(Extras.PREF_USER_DATA, null);
            if (!Utils.isEmpty(userFromSP)) {
                try {
                    user = new ObjectMapper().readValue(userFromSP, User.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return user;
    }

    /**
     * Passing null removes the stored JSON, so a later getCurrentUser finds nothing to load and
     * returns null.
     */
    public void setUser(User user) {
        this.user = user;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (user != null) {
            try {
                editor.putString(Extras.PREF_USER_DATA, new ObjectMapper().writeValueAsString(user));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        } else {
            editor.remove(Extras.PREF_USER_DATA);
        }
        editor.commit();
    }

	// AUTH TOKEN

    public String getAuthToken() {
        // An empty stored token is treated as absent, so this returns null rather than "".
        if (authToken == null) {
            String authTokenFromSP = sharedPreferences.getString(Extras.PREF_AUTH_TOKEN, null);
            if (!Utils.isEmpty(authTokenFromSP)) {
                authToken = authTokenFromSP;
            }
        }
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Null or empty removes the stored key, but the field keeps the argument: after
        // setAuthToken("") this instance's getAuthToken returns "" while preferences hold no
        // token.
        if (Utils.isEmpty(authToken)) {
            editor.remove(Extras.PREF_AUTH_TOKEN);
        } else {
            editor.putString(Extras.PREF_AUTH_TOKEN, authToken);
        }
        editor.commit();
    }

    // APP PREFERENCES

    protected SharedPreferences sharedPreferences;

    public SharedPreferences getPreferences() {
        return sharedPreferences;
    }

    public void setPreferences(SharedPreferences sp) {
        this.sharedPreferences = sp;
    }

    // GCM

    public String getRegId() {
        // Returns "" rather than null when no ID has been saved.
        return sharedPreferences.getString(Extras.GCM_REG_ID, "");
    }

    protected void removeRegId() {
        sharedPreferences.edit().remove(Extras.GCM_REG_ID).commit();
    }

    public void updateRegId(final String regId) {
        zLog.d(TAG, "regId: " + regId);
        // Empty or null IDs are ignored; saving and uploading both happen on the background
        // thread.
        if (!Utils.isEmpty(regId)) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    saveRegId(regId);

                    // Random jitter gives a first delay of 2000–2099 ms; each failed attempt adds
                    // 10 ms, e.g. 2050, 2060, 2070, 2080 for the four possible sleeps.
                    long backOff = new Random().nextInt(100) + 2000;

                    String registerAppUrl = "https://app-server.example/register_mobile";

                    MyHttpClient http = MyHttpClient.newInstance(MyApp.this);
                    http.addPostParam(Extras.PARAM_OS, "android");
                    http.addPostParam(
                            Extras.PARAM_AUTH,
                            getAuthToken() == null ? "" : getAuthToken());
                    http.addPostParam("reg_id", String.valueOf(regId));

                    // Up to five POSTs. Only an exception triggers the sleep and backoff growth; a
                    // response that isn't a success goes straight to the next attempt.
                    for (int i = 1; i <= 5; i++) {
                        zLog.d(TAG, "Attempt #" + i + " to register");
                        try {
                            String result = http.doPost(registerAppUrl);
                            if (Utils.isSuccess(result)) {
                                GCMRegistrar.setRegisteredOnServer(getBaseContext(), true);

                                return true;
                            }
                        } catch (Exception e) {
                            zLog.e(TAG, "Failed to register on attempt " + i, e);
                            // No sleep after the fifth failure; the loop exits and the task
                            // returns false.
                            if (i == 5) {
                                break;
                            }
                            try {
                                zLog.d(TAG, "Sleeping for " + backOff + " ms before retrying");
                                Thread.sleep(backOff);
                            } catch (InterruptedException e1) {
                                zLog.d(TAG, "Thread interrupted: abort remaining retries!");
                                // Restores the interrupt status so code running later on this
                                // thread can still see it.
                                Thread.currentThread().interrupt();
                                return false;
                            }
                            // increase backoff linearly
                            backOff += 10;
                        }
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean registeredOnServer) {
                    // Runs on the main thread; on failure the pending flag stays set in
                    // preferences.
                    if (registeredOnServer) {
                        sharedPreferences.edit().remove(Extras.PENDING_GCM_REG_ID).commit();
                    }
                }
            }.execute();
        }
    }

    protected void saveRegId(String regId) {
        // Null and empty IDs leave any previously saved ID unchanged.
        if (regId != null && !regId.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Extras.GCM_REG_ID, regId);
            editor.commit();
        }
    }

    protected void savePendingRegId(String regId) {
        if (regId != null && !regId.equals("")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Only a true flag is stored, not the ID itself; the argument is used just for the
            // empty check.
            editor.putBoolean(Extras.PENDING_GCM_REG_ID, true);
            editor.commit();
        }
    }

    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String regId = null;
                try {
                    GCMManager gcm = GCMManager.getInstance(getBaseContext(), true);
                    if (gcm != null) {
                        regId = gcm.regId;
                    }
                } catch (Exception e) {
                    zLog.e(TAG, "FAILED TO GET GCM ID " + e.getMessage());
                }
                return regId;
            }

            @Override
            protected void onPostExecute(String result) {
                // Null and empty results skip both steps, so nothing is saved or uploaded.
                if (result != null) {
                    if (!"".equals(result)) {
                        // Runs on the main thread before updateRegId starts its task, so the
                        // pending flag is already written when the upload begins.
                        savePendingRegId(result);
                        updateRegId(result);
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts the OS and the current reg ID without an auth value; getRegId supplies "" when none is
     * saved.
     */
    protected void unregisterApplication(final Activity activity) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                zLog.d(TAG, "unregisterApplication");
                String result = null;
                MyHttpClient http = MyHttpClient.newInstance(MyApp.this);
                try {
                    http.addPostParam(Extras.PARAM_OS, "android");
                    http.addPostParam("reg_id", String.valueOf(getRegId()));
                    result = http.doPost("https://app-server.example/register_mobile");
                } catch (Exception e) {
                    zLog.e(TAG, "HTTP REQUEST FAILED " + (e.getMessage() != null ? e.getMessage() : "UNKNONW"));
                }
                return result;
            }

            @SuppressLint("InlinedApi")
            @Override
            protected void onPostExecute(String result) {
                // Result is null only when the request threw; any response, success or not,
                // removes the saved ID.
                if (result != null) {
                    removeRegId();
                }
                // Logout is started whatever the request outcome was. NEW_TASK is required because
                // startActivity here is the Application's, not the activity's.
                Intent i = new Intent(activity, Logout.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // FLAG_ACTIVITY_CLEAR_TASK needs API 11
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(i);
                // Finishes the caller too, which matters below API 11 where CLEAR_TASK isn't
                // available to remove it.
                activity.finish();
            }
        }.execute();
    }

    public void updateLastAccess() {
        final String regId = getRegId();
        // Sends only when reg ID, user and token are all present; the server's response is
        // ignored.
        if (regId != null && !regId.equals("") && getCurrentUser() != null && getAuthToken() != null) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String result = null;
                    MyHttpClient http = MyHttpClient.newInstance(MyApp.this);
                    try {
                        http.addPostParam(Extras.PARAM_OS, "android");
                        http.addPostParam(Extras.PARAM_AUTH, getAuthToken());
                        http.addPostParam("reg_id", String.valueOf(regId));
                        result = http.doPost("https://app-server.example/register_mobile");
                    } catch (Exception e) {
                        zLog.e(TAG, "HTTP REQUEST FAILED " + (e.getMessage() != null ? e.getMessage() : "UNKNONW"));
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                }
            }.execute();
        }
    }

    // PARAMETERS

    public Double getLatitude() {
        // Stored as strings because SharedPreferences has no double type; a missing or empty value
        // yields 0.0.
        String latitude = sharedPreferences.getString(Extras.PREF_LATITUDE, "");
        return Utils.isEmpty(latitude) ? 0.0 : Double.valueOf(latitude);
    }

    public void setLatitude(Double latitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Extras.PREF_LATITUDE, String.valueOf(latitude));
        editor.commit();
    }

    public Double getLongitude() {
        String longitude = sharedPreferences.getString(Extras.PREF_LONGITUDE, null);
        // Defaults to null here but to "" for latitude; both count as empty and give 0.0.
        return Utils.isEmpty(longitude) ? 0.0 : Double.valueOf(longitude);
    }

    public void setLongitude(Double longitude) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Extras.PREF_LONGITUDE, String.valueOf(longitude));
        editor.commit();
    }

    public long getMinTime() {
        // Minutes, default 5; manageLocationAlarm turns 5 into 5 * 60 * 1000 = 300000 ms.
        return sharedPreferences.getLong(Extras.PREF_LISTENER_MIN_TIME, 5L);
    }

    public void setMinTime(long minTime) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(Extras.PREF_LISTENER_MIN_TIME, minTime);
        editor.commit();
    }

    public String getCurrency() {
        return sharedPreferences.getString(Extras.PREF_APP_CURRENCY, "");
    }

    public void setCurrency(String currency) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Extras.PREF_APP_CURRENCY, currency);
        editor.commit();
    }

    public SimpleLocation getLastLocation() {
        // Never returns null: with nothing stored or unparsable JSON the caller gets a new default
        // SimpleLocation.
        SimpleLocation lastLocation = new SimpleLocation();
        String lastLocationFromPreferences = sharedPreferences.getString(Extras.PREF_LAST_LOCATION, null);
        if (!Utils.isEmpty(lastLocationFromPreferences)) {
            try {
                lastLocation = new ObjectMapper().readValue(lastLocationFromPreferences, SimpleLocation.class);
            } catch (IOException e) {
                zLog.d(TAG, "error getLastLocation");
                e.printStackTrace();
            }
        }
        return lastLocation;
    }

    public void setLastLocation(SimpleLocation lastLocation) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null location is ignored, so the previously stored one remains.
        if (lastLocation != null) {
            try {
                editor.putString(Extras.PREF_LAST_LOCATION, new ObjectMapper().writeValueAsString(lastLocation));
                editor.commit();
            } catch (JsonProcessingException e) {
                zLog.d(TAG, "error setLastLocation");
                e.printStackTrace();
            }
        }
    }

    // ALARM

    public void manageLocationAlarm(Context context) {
        // Request code ALARM_ID and this exact intent must match the PendingIntent used when
        // scheduling. Otherwise cancel() would not find the alarm. FLAG_CANCEL_CURRENT replaces
        // any existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Extras.ALARM_ID,
                new Intent(context, LocationWakefulReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // Uses this Application's service, not the context argument; only the PendingIntent
        // depends on that argument.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Only a signed-in user who is not a client gets the alarm. It first fires immediately and
        // then every getMinTime() minutes; ELAPSED_REALTIME doesn't wake a sleeping device. The
        // multiplication is done in long because getMinTime returns long.
        if (getAuthToken() != null && getCurrentUser() != null && !getCurrentUser().isClient()) {
            zLog.d(TAG, "starting alarm");
            alarmManager.setRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    getMinTime() * 60 * 1000,
                    pendingIntent
            );
        } else {
            zLog.d(TAG, "cancelling alarm");
            alarmManager.cancel(pendingIntent);
        }
    }

    public void cancelLocationAlarm(Context context) {
        zLog.d(TAG, "cancelling alarm");
        // Builds the same request code and intent as manageLocationAlarm so cancel() matches the
        // scheduled alarm; unlike that method, this cancels regardless of login state.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Extras.ALARM_ID,
                new Intent(context, LocationWakefulReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    // ACTIONS ACTIVITY VISIBLE

    public boolean isActionsActivityVisible() {
        return isActionsActivityVisible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Creation counts as visible even before the activity is started or resumed.
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = true;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing clears the flag and a later resume sets it again, so the flag follows whether an
        // ActionsActivity is in the foreground.
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving state also clears the flag, even if the activity returns without being recreated.
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = false;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroy clears the flag in case no pause or stop callback was seen for this instance.
        if (activity instanceof ActionsActivity) {
            isActionsActivityVisible = false;
        }
    }

}
