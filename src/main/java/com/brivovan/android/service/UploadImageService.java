/*
 * Uploads one photo answer for a task question, but only after a single fresh location fix has
 * arrived. onStartCommand reads the task, question id, picture path, rotation and a ResultReceiver
 * from the intent, checks them and reports STATUS_RUNNING, then connects a Google API client whose
 * onConnected asks for one high-accuracy update. The first non-null fix sets located and starts
 * UploadImageTask, which loads, rotates and uploads the bitmap off the main thread and passes the
 * parsed reply to onServiceFinished or onServiceError. Both end paths disconnect the location
 * client, report to the receiver and stop the service. Success also runs CheckTaskCompleted, which
 * posts a notification once every question of the task is marked completed, while an error posts a
 * failure notification.
 */
package com.brivovan.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brivovan.android.R;
import com.brivovan.android.activity.DoTaskActivity;
import com.brivovan.android.activity.TasksActivity;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.object.Question;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.ImageUtil;
import com.brivovan.android.util.LocationUtils;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started, not bound: onBind returns null. Each onStartCommand rebuilds the API client and
 * location request and overwrites the per-upload fields below, so those fields always describe the
 * most recent start.
 */
public class UploadImageService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final String TAG = "UPLOAD_IMAGE_SERVICE";

    /**
     * Set in onCreate to the service itself, and used by the AsyncTasks and the notification
     * builders.
     */
    private Context context;
    private NewTask newTask;
    private int questionId;
    private String picturePath;
    private int rotation;
    private ResultReceiver receiver;
    /**
     * Set false when the upload is armed and true by the first non-null fix. The 10-second timer
     * in onStartCommand reads it to decide whether to report an error.
     */
    private boolean located;

    private LocationManager locationManager;

    /**
     * Result codes passed to receiver.send: RUNNING once the input checks pass, then FINISHED or
     * ERROR from the end paths.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationManager = (LocationManager) context.getSystemService(Service.LOCATION_SERVICE);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        zLog.d(TAG, "onStartCommand");

        // Connecting is asynchronous, and updates are requested only in onConnected. Because both
        // run on the main thread, mLocationRequest, built just below, is already assigned when
        // onConnected uses it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        // The request asks for exactly one fix and expires after 10 s. The upload starts only from
        // onLocationChanged, so if no fix arrives within that window, the error path runs instead.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(2 * 1000)
                .setNumUpdates(1)
                .setExpirationDuration(10 * 1000);

        // Every later report goes through this receiver, on both the success and the error paths.
        receiver = intent.getParcelableExtra(Extras.I_EXTRA_RECEIVER);
        zLog.d(TAG, "receiver: " + receiver);

        newTask = intent.getParcelableExtra(Extras.I_EXTRA_NEW_TASK);
        // A missing int extra defaults to 0, which the check below rejects because it requires ids
        // greater than zero.
        questionId = intent.getIntExtra(Extras.I_EXTRA_QUESTION_ID, 0);
        picturePath = intent.getStringExtra(Extras.I_EXTRA_PICTURE_PATH);
        // The default 0 means no rotation; UploadImageTask rotates only for positive values.
        rotation = intent.getIntExtra(Extras.I_EXTRA_ROTATION, 0);

        // Shared by every error exit of this start (the mock-location exit, the failed check and
        // the timeout), so each of them hands the task back to the caller.
        final Bundle errorResultBundle = new Bundle();
        errorResultBundle.putParcelable(Extras.I_EXTRA_NEW_TASK, newTask);

        // This check runs before any input is examined, so a device allowing mock locations fails
        // with its own specific message.
        if (LocationUtils.isMockSettingsON(context)) {
            zLog.d(TAG, "Allow Mock Locations is ON, exiting");
            errorResultBundle.putString(Extras.I_EXTRA_ERROR_MESSAGE, getString(R.string.mock_locations_error));
            onServiceError(errorResultBundle);
            return START_NOT_STICKY;
        } else {
            // All four must hold: a positive task id, a positive question id, a non-empty picture
            // path and an enabled network provider. For example, a questionId of 0 (the
            // absent-extra default) sends the error bundle, which carries no message.
            if (newTask.getId() > 0 &&
                    questionId > 0 &&
                    !Utils.isEmpty(picturePath) &&
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                zLog.d(TAG, "receiver -> STATUS_RUNNING");
                // RUNNING carries an empty bundle; only the end results carry the task.
                receiver.send(STATUS_RUNNING, Bundle.EMPTY);
                located = false;
                // This timer matches the request's 10-second expiry. If no fix has set located by
                // then, the shared error bundle is sent and the service stops.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        if (!located) onServiceError(errorResultBundle);
                    }
                }, 10 * 1000);
            } else {
                onServiceError(errorResultBundle);
                zLog.d(TAG, "stopping service");
                return START_NOT_STICKY;
            }
        }
        // START_NOT_STICKY on every path: if the process is killed, the system does not restart
        // the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        zLog.d(TAG, "onConnected");
        // With setNumUpdates(1), at most one fix is delivered to onLocationChanged for this
        // request.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        zLog.d(TAG, "new NETWORK location found");
        // Only a non-null fix marks the service as located and starts the upload; a null one
        // leaves the timer to report the error.
        if (location != null) {
            located = true;
            zLog.d(TAG, "uploading image.....");
            // Called on the main thread, so the AsyncTask's onPostExecute and the end paths also
            // run there.
            new UploadImageTask().execute();
        }
    }

    /**
     * Nothing happens here; a failed connection delivers no fix, so the 10-second timer is what
     * ends the service.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Success path. The location client is disconnected first, then the receiver is called and the
     * completion check started on the main thread. This keeps AsyncTask creation on the main
     * looper. The service stops right after posting, as on the error path.
     */
    private void onServiceFinished(final Bundle bundle) {
        zLog.d(TAG, "onServiceFinished");
        disconnectFusedAPI();
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                zLog.d(TAG, "receiver -> STATUS_FINISHED");
                receiver.send(STATUS_FINISHED, bundle);
                new CheckTaskCompleted().execute();
            }
        });
        stopSelf();
    }

    /**
     * Works like onServiceFinished. It disconnects first, then on the main looper sends
     * STATUS_ERROR with the given bundle and posts a failure notification that reopens
     * DoTaskActivity for the task, then stops the service.
     */
    private void onServiceError(final Bundle bundle) {
        zLog.d(TAG, "onServiceError");
        disconnectFusedAPI();
        Handler mHandler = new Handler(getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                zLog.d(TAG, "receiver -> STATUS_ERROR");
                receiver.send(STATUS_ERROR, bundle);

                String title = getString(R.string.notification_upload_error);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setAutoCancel(true)
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .setColor(context.getResources().getColor(R.color.green))
                                .setTicker(title)
                                .setContentTitle(title);

                // Falls back to the default ringtone when there is no default notification sound;
                // if both are null, the notification is silent but still vibrates.
                Uri notificationRingtone;
                notificationRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notificationRingtone == null) {
                    notificationRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
                if (notificationRingtone != null) mBuilder.setSound(notificationRingtone);
                // The pattern waits 0 ms, then vibrates for 500 ms.
                mBuilder.setVibrate(new long[]{0, 500});

                // The back stack holds TasksActivity's parents, then DoTaskActivity with the task
                // and the from-notification flag, so Back from the opened screen leads to the task
                // list.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                Intent resultIntent = new Intent(context, DoTaskActivity.class);
                resultIntent.putExtra(Extras.I_EXTRA_NEW_TASK, newTask);
                resultIntent.putExtra(Extras.I_EXTRA_FROM_NOTIFICATION, true);
                stackBuilder.addParentStack(TasksActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                // request code 0, so the latest task is opened. FLAG_ONE_SHOT lets the intent be
                // used once.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 0 is also used by the completion notice, so a newer notice
                // replaces an older one.
                mNotificationManager.notify(0, mBuilder.build());
            }
        });
        stopSelf();
    }

    /**
     * Execute receives no Bitmap arguments; the task reads picturePath, rotation, newTask and
     * questionId from the service's fields.
     */
    private class UploadImageTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            // The picture path is treated as a local file and wrapped in a file URI for the
            // content resolver.
            Bitmap bmp = ImageUtil.getBitmapFromUriForTask(Uri.fromFile(new File(picturePath)), context.getContentResolver());
            if (rotation > 0) {
                bmp = ImageUtil.rotateBitmap(bmp, rotation);
            }
            String result = ImageUtil.uploadImageForTask(bmp, String.valueOf(newTask.getId()), String.valueOf(questionId));
            // Recycling frees the bitmap's pixels once the upload call has returned. The null
            // guard covers a decode that produced no bitmap.
            if (bmp != null) bmp.recycle();
            zLog.d(TAG, "upload result: " + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            zLog.d(TAG, "onPostExecute result: " + result);
            String errorString = null;
            try {
                // A null result, invalid JSON or a missing "question" or "error" key all land in
                // the catch. errorString then stays null, so the error bundle has no message.
                JSONObject json = new JSONObject(result);
                if (Utils.isSuccess(json)) {
                    zLog.d(TAG, "upload successful");
                    // The returned question goes into the success bundle with the task, so the
                    // caller gets the updated question state.
                    Question question = new Question().fromJSON(json.getJSONObject("question"));
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(Extras.I_EXTRA_QUESTION, question);
                    bundle.putParcelable(Extras.I_EXTRA_NEW_TASK, newTask);
                    onServiceFinished(bundle);
                    // Returning here skips the error report below, so a successful upload sends
                    // only FINISHED.
                    return;
                } else {
                    errorString = json.getString("error");
                    zLog.d(TAG, "upload error: " + errorString);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            zLog.d(TAG, "sending ERROR to handler");
            Bundle bundle = new Bundle();
            bundle.putParcelable(Extras.I_EXTRA_NEW_TASK, newTask);
            // This may be null when parsing failed before the server's error text was read.
            bundle.putString(Extras.I_EXTRA_ERROR_MESSAGE, errorString);
            onServiceError(bundle);
        }
    }

    /**
     * The updates can be removed only while the client is connected. When it is not connected, for
     * example on an early error before onConnected, this cancels the pending connect.
     */
    public void disconnectFusedAPI() {
        if (mGoogleApiClient.isConnected()) {
            zLog.d(TAG, "disconnecting api client and removing updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        } else {
            zLog.d(TAG, "api client not connected");
            mGoogleApiClient.disconnect(); // cancels a connect still under way
        }
    }

    /**
     * Sends the task id in a POST request and, on the main thread, decides from the returned
     * question list whether every question is done.
     */
    private class CheckTaskCompleted extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            MyHttpClient http = MyHttpClient.newInstance(context);
            String s;

            try {
                http.addPostParam(Extras.PARAM_TASK_ID, String.valueOf(newTask.getId()));
                // Any exception is logged and turned into null, which onPostExecute ignores
                // without reporting anything.
                s = http.doPost("https://api.example/get_task_questions");
            } catch (Exception e) {
                zLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
                s = null;
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    JSONObject json = new JSONObject(s);
                    if (Utils.isSuccess(json)) {
                        // Starts true and turns false at the first question whose completed value
                        // is 0; an empty result array also counts as not completed. Example:
                        // completed values 1, 1, 0 stop at the third question, and no notification
                        // is posted.
                        boolean taskCompleted = true;
                        JSONArray questionsArr = json.getJSONArray("result");
                        int count = questionsArr.length();
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                Question question = new Question().fromJSON(questionsArr.getJSONObject(i));
                                if (question.getCompleted() == 0) {
                                    taskCompleted = false;
                                    break;
                                }
                            }
                        } else {
                            taskCompleted = false;
                        }

                        zLog.d(TAG, "taskCompleted: " + taskCompleted);

                        // Builds the same notification as the error path except for its title, so
                        // tapping it also reopens DoTaskActivity for this task.
                        if (taskCompleted) {
                            String title = getString(R.string.notification_upload_complete);

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context)
                                            .setAutoCancel(true)
                                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                                            .setSmallIcon(R.drawable.ic_notification_small)
                                            .setColor(context.getResources().getColor(R.color.green))
                                            .setTicker(title)
                                            .setContentTitle(title);

                            Uri notificationRingtone;
                            notificationRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            if (notificationRingtone == null) {
                                notificationRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            }
                            if (notificationRingtone != null) mBuilder.setSound(notificationRingtone);
                            mBuilder.setVibrate(new long[]{0, 500});

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                            Intent resultIntent = new Intent(context, DoTaskActivity.class);
                            resultIntent.putExtra(Extras.I_EXTRA_NEW_TASK, newTask);
                            resultIntent.putExtra(Extras.I_EXTRA_FROM_NOTIFICATION, true);
                            stackBuilder.addParentStack(TasksActivity.class);
                            stackBuilder.addNextIntent(resultIntent);
                            PendingIntent resultPendingIntent =
                                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(0, mBuilder.build());
                        }
                    }
                } catch (Exception e) {
                    // A JSON error here is only printed; the receiver already got STATUS_FINISHED,
                    // and no further status is sent.
                    e.printStackTrace();
                }
            }
        }
    }
}
