/*
 * Shows one question from the hosting ActionsActivity's question list and lets the user answer it
 * with a photo. The user taps the capture control, openCameraIntent creates a temporary JPEG and
 * records its path in picturePath, and the camera app writes into that file. onActivityResult then
 * shows a preview and starts UploadImageService with a result receiver pointing back at this
 * fragment. onReceiveResult takes the service's outcome and either updates the views at once or
 * sets updateLayout so onResume does it later, and it then deletes the local file. The
 * DeletePicture task removes an uploaded answer on the server and resets the views to the capture
 * state.
 */
package com.brivovan.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.activity.ActionsActivity;
import com.brivovan.android.app.MyApp;
import com.brivovan.android.object.Answer;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.object.Question;
import com.brivovan.android.receiver.UploadImageResultReceiver;
import com.brivovan.android.service.UploadImageService;
import com.brivovan.android.util.ActionFragment;
import com.brivovan.android.util.DialogUtils;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.ImageUtil;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the upload receiver's callback interface so the upload service can report progress
 * and results to this instance through onReceiveResult.
 */
public class ActionTakeAPictureFragment extends Fragment implements ActionFragment, UploadImageResultReceiver.Receiver
{
    public static final String TAG = "ACTION_TAKE_A_PICTURE_FRAGMENT";

    private Context context;
    /**
     * Index of the question in ActionsActivity's list; it is also passed to
     * notifyActivityNoNavigation so the activity updates the matching entry.
     */
    private int position;
    /**
     * The question being shown; it is replaced by the service's copy after an upload and by the
     * server's copy after a delete.
     */
    private Question question;
    /**
     * Kept so callbacks that run after onCreateView (camera result, service result, delete task,
     * onResume) can change view visibility.
     */
    private View rootView;
    /**
     * Absolute path of the temporary JPEG. It is set before the camera starts because the camera
     * writes to the EXTRA_OUTPUT file and the result intent is not read for a path. It is saved in
     * instance state because the activity may be recreated while the camera is open.
     */
    private String picturePath;

    /**
     * Set when an upload result arrives while the actions activity is not visible or shows another
     * task; onResume then rebuilds the views and clears it.
     */
    private boolean updateLayout;

