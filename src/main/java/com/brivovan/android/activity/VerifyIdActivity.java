/*
 * Lets the user supply an ID photo from the camera or from a gallery pick, shows a scaled preview,
 * uploads it in the background and can ask the server to delete it again. On the camera path,
 * createImageFile records the target file in picturePath. That value survives activity recreation
 * through the saved state, and onActivityResult reads it back, rotates the image, previews it and
 * uploads it. A successful UploadImageTask stores the server id in pictureId and removes the temp
 * file, while any failure resets the layout. DeleteImageTask sends pictureId and clears it on
 * success. onBackPressed marks the current user as ID-pending while pictureId is non-empty.
 */
package com.brivovan.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.app.MyApp;
import com.brivovan.android.object.User;
import com.brivovan.android.util.DialogUtils;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.ImageUtil;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class VerifyIdActivity extends BaseActivity {
	public static final String TAG = "VERIFY_ID_ACTIVITY";
	
	private MyApp myApp;
	private ImageView mDelete;
	private ProgressBar mUploading;
	private ImageView mUploadingComplete;
	private ImageView mUploaded;
	private LinearLayout mUploadedLayout;
	/**
	 * Server id of the uploaded picture, set only by a successful upload and cleared by a
	 * successful delete; a non-empty value drives the pending flag in onBackPressed and is posted
	 * as image_id when deleting.
	 */
	private String pictureId;
	private TextView mTakePhoto;
	private TextView mGallery;
	// temp camera image path
	private String picturePath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_id);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if (getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		// Holds the current User that onBackPressed updates.
		myApp = (MyApp) getApplication();
		// take photo
		mTakePhoto = (TextView) findViewById(R.id.verifyIdTakePhoto);
		mTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageIntent();
			}
		});
		// open gallery
		mGallery = (TextView) findViewById(R.id.verifyIdGallery);
		mGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageFromGalleryIntent();
			}
		});
		mUploadedLayout = (LinearLayout) findViewById(R.id.verifyIdUploadedPictureLayout);
		mUploaded = (ImageView) findViewById(R.id.verifyIdUploadedPicture);
		mUploading = (ProgressBar) findViewById(R.id.verifyIdUploadingPicture);
		mUploadingComplete = (ImageView) findViewById(R.id.verifyIdUploadingPictureCompleted);
		mDelete = (ImageView) findViewById(R.id.verifyIdUploadedPictureDelete);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.buildCustomDialog(VerifyIdActivity.this, 
						getString(R.string.delete_this_picture), "", getString(android.R.string.ok), getString(android.R.string.cancel), 
						new Runnable() {
							public void run() {
								zLog.d(TAG, "deleting picture");
								// The server delete starts only from this confirm action, and the
								// layout is reset only when the server reports success.
								new DeleteImageTask().execute();
							}
						}
				).show();
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		zLog.d(TAG, "onSaveInstanceState");
		// Kept so the camera path survives if the activity is recreated while the camera app is in
		// front; without it onActivityResult would find picturePath empty and ignore the photo.
		if (!Utils.isEmpty(picturePath)){
			savedInstanceState.putString("picturePath", picturePath);
		}
	}
	
	@Override
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		zLog.d(TAG, "onRestoreInstanceState");
		// Only restored when a non-empty path was saved, so an earlier value is not overwritten
		// with null.
		if (savedInstanceState.containsKey("picturePath")){
			picturePath = savedInstanceState.getString("picturePath");
		}
	}
	
	/**
	 * Request code REQUEST_VERIFY_ID_TAKE_PHOTO has to match the camera case in onActivityResult.
	 */
	public void openImageIntent() {
		// Determine Uri of camera image to save.
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// resolveActivity returns null when no installed app handles image capture, so the error
		// dialog is shown instead of starting an activity that does not exist.
		if (cameraIntent.resolveActivity(getPackageManager()) != null){
			// Create the File where the photo should go
			File photoFile = null;
			try {
				// On IOException photoFile stays null; createImageFile also returns null when
				// external storage is not mounted, and both cases reach the error dialog below.
				photoFile = createImageFile();
			} catch (IOException ex) { 
				ex.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The camera writes the full-size photo into this file, which onActivityResult
				// later reads through picturePath.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(cameraIntent, Extras.REQUEST_VERIFY_ID_TAKE_PHOTO);
			}
			else {
				zLog.d(TAG, "Can not create photo file");
				DialogUtils.buildErrorDialog(this, getString(R.string.cannot_create_photo_file)).show();
			}
		}
		else {
			zLog.d(TAG, "No camera");
			DialogUtils.buildErrorDialog(this, getString(R.string.no_camera_error)).show();
		}
	}
	
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
	    String imageFileName = "rvi_" + timeStamp;
	    File image = null;
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED )) {
	    	File storageDir = getExternalFilesDir(null);
	    	zLog.d(TAG, "storage dir: " + (storageDir == null ? "NULL" : storageDir));
		    // storageDir may be null, as logged above, in which case createTempFile uses the
		    // default temporary-file directory.
		    image = File.createTempFile(imageFileName, ".jpg", storageDir);
		    // remember the path to read the photo back once the camera returns
		    picturePath = image.getAbsolutePath();
	    }
	    else {
	    	zLog.d(TAG, "media not mounted");
	    }
	    // Null when external storage is not mounted, because picturePath is then left unchanged.
	    return image;
	}
	
	/**
	 * Request code REQUEST_VERIFY_ID_UPLOAD_PHOTO has to match the gallery case in onActivityResult.
	 */
	public void openImageFromGalleryIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(intent, getString(R.string.select_source));
		// The chosen image comes back as a content Uri through data.getData(), handled in the
		// gallery case of onActivityResult.
		startActivityForResult(chooserIntent, Extras.REQUEST_VERIFY_ID_UPLOAD_PHOTO);
	}
	
	/**
	 * Returns the screen to its state before any picture: preview and status icons hidden,
	 * placeholder image back, and both pick buttons shown. Called after a failed upload or a
	 * successful delete.
	 */
	public void restoreInitialLayout() {
		mDelete.setVisibility(View.GONE);
		mUploadingComplete.setVisibility(View.GONE);
		mUploading.setVisibility(View.GONE);
		mUploadedLayout.setVisibility(View.GONE);
		mDelete.setVisibility(View.INVISIBLE);
		mUploaded.setImageResource(R.drawable.profile_pic);
		mTakePhoto.setVisibility(View.VISIBLE);
		mGallery.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the camera temp file and clears the path; it does nothing when the path is empty, as
	 * after a gallery pick. The path is cleared whether or not delete() succeeded.
	 */
	public void deletePictureFile() {
		if (!Utils.isEmpty(picturePath)){
			zLog.d(TAG, "deleting picture file: " + picturePath);
			File f = new File(picturePath);
			f.delete();
			picturePath = null;
		}
	}
	
	/**
	 * Hides both pick buttons so a second picture cannot be chosen while one is shown.
	 */
	public void showUploadedImage(Bitmap bmp) {
		// scale down the image before showing it
		mTakePhoto.setVisibility(View.GONE);
		mGallery.setVisibility(View.GONE);
		// getDimension returns pixels, the size the view shows. For example, 96dp on a
		// density-3.0 screen is 288px.
		int resizedWidth = (int) VerifyIdActivity.this.getResources().getDimension(R.dimen.uploaded_thumb_width);
		int resizedHeight = (int) VerifyIdActivity.this.getResources().getDimension(R.dimen.uploaded_thumb_height);
		// The bitmap is resized to the thumbnail dimensions before being set on the ImageView.
		Bitmap scaledDownBitmap = ImageUtil.getResizedBitmap(bmp, resizedWidth, resizedHeight);
		mUploaded.setImageDrawable(new BitmapDrawable(scaledDownBitmap));
		mUploadedLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		zLog.d(TAG, "onBackPressed");
		// Non-empty only after an upload succeeded and was not later deleted.
		if (!Utils.isEmpty(pictureId)){
			zLog.d(TAG, "updating user as pending");
			// if there is an image that was uploaded, set the user as pending confirm
			User user = myApp.getCurrentUser();
			user.setIdVerified(false);
			user.setIdPending(true);
			myApp.setUser(user);
		}
		Intent i = new Intent();
		// When this activity is embedded as a child, the result has to go to the parent activity.
		if (getParent() == null){
			setResult(RESULT_OK, i);
		}
		else {
			getParent().setResult(RESULT_OK, i);
		}
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		zLog.d(TAG, "resultCode: " + resultCode);
		// Cancelled picks are ignored, so the layout stays as it was.
		if (resultCode == RESULT_OK){
			zLog.d(TAG, "requestCode: " + requestCode);
			Uri selectedImageUri = null;
			Bitmap bmp = null;
			switch (requestCode){
				case Extras.REQUEST_VERIFY_ID_TAKE_PHOTO: {
					zLog.d(TAG, "REQUEST_VERIFY_ID_TAKE_PHOTO -> we have image: " + picturePath);
					
					// picturePath is set only by createImageFile, so an empty value means no
					// camera file exists to read.
					if (!Utils.isEmpty(picturePath)){
						// rotate image if necessary
						int rotation = ImageUtil.getImageRotation(picturePath);
						// get bitmap from file
						File f = new File(picturePath);
						bmp = ImageUtil.getBitmapFromUriForTask(Uri.fromFile(f), getContentResolver());
						if (bmp != null){
							// Only a positive rotation from getImageRotation is applied; 0 leaves
							// the bitmap as decoded.
							if (rotation > 0){
								bmp = ImageUtil.rotateBitmap(bmp, rotation);
							}
							showUploadedImage(bmp);
							new UploadImageTask().execute(bmp);
						}
						else {
							// A photo that cannot be decoded is removed, and nothing is shown or
							// uploaded.
							deletePictureFile();
						}
					}
					break;
				} 
				case Extras.REQUEST_VERIFY_ID_UPLOAD_PHOTO:{
					zLog.d(TAG, "REQUEST_VERIFY_ID_UPLOAD_PHOTO, data: " + data);
					if (data != null){
						selectedImageUri = data.getData();
						zLog.d(TAG, "selectedImageUri: " + selectedImageUri);
						// without a data Uri, fall back to the bitmap or output Uri in the extras
						if (selectedImageUri != null){
							bmp = ImageUtil.getBitmapFromUriForTask(selectedImageUri, getContentResolver());
						}
						else if (data.getExtras() != null) {
							// Some sources return only a bitmap in the "data" extra instead of a
							// Uri.
							bmp = (Bitmap) data.getExtras().get("data");
							if (bmp == null){
								selectedImageUri = (Uri) data.getExtras().get(MediaStore.EXTRA_OUTPUT);
								if (selectedImageUri != null){
									bmp = ImageUtil.getBitmapFromUriForTask(selectedImageUri, getContentResolver());
								}
								else {
									zLog.d(TAG, "selectedImageUri is null");
								}
							}
						}
						// Reached with null when the Uri, the "data" extra and the output Uri all
						// gave no bitmap; nothing is shown.
						if (bmp == null){
							zLog.d(TAG, "bmp is null");
						}
						else {
							showUploadedImage(bmp);
							new UploadImageTask().execute(bmp);
						}
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Uploads the bitmap and, on success, stores the returned id and removes the local temp file;
	 * the ID verification type is passed to the upload helper.
	 */
	private class UploadImageTask extends AsyncTask<Bitmap, Void, String> {
		
		/**
		 * Runs on the UI thread before doInBackground, so the spinner appears while the upload is
		 * in progress.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			mUploading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Bitmap... params) {
			// params[0] is the single bitmap passed to execute().
			String result = ImageUtil.uploadImageForUserVerification(params[0], Extras.PARAM_VERIFICATION_TYPE_ID);
			zLog.d(TAG, "upload result: " + result);
			return result;
		}
		
		protected void onPostExecute(String result) {
			// A null result means the upload helper returned nothing, which is reported with the
			// generic upload error.
			if (result != null){
				try {
					JSONObject resultObj = new JSONObject(result);
					if (Utils.isSuccess(resultObj)){
						zLog.d(TAG, "upload successful");
						// if successful, set the returned image id
						pictureId = resultObj.getString("id");
						mUploading.setVisibility(View.GONE);
						mUploadingComplete.setVisibility(View.VISIBLE);
						mDelete.setVisibility(View.VISIBLE);
						// At this point, we don't need the file in the device anymore
						deletePictureFile();
						// Asks the framework to rebuild the options menu now that pictureId has
						// changed.
						supportInvalidateOptionsMenu();
					}
					else {
						// optString returns an empty string when "error" is absent, so no dialog
						// is shown in that case.
						String errorMessage = resultObj.optString("error");
						if (!Utils.isEmpty(errorMessage)){
							DialogUtils.buildErrorDialog(VerifyIdActivity.this, errorMessage).show();
						}
						deletePictureFile();
						restoreInitialLayout();
					}
				}
				catch (Exception e){
					zLog.e(TAG, "Invalid JSON" + e.getMessage());
					deletePictureFile();
					restoreInitialLayout();
				}
			}
			else {
				zLog.e(TAG, "NULL RESULT");
				DialogUtils.buildErrorDialog(VerifyIdActivity.this, getString(R.string.notification_upload_error)).show();
				deletePictureFile();
				restoreInitialLayout();
			}
		}
	}
	
	private class DeleteImageTask extends AsyncTask<String, String, String> {
		
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread and reads pictureId as it stands when the task runs.
			MyHttpClient http = MyHttpClient.newInstance(VerifyIdActivity.this);
			try {
				http.addPostParam(Extras.PARAM_TYPE, Extras.PARAM_VERIFICATION_TYPE_ID);
				// The type matches the one used by the upload call.
				http.addPostParam("image_id", Utils.isEmpty(pictureId) ? "" : pictureId);
				return http.doPost("https://rideshare.example/delete_user_verification_pictures");
			} catch (Exception e) {
				zLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
			}
			// Null after any exception; onPostExecute then does nothing.
			return null;
		}

		protected void onPostExecute(final String result){
			if (result != null){
				try {
					JSONObject resultObj = new JSONObject(result);
					if (Utils.isSuccess(resultObj)){
						restoreInitialLayout();
						// Cleared after the reset so onBackPressed no longer marks the user as
						// pending.
						pictureId = null;
						supportInvalidateOptionsMenu();
					}
					else {
						// getString throws when "error" is absent; the catch below only prints the
						// trace, so no dialog is shown.
						String errorMessage = resultObj.getString("error");
						if (!Utils.isEmpty(errorMessage)){
							DialogUtils.buildErrorDialog(VerifyIdActivity.this, errorMessage).show();
						}						
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