    /**
     * Only the position goes into the arguments, so a recreated fragment keeps the same index; the
     * question itself is looked up in onCreate.
     */
    public static ActionTakeAPictureFragment newInstance(int position)
    {
        zLog.d(TAG, "fragment position: " + position);
        ActionTakeAPictureFragment fragment = new ActionTakeAPictureFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    public ActionTakeAPictureFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        zLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The hosting activity, which the code later casts to ActionsActivity for the question
        // list and the current task.
        context = getActivity();

        // On first creation the question comes from the activity's list by index (position 2 gives
        // the third question). On recreation the question and picturePath are read back from the
        // saved bundle instead.
        if (savedInstanceState == null)
        {
            Bundle arguments = getArguments();
            position = arguments.getInt("position");
            question = ((ActionsActivity)context).getQuestionsList().get(position);
        }
        else
        {
            position = savedInstanceState.getInt("position");
            question = savedInstanceState.getParcelable("question");
            picturePath = savedInstanceState.getString("picturePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        zLog.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match the ones read in onCreate.
        savedInstanceState.putInt("position", position);
        savedInstanceState.putParcelable("question", question);
        savedInstanceState.putString("picturePath", picturePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        zLog.d(TAG, "onCreateView");
        // This local shadows the field; the field is assigned just before returning.
        final View rootView = inflater.inflate(
                R.layout.fragment_action_take_a_picture, container, false);

        ((TextView)rootView.findViewById(R.id.questionTitle)).setText(question.getTitle());

        // A completed value of 1 means a picture was already uploaded, so the capture controls are
        // hidden and the uploaded-picture area is shown.
        if (question.getCompleted() == 1)
        {
            //update layout for picture taken
            rootView.findViewById(R.id.takePictureLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.takePicture).setVisibility(View.GONE);
            rootView.findViewById(R.id.uploadedPictureLayout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.uploadingPictureCompleted).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.uploadedPictureDelete).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.uploadedPicture).setVisibility(View.VISIBLE);
            ArrayList<Answer> answers = question.getAnswers();
            // Only the first answer's thumbnail is loaded; with no answers or an empty URL the
            // image view keeps whatever the layout gives it.
            if (answers.size() > 0)
            {
                String thumbUrl = answers.get(0).getThumb();
                zLog.d(TAG, "thumbUrl: " + thumbUrl);
                if (!Utils.isEmpty(thumbUrl))
                {
                    Picasso
                            .with(getActivity())
                            .load(thumbUrl)
                            .into((ImageView) rootView.findViewById(R.id.uploadedPicture));
                }
            }
        }

        rootView.findViewById(R.id.takePicture)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        openCameraIntent();
                    }
                });

        // The Runnable passed to the confirmation dialog is what starts DeletePicture.
        rootView.findViewById(R.id.uploadedPictureDelete)
                .setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        DialogUtils
                                .buildCustomDialog(context,
                                        getString(R.string.delete_this_picture),
                                        "",
                                        getString(android.R.string.ok),
                                        getString(android.R.string.cancel),
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                zLog.d(TAG, "deleting picture");
                                                new DeletePicture()
                                                    .execute();
                                            }
                                        })
                                .show();
                    }
                });

        this.rootView = rootView;

        return rootView;
    }

    @Override
    public void onResume()
    {
        zLog.d(TAG, "onResume");
        super.onResume();

        zLog.d(TAG, "updateLayout: " + updateLayout);
        // Reloads the question from the activity's list, not the fragment's copy, because
        // onReceiveResult hands the updated question to the activity through
        // notifyActivityNoNavigation.
        if (updateLayout)
        {
            question = ((ActionsActivity)context).getQuestionsList().get(position);

            // The uploading indicator is hidden in both branches, since the upload is over either
            // way.
            rootView.findViewById(R.id.uploadingPicture).setVisibility(View.GONE);
            if (question.getCompleted() == 1)
            {
                //update layout for picture taken
                rootView.findViewById(R.id.uploadedPictureLayout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.uploadingPictureCompleted).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.uploadedPictureDelete).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.uploadedPicture).setVisibility(View.VISIBLE);

                ArrayList<Answer> answers = question.getAnswers();
                if (answers.size() > 0)
                {
                    String thumbUrl = answers.get(0).getThumb();
                    zLog.d(TAG, "thumbUrl: " + thumbUrl);
                    if (!Utils.isEmpty(thumbUrl))
                    {
                        Picasso
                                .with(getActivity())
                                .load(thumbUrl)
                                .into((ImageView) rootView.findViewById(R.id.uploadedPicture));
                    }
                }
            }
            else
            {
                updateLayoutForNewPicture();
            }
            // Cleared so a later resume does not rebuild the views again.
            updateLayout = false;
        }
    }

    @Override
    public void onPause()
    {
        zLog.d(TAG, "onPause");
        super.onPause();
    }

    /**
     * Left empty because the answer is stored through the upload service and the delete request,
     * not when the action is saved.
     */
    @Override
    public void saveAction()
    {

    }

    /**
     * Starts the camera only when some app can handle ACTION_IMAGE_CAPTURE and the target file
     * could be created; each failure shows its own error dialog.
     */
    public void openCameraIntent()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no installed app handles image capture.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The camera app writes the full-size photo into this file, which is why the later
                // steps read picturePath rather than the result intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // Request code REQUEST_TASK_IMAGE must match the case in onActivityResult.
                startActivityForResult(cameraIntent, Extras.REQUEST_TASK_IMAGE);
            }
            else
            {
                zLog.d(TAG, "Can not create photo file");
                DialogUtils
                        .buildErrorDialog(context, getString(R.string.cannot_create_photo_file))
                        .show();
            }
        }
        else
        {
            zLog.d(TAG, "No camera");
            DialogUtils
                    .buildErrorDialog(context, getString(R.string.no_camera_error))
                    .show();
        }
    }

    /**
     * Builds a name such as rtp_ plus a yyyyMMdd_HHmmss timestamp, and createTempFile adds a
     * unique part before the .jpg suffix. Returns null when external storage is not mounted, and
     * openCameraIntent treats that as a failure. Locale.ENGLISH keeps the digits in ASCII whatever
     * the device locale is.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "rtp_" + timeStamp;
        File image = null;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {

            // Uses the app-specific external files directory. If it is null, File.createTempFile
            // falls back to the default temporary directory.
            File storageDir = context.getExternalFilesDir(null);
            zLog.d(TAG, "storage dir: " + (storageDir == null ? "NULL" : storageDir));
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            // Remember the file path for uploading once the camera returns
            picturePath = image.getAbsolutePath();
        }
        else
        {
            zLog.d(TAG, "media not mounted");
        }
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        zLog.d(TAG, "resultCode: " + resultCode);
        // Results other than RESULT_OK, such as a cancelled capture, change nothing.
        if (resultCode == Activity.RESULT_OK)
        {
            zLog.d(TAG, "requestCode: " + requestCode);
            switch (requestCode)
            {
                case Extras.REQUEST_TASK_IMAGE:
                    zLog.d(TAG, "we have image: " + picturePath);
                    if (!Utils.isEmpty(picturePath))
                    {
                        // The rotation is sent to the service with the path and is also used to
                        // turn the local preview upright.
                        int rotation = ImageUtil.getImageRotation(picturePath);
                        zLog.d(TAG, "rotation: " + rotation);

                        //load the image to show a small preview of it
                        File f = new File(picturePath);
                        // The bitmap is decoded here for the preview and as a check; if it comes
                        // back null, no upload starts and the views stay unchanged.
                        Bitmap bmp = ImageUtil.getBitmapFromUriForTask(
                                        Uri.fromFile(f),
                                        context.getContentResolver());
                        if (bmp != null)
                        {
                            //start service to upload image
                            UploadImageResultReceiver uploadImageReceiver =
                                    new UploadImageResultReceiver(new Handler());
                            uploadImageReceiver.setReceiver(this);

                            Intent serviceIntent =
                                    new Intent(context, UploadImageService.class);
                            serviceIntent.putExtra(Extras.I_EXTRA_RECEIVER,
                                    uploadImageReceiver);
                            serviceIntent.putExtra(Extras.I_EXTRA_PICTURE_PATH,
                                    picturePath);
                            serviceIntent.putExtra(Extras.I_EXTRA_ROTATION,
                                    rotation);
                            // The task and question id go to the service, which sends the task
                            // back with its result so onReceiveResult can tell whether the
                            // activity still shows the same task.
                            serviceIntent.putExtra(Extras.I_EXTRA_NEW_TASK,
                                    ((ActionsActivity) context).getNewTask());
                            serviceIntent.putExtra(Extras.I_EXTRA_QUESTION_ID,
                                    question.getId());
                            context.startService(serviceIntent);

                            //hide the button for taking photo until we finish uploading current one
                            rootView.findViewById(R.id.takePictureLabel).setVisibility(View.GONE);
                            rootView.findViewById(R.id.takePicture).setVisibility(View.GONE);

                            // Rotation is applied before the preview is scaled down to 120 by 90.
                            if (rotation > 0)
                            {
                                bmp = ImageUtil.rotateBitmap(bmp, rotation);
                            }

                            Bitmap scaledDownBitmap = ImageUtil.getResizedBitmap(bmp, 120, 90);
                            //update layout
                            ImageView uploadedPicture =
                                    (ImageView)rootView.findViewById(R.id.uploadedPicture);
                            uploadedPicture.setImageDrawable(new BitmapDrawable(scaledDownBitmap));
                            rootView.findViewById(R.id.uploadingPicture).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.uploadedPictureLayout).setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        zLog.e(TAG, "empty picture");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles three service statuses: running is only logged, while finished and error each decide
     * whether to update the views now or on resume. Both of those cases then delete the local
     * photo file, since the upload attempt is over.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData)
    {
        switch (resultCode)
        {
            // Other result codes are ignored.
            case UploadImageService.STATUS_RUNNING:
                zLog.d(TAG, "service running");
                break;
            case UploadImageService.STATUS_FINISHED:
                zLog.d(TAG, "service finished");

                //if the activity is visible and shows the same task, mark the upload as completed,
                //otherwise update the layout on resume
                resultData.setClassLoader(MyApp.class.getClassLoader());
                // The fragment's question becomes the one the service returns, which may be null;
                // the log below records which case happened.
                this.question = resultData.getParcelable(Extras.I_EXTRA_QUESTION);

                if (question != null)
                {
                    zLog.d(TAG, "question title: " + question.getTitle());
                }
                else
                {
                    zLog.d(TAG, "question is null");
                }

                NewTask tmpTask = resultData.getParcelable(Extras.I_EXTRA_NEW_TASK);

                boolean isActivityVisible = false;
                boolean isSameTask = false;
                // When the fragment is detached, getActivity is null, both flags stay false, and
                // the update is left for onResume.
                if (getActivity() != null)
                {
                    isActivityVisible = ((MyApp)getActivity().getApplication()).isActionsActivityVisible();
                    if (isActivityVisible)
                    {
                        // Compares the task id returned by the service with the activity's current
                        // task, so a result for an earlier task does not change the views of
                        // another task.
                        if (tmpTask != null && tmpTask.getId() == ((ActionsActivity)getActivity()).getNewTask().getId())
                        {
                            isSameTask = true;
                        }
                    }

                    ((ActionsActivity) getActivity()).notifyActivityNoNavigation(position, question);
                }

                zLog.d(TAG, "isActivityVisible: " + isActivityVisible + ", isSameTask: " + isSameTask);
                // The views are updated at once only when the activity is visible and shows the
                // same task; otherwise updateLayout makes onResume do it.
                if (isActivityVisible && isSameTask)
                {
                    rootView.findViewById(R.id.uploadingPicture).setVisibility(View.GONE);
                    rootView.findViewById(R.id.uploadingPictureCompleted).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.uploadedPictureDelete).setVisibility(View.VISIBLE);
                }
                else
                {
                    zLog.d(TAG, "updateLayout -> true");
                    updateLayout = true;
                }

                zLog.d(TAG, "deleting picture: " + picturePath);
                // The local copy is removed once the service reports it finished.
                File f = new File(picturePath);
                f.delete();

                break;
            case UploadImageService.STATUS_ERROR:
                resultData.setClassLoader(MyApp.class.getClassLoader());
                zLog.d(TAG, "service finished with error");
                String errorMessage = resultData.getString(Extras.I_EXTRA_ERROR_MESSAGE);

                zLog.d(TAG, "errorMessage: " + errorMessage);
                if (Utils.isEmpty(errorMessage))
                {
                    // Used when the service sends no error message.
                    errorMessage = "Error uploading image!";
                }

                NewTask tmpTask2 = resultData.getParcelable(Extras.I_EXTRA_NEW_TASK);

                //show message to user
                boolean isActivityVisible2 = false;
                boolean isSameTask2 = false;
                if (getActivity() != null)
                {
                    isActivityVisible2 = ((MyApp)getActivity().getApplication()).isActionsActivityVisible();
                    if (isActivityVisible2)
                    {
                        if (tmpTask2 != null && tmpTask2.getId() == ((ActionsActivity)getActivity()).getNewTask().getId())
                        {
                            isSameTask2 = true;
                        }
                    }
                }

                zLog.d(TAG, "isActivityVisible: " + isActivityVisible2 + ", isSameTask: " + isSameTask2);
                if (isActivityVisible2 && isSameTask2)
                {
                    // Resets to the capture state so the user can try again, then shows the error.
                    updateLayoutForNewPicture();
                    DialogUtils
                            .buildErrorDialog(context, errorMessage)
                            .show();
                }
                else
                {
                    zLog.d(TAG, "updateLayout -> true");
                    updateLayout = true;
                }

                zLog.d(TAG, "deleting picture: " + picturePath);
                // The local file is also removed after a failed upload.
                File f2 = new File(picturePath);
                f2.delete();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the views to the capture state. The delete control is made INVISIBLE rather than
     * GONE, so it keeps its space, and the image is set back to the placeholder drawable.
     */
    private void updateLayoutForNewPicture()
    {
        rootView.findViewById(R.id.uploadingPicture).setVisibility(View.GONE);
        rootView.findViewById(R.id.uploadingPictureCompleted).setVisibility(View.GONE);
        rootView.findViewById(R.id.uploadedPictureDelete).setVisibility(View.INVISIBLE);
        ImageView uploadedPicture =
                (ImageView)rootView.findViewById(R.id.uploadedPicture);
        uploadedPicture.setImageResource(R.drawable.profile_pic);
        rootView.findViewById(R.id.uploadedPictureLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.takePictureLabel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.takePicture).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the current task id and question id in a POST. On success it resets the views and
     * replaces the question with the "question" object from the response, then notifies the
     * activity. Otherwise it shows the server's "error" text.
     */
    private class DeletePicture extends AsyncTask<String, String, String>
    {

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... params)
        {
            String resultJSON = null;

            // Runs off the main thread but reads the context and question fields of the fragment.
            MyHttpClient http = MyHttpClient.newInstance(context);
            try
            {
                http.addPostParam(Extras.PARAM_TASK_ID, String.valueOf(
                        ((ActionsActivity)context).getNewTask().getId()));
                http.addPostParam(Extras.PARAM_QUESTION_ID, String.valueOf(
                        question.getId()));
                resultJSON = http.doPost("https://backend.example/delete_picture_answer");
            }
            catch (Exception e)
            {
                zLog.e(TAG, "Error sending POST: " +
                        (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
            }

            // Null when the request threw; onPostExecute then does nothing.
            return resultJSON;
        }

        @Override
        protected void onPostExecute(String resultJSON)
        {
            if (resultJSON != null)
            {
                try
                {
                    JSONObject result = new JSONObject(resultJSON);

                    // Utils.isSuccess decides from the response object whether the delete worked.
                    if (Utils.isSuccess(result))
                    {
                        updateLayoutForNewPicture();

                        //notify activity of question update
                        question =
                                new Question()
                                    .fromJSON(result.getJSONObject("question"));

                        ((ActionsActivity)context).notifyActivityNoNavigation(position, question);
                    }
                    else
                    {
                        //not a successful response
                        String errorMessage = result.getString("error");

                        if (!Utils.isEmpty(errorMessage))
                        {
                            DialogUtils.buildErrorDialog(context, errorMessage).show();
                        }
                    }

                }
                catch (Exception e)
                {
                    // Parse failures are only printed, and the views stay as they were.
                    e.printStackTrace();
                }
            }
        }
    }
}
