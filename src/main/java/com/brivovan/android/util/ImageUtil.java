/*
 * Loads image content from a URI into bitmaps of bounded size, reshapes bitmaps (rotate, resize,
 * render map-marker layouts) and posts bitmaps to the server as multipart forms. Both loaders
 * follow the same order: a bounds-only decode on one stream, a scale chosen from those bounds,
 * then a pixel decode on a freshly opened stream. The three upload methods build the same base
 * parts (image, language, OS, version name, auth token) and differ in image encoding, part name,
 * endpoint and extra fields. Each upload blocks on the network and returns the response body or
 * null. All members are static, and the class keeps no state beyond constants.
 */
package com.brivovan.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brivovan.android.R;
import com.brivovan.android.app.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageUtil {
	
	/**
	 * Log tag passed to every zLog call in this class.
	 */
	public static final String TAG = "IMAGE_UTIL";
	
	// max number of pixels of a bitmap decoded by getBitmapFromUri
	final static private int MAX_ALLOWED_IMAGE_INMEMORY_SIZE	= 2*1048576;
	// max side length before power-of-two subsampling in getBitmapFromUriForTask
	final static private int MAX_ALLOWED_IMAGE_SCALED_DIMENSION	= 1920;
	
	/**
	 * Decodes the image so its pixel count lands near MAX_ALLOWED_IMAGE_INMEMORY_SIZE, then turns
	 * it upright by its EXIF orientation. The URI is opened three times: once for EXIF, once for
	 * bounds and once for pixels. Returns null when any of these reads throws IOException.
	 */
	public static Bitmap getBitmapFromUri(Uri imageUri, ContentResolver mContentResolver) {
		try {
			//THIS PART DECODES UR PHOTO ORIENTATION
			// Read through the resolver, so a content:// pick works as well as a file:// one.
			InputStream exifInput = mContentResolver.openInputStream(imageUri);
			// ExifInterface reads the tags while it is being constructed, so the stream can be
			// closed right after.
			ExifInterface exif = new ExifInterface(exifInput);
			exifInput.close();
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to an angle. ORIENTATION_NORMAL and the mirrored
			// orientations give 0, so the matrix stays an identity.
			int angle = exifToDegrees(exifOrientation);

			final Matrix matrix = new Matrix();
			if (exifOrientation != 0f)
			    matrix.preRotate(angle);
			//END OF ----------------------------------------------------------------------------------------------------
			
			BitmapFactory.Options options;
			// The stream is opened again for each pass because a pass consumes it and it cannot
			// be rewound.
			InputStream input = mContentResolver.openInputStream(imageUri);
			
			//FIRST READ ONLY THE IMAGE BOUNDS
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            // These are the full stored dimensions; the bounds pass allocates no pixels.
            int originalImageWidth 		= options.outWidth;
            int originalImageHeight		= options.outHeight;
            // The loop ends with the smallest integer scale whose square divides the pixel count
            // down to the limit. Example: 4000x3000 is 12,000,000 px; scale 2 gives 3,000,000,
            // still too many; scale 3 gives about 1,333,333, so scale stops at 3.
            int scale = 1;
			// Try to keep the total number of pixels (originalImageWidth *
			// originalImageHeight * (1.0 / scale^2)) lower than or equal to
			// MAX_ALLOWED_IMAGE_INMEMORY_SIZE.
			while ((originalImageWidth * originalImageHeight * (1.0 / Math.pow(scale, 2))) > MAX_ALLOWED_IMAGE_INMEMORY_SIZE)
				scale++;
			
			zLog.d(TAG, "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);
			
			input = mContentResolver.openInputStream(imageUri);
			Bitmap ret;
			// A scale of 1 means the image already fits, so it is decoded at full size with
			// default options and no resize.
			if (scale > 1) {
				// In the 4000x3000 example, scale drops to 2 and 2000x1500 is decoded.
				// BitmapFactory rounds inSampleSize down to a power of two, so a loop result of 4
				// becomes 3 here and then decodes at 2.
				scale--;
				
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				ret = BitmapFactory.decodeStream(input, null, options);
				
				// resize to desired dimensions
				int height = ret.getHeight();
				int width = ret.getWidth();
				zLog.d(TAG, "1th scale operation dimenions - width: " + width + ", height: " + height);
				
				// y is the height that keeps the decoded aspect ratio while width*height equals
				// the limit: y = sqrt(limit / (w/h)) and x = y*w/h. For 2000x1500: y =
				// sqrt(2,097,152 / 1.333) ≈ 1254 and x ≈ 1672, about 2,097,000 px.
				double y = Math.sqrt((double)MAX_ALLOWED_IMAGE_INMEMORY_SIZE / ((double) width / height));
				double x = (y / height) * width;
	
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(ret, (int) x, (int) y, true);
				// Frees the subsampled bitmap's pixels once the scaled copy holds the image.
				// System.gc() only asks the VM to collect; it does not force a collection.
				ret.recycle();
				ret = scaledBitmap;
	
				System.gc();
			} else {
				ret = BitmapFactory.decodeStream(input);
			}
			
			//ROTATE BY THE EXIF ORIENTATION
			Bitmap rotatedBitmap = Bitmap.createBitmap(ret, 0, 0, ret.getWidth(), ret.getHeight(), matrix, true);
			// The pixel stream is closed only after the rotated copy exists. With filter set to
			// true the rotation interpolates, and for 90 or 270 degrees the returned width and
			// height are swapped.
			input.close();
			
			zLog.d(TAG, "bitmap size - width: " + rotatedBitmap.getWidth() + ", height: " + rotatedBitmap.getHeight());
			
			return rotatedBitmap;
		} catch (IOException e) {
			zLog.e(TAG, e.getMessage(), e);
			return null;
		}
	}
	
	
	/**
	 * Decodes with a power-of-two inSampleSize so the longest side ends up at most about
	 * MAX_ALLOWED_IMAGE_SCALED_DIMENSION. Unlike getBitmapFromUri, it applies no exact resize and
	 * no EXIF rotation. Returns null on IOException.
	 */
	public static Bitmap getBitmapFromUriForTask(Uri imageUri, ContentResolver mContentResolver) {
		Bitmap bitmap;
		try {
			
			//FIRST READ ONLY THE IMAGE BOUNDS
			BitmapFactory.Options options;
			InputStream input = mContentResolver.openInputStream(imageUri);
			
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            
            // The bounds pass consumes the stream, so a new one is opened for the pixel decode.
            input.close();
           
            zLog.d(TAG, "original image - height: " + options.outHeight + ", width: " + options.outWidth);
            
            int scale = 1;
            // When both sides are within 1920, scale stays 1 and the image is decoded at full
            // size.
            if (options.outHeight > MAX_ALLOWED_IMAGE_SCALED_DIMENSION || options.outWidth > MAX_ALLOWED_IMAGE_SCALED_DIMENSION) {
            	// log(1920/max)/log(0.5) equals log2(max/1920). Rounding it up and raising 2 to
            	// that power gives the smallest power of two that brings the longest side to 1920
            	// or less. Example: 4000x3000 gives log2(2.083) ≈ 1.06, which rounds up to 2, so
            	// scale is 4 and 1000x750 is decoded.
            	scale = (int) Math.pow(2, (int) Math.ceil(Math.log(MAX_ALLOWED_IMAGE_SCALED_DIMENSION / 
		               (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            	
            }
            input = mContentResolver.openInputStream(imageUri);
				options = new BitmapFactory.Options();
				// Scale is always a power of two here, so the decoder uses it exactly.
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeStream(input, null, options);
				input.close();
			
				zLog.d(TAG, "scaled image - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

		} catch (IOException e) {
			zLog.e(TAG, e.getMessage(), e);
			bitmap = null;
		}
		
		return bitmap;
	}
	
	
	 /**
	  * Maps the EXIF orientation tag to a Matrix rotation angle. Every value other than the three
	  * rotate constants, including the mirrored ones, gives 0.
	  */
	 private static int exifToDegrees(int exifOrientation) {
	        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
	        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
	        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
	        
	        return 0;    
	 }
	 
	 /**
	  * Posts the bitmap, encoded as PNG, together with language, OS, version name and auth token
	  * as a multipart form to the address HttpUtils.toServer(urlString) returns. The request runs
	  * synchronously on the calling thread, which on Android must not be the main thread. The
	  * bitmap is left intact for the caller. Returns the response body, or null when the request
	  * fails or the response has no entity.
	  */
	 public static String uploadImage(Bitmap mBitmap, String urlString) {
		 // MyApp.getAppContext() must return the MyApp instance, because it is cast to MyApp below
		 // to read the auth token.
		 final Context context = MyApp.getAppContext();
		 
		 HttpClient httpclient = new DefaultHttpClient();
         HttpPost httppost = new HttpPost(HttpUtils.toServer(urlString));

         MultipartEntity reqEntity = new MultipartEntity(
           HttpMultipartMode.BROWSER_COMPATIBLE);
         // The image file
         final String attachmentName = "file";
         final String attachmentFileName = "img.jpg";
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         mBitmap.compress(Bitmap.CompressFormat.PNG, /* ignored for PNG */100, bos);
         byte[] data = bos.toByteArray();
         ByteArrayBody bab = new ByteArrayBody(data, attachmentFileName);
         reqEntity.addPart(attachmentName, bab);
         // The language part is the current locale's ISO 639 code, for example "en".
         String lang = context.getResources().getConfiguration().locale.getLanguage();
         // Any failure while building an optional part is logged or printed, and only that part is
         // left out; the request is still sent.
         try {
             StringBody languageBody = new StringBody(lang);
             reqEntity.addPart(Extras.PARAM_LANGUAGE, languageBody);
         } catch (UnsupportedEncodingException e) {
             zLog.e(TAG, "could not send lang");
         } catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "lang: " + lang);

         // OS
         try {
        	 final String OS = "android";
             StringBody osBody = new StringBody(OS);
             reqEntity.addPart(Extras.PARAM_OS, osBody);
         } catch (UnsupportedEncodingException e1) {
             e1.printStackTrace();
         }
         // Version name
         String versionName = null;
         // On NameNotFoundException, versionName stays null and the isEmpty check below skips the
         // version part.
         try {
             PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
             versionName = pInfo.versionName;
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
         }
         
         if(!Utils.isEmpty(versionName)) {
             try {
                 StringBody versionBody = new StringBody(versionName);
                 reqEntity.addPart(Extras.PARAM_VERSION, versionBody);
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
         }
         
        //AUTHENTICATION KEY
         String auth = ((MyApp)context).getAuthToken();
         // A null token makes building the part fail; the generic catch then lets the request go
         // out without an auth part.
         try{
        	 StringBody authBody = new StringBody(auth);
        	 reqEntity.addPart(Extras.PARAM_AUTH, authBody);
         }catch(UnsupportedEncodingException e){
        	 zLog.e(TAG, "could not send auth");
         }catch(Exception e){
        	 e.printStackTrace();
         }
         
         // Only whether a token exists is logged, never its value.
         zLog.d(TAG, "auth: " + (auth != null ? "***" : null));

         
         httppost.setEntity(reqEntity);

         zLog.d(TAG, "executing request " + httppost.getRequestLine());
         HttpResponse response = null;
         try {
        	 // execute blocks until the server replies. An HTTP error status still yields a
        	 // response here, and its body is returned like any other.
        	 response = httpclient.execute(httppost);
        	 HttpEntity resEntity = response.getEntity();
             if (resEntity != null) {
            	 // EntityUtils.toString reads the whole body into memory, using the charset from
            	 // Content-Type or ISO-8859-1 when none is given.
            	 String responseString = EntityUtils.toString(resEntity);
                 zLog.d(TAG, responseString);
                 return responseString;
             }
         }
         catch (ClientProtocolException e) {
        	 zLog.e(TAG, "FAILED TO UPLOAD FILE (Protocol): " + (e.getMessage()!=null ? e.getMessage() : "UNKNOWN"));
         }
         catch (IOException e) {
   		 	zLog.e(TAG, "FAILED TO UPLOAD FILE (IO): " + (e.getMessage()!=null ? e.getMessage() : "UNKNOWN"));
         }
        return null;
	 }
	 
	 
	 
	 /**
	  * Builds the same request as uploadImage, but sends a JPEG at quality 100 in the part
	  * answer_image to a fixed endpoint, with extra task_id and question_id parts. The bitmap is
	  * recycled after compression, so the caller must not use it afterwards. Returns the response
	  * body or null.
	  */
	 public static String uploadImageForTask(Bitmap mBitmap, String task_id, String question_id) {
		 final Context context = MyApp.getAppContext();
		 
		 HttpClient httpclient = new DefaultHttpClient();
         HttpPost httppost = new HttpPost(HttpUtils.toServer("https://app.example/save_user_answer"));

         MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
         // The image file
         final String attachmentName = "answer_image";
         final String attachmentFileName = "img.jpg";
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
         zLog.d(TAG, "JPEG width: " + mBitmap.getWidth() + ", height: " + mBitmap.getHeight());
         // Recycling comes after compress and the size log, once the encoded bytes are already in
         // bos. From here on mBitmap is unusable, both in this method and for its caller.
         mBitmap.recycle();
         byte[] data = bos.toByteArray();
         ByteArrayBody bab = new ByteArrayBody(data, attachmentFileName);
         reqEntity.addPart(attachmentName, bab);
         String lang = context.getResources().getConfiguration().locale.getLanguage();
         try {
             StringBody languageBody = new StringBody(lang);
             reqEntity.addPart(Extras.PARAM_LANGUAGE, languageBody);
         } catch (UnsupportedEncodingException e) {
             zLog.e(TAG, "could not send lang");
         } catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "lang: " + lang);

         // OS
         try {
        	 final String OS = "android";
             StringBody osBody = new StringBody(OS);
             reqEntity.addPart(Extras.PARAM_OS, osBody);
         } catch (UnsupportedEncodingException e1) {
             e1.printStackTrace();
         }
         // Version name
         String versionName = null;
         try {
             PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
             versionName = pInfo.versionName;
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
         }
         
         if(!Utils.isEmpty(versionName)) {
             try {
                 StringBody versionBody = new StringBody(versionName);
                 reqEntity.addPart(Extras.PARAM_VERSION, versionBody);
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
         }
         
        //AUTHENTICATION KEY
         String auth = ((MyApp)context).getAuthToken();
         try{
        	 StringBody authBody = new StringBody(auth);
        	 reqEntity.addPart(Extras.PARAM_AUTH, authBody);
         }catch(UnsupportedEncodingException e){
        	 zLog.e(TAG, "could not send auth");
         }catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "auth: " + (auth != null ? "***" : null));
         
       //TASK ID
         try{
        	 // A null task_id or question_id makes building its part fail; the generic catch then
        	 // leaves that part out and the upload still proceeds.
        	 StringBody taskIdBody = new StringBody(task_id);
        	 reqEntity.addPart(Extras.PARAM_TASK_ID, taskIdBody);
         }catch(UnsupportedEncodingException e){
        	 zLog.e(TAG, "could not send task_id");
         }catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "task_id: " + task_id);
         
       //QUESTION ID
         try{
        	 StringBody questionIdBody = new StringBody(question_id);
        	 reqEntity.addPart(Extras.PARAM_QUESTION_ID, questionIdBody);
         }catch(UnsupportedEncodingException e){
        	 zLog.e(TAG, "could not send question_id");
         }catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "question_id: " + question_id);

         
         httppost.setEntity(reqEntity);

         zLog.d(TAG, "executing request " + httppost.getRequestLine());
         HttpResponse response = null;
         try {
        	 response = httpclient.execute(httppost);
        	 HttpEntity resEntity = response.getEntity();
             if (resEntity != null) {
            	 String responseString = EntityUtils.toString(resEntity);
                 zLog.d(TAG, "upload response contents: " + responseString);
                 return responseString;
             }
         }
         catch (ClientProtocolException e) {
        	 zLog.e(TAG, "FAILED TO UPLOAD FILE (Protocol): " + (e.getMessage()!=null ? e.getMessage() : "UNKNOWN"));
         }
         catch (IOException e) {
   		 	zLog.e(TAG, "FAILED TO UPLOAD FILE (IO): " + (e.getMessage()!=null ? e.getMessage() : "UNKNOWN"));
         }
        return null;
	 }
	 
	 
	 /**
	  * Builds the same base request as uploadImageForTask, JPEG at quality 100 in the part file,
	  * and recycles the bitmap the same way. It adds a type part and posts to its own fixed
	  * endpoint. Returns the response body or null.
	  */
	 public static String uploadImageForUserVerification(Bitmap mBitmap, String type) {
		 final Context context = MyApp.getAppContext();
		 
		 HttpClient httpclient = new DefaultHttpClient();
         HttpPost httppost = new HttpPost(HttpUtils.toServer("https://app.example/upload_user_verification_pictures"));

         MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
         // The image file
         final String attachmentName = "file";
         final String attachmentFileName = "img.jpg";
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
         zLog.d(TAG, "JPEG width: " + mBitmap.getWidth() + ", height: " + mBitmap.getHeight());
         mBitmap.recycle();
         byte[] data = bos.toByteArray();
         ByteArrayBody bab = new ByteArrayBody(data, attachmentFileName);
         reqEntity.addPart(attachmentName, bab);
         String lang = context.getResources().getConfiguration().locale.getLanguage();
         try {
             StringBody languageBody = new StringBody(lang);
             reqEntity.addPart(Extras.PARAM_LANGUAGE, languageBody);
         } catch (UnsupportedEncodingException e) {
             zLog.e(TAG, "could not send lang");
         } catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "lang: " + lang);

         // OS
         try {
        	 final String OS = "android";
             StringBody osBody = new StringBody(OS);
             reqEntity.addPart(Extras.PARAM_OS, osBody);
         } catch (UnsupportedEncodingException e1) {
             e1.printStackTrace();
         }
         // Version name
         String versionName = null;
         try {
             PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
             versionName = pInfo.versionName;
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
         }
         
         if(!Utils.isEmpty(versionName)) {
             try {
                 StringBody versionBody = new StringBody(versionName);
                 reqEntity.addPart(Extras.PARAM_VERSION, versionBody);
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
         }
         
        //AUTHENTICATION KEY
         String auth = ((MyApp)context).getAuthToken();
         try{
        	 StringBody authBody = new StringBody(auth);
        	 reqEntity.addPart(Extras.PARAM_AUTH, authBody);
         }catch(UnsupportedEncodingException e){
        	 zLog.e(TAG, "could not send auth");
         }catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "auth: " + (auth != null ? "***" : null));
         
       //TYPE
         try{
        	 // type is sent as given; a null value drops the part through the generic catch.
        	 StringBody typeBody = new StringBody(type);
        	 reqEntity.addPart(Extras.PARAM_TYPE, typeBody);
         }catch(UnsupportedEncodingException e){
        	 zLog.e(TAG, "could not send type");
         }catch(Exception e){
        	 e.printStackTrace();
         }
         
         zLog.d(TAG, "type: " + type);
         
         
         httppost.setEntity(reqEntity);

         zLog.d(TAG, "executing request " + httppost.getRequestLine());
         HttpResponse response = null;
         try {
        	 response = httpclient.execute(httppost);
        	 HttpEntity resEntity = response.getEntity();
             if (resEntity != null) {
            	 String responseString = EntityUtils.toString(resEntity);
                 zLog.d(TAG, "upload response contents: " + responseString);
                 return responseString;
             }
         }
         catch (ClientProtocolException e) {
        	 zLog.e(TAG, "FAILED TO UPLOAD FILE (Protocol): " + (e.getMessage()!=null ? e.getMessage() : "UNKNOWN"));
         }
         catch (IOException e) {
   		 	zLog.e(TAG, "FAILED TO UPLOAD FILE (IO): " + (e.getMessage()!=null ? e.getMessage() : "UNKNOWN"));
         }
        return null;
	 }
	 
	 
	 
	 /**
	  * Renders a marker layout that shows numOfTasks into a bitmap sized to the layout's natural
	  * content size. isDeliveryMarker chooses which of two layouts and count views is used.
	  */
	 public static Bitmap createMarkerBitmap(Context context, boolean isDeliveryMarker, int numOfTasks) {
		 View view;
		 if(isDeliveryMarker) {
			 // With a null parent, the root's layout_ size attributes have no effect, so the size
			 // comes only from the measure call below.
			 view = LayoutInflater.from(context).inflate(R.layout.map_pin_multiple_order, null);
			 TextView numberOfOrdersInSamePlace = (TextView)view.findViewById(R.id.multipleOrderNr);
			 numberOfOrdersInSamePlace.setText(String.valueOf(numOfTasks));
		 } else {
			 view = LayoutInflater.from(context).inflate(R.layout.map_pin_multiple_microtask, null);
			 TextView numberOfMicroTasksInSamePlace = (TextView)view.findViewById(R.id.multipleMicrotaskNr);
			 numberOfMicroTasksInSamePlace.setText(String.valueOf(numOfTasks));
		 }
	
		// UNSPECIFIED lets the view report its wrap-content size. measure must run before the
		// measured sizes are read, and layout must run so children have positions when draw is
		// called. A layout that measures 0 in either dimension makes createBitmap throw
		// IllegalArgumentException.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
		        View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		view.draw(canvas);
		return returnedBitmap;
	 }
	
	 
	 /**
	  * Stretches bm to exactly newWidth x newHeight with separate x and y factors, so the aspect
	  * ratio is not kept; for example, 200x100 to 50x50 uses 0.25 and 0.5. Filtering is off, so
	  * pixels are sampled without smoothing. bm is not recycled.
	  */
	 public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		    int width = bm.getWidth();
		    int height = bm.getHeight();
		    float scaleWidth = ((float) newWidth) / width;
		    float scaleHeight = ((float) newHeight) / height;
		    
		    Matrix matrix = new Matrix();
		    matrix.postScale(scaleWidth, scaleHeight);
		    Bitmap resizedBitmap = Bitmap.createBitmap(
		        bm, 0, 0, width, height, matrix, false);
		    return resizedBitmap;
		}
	 
	 /**
	  * Returns 0, 90, 180 or 270; errors yield 0.
	  */
	 public static int getImageRotation(String imageFilePath) {
		    // Reads EXIF from a filesystem path rather than a ContentResolver stream, and maps the
		    // same three rotate constants as exifToDegrees.
		    int rotate = 0;
		    try {

		        ExifInterface exif = new ExifInterface(imageFilePath);
		        int orientation = exif.getAttributeInt(
		                ExifInterface.TAG_ORIENTATION,
		                ExifInterface.ORIENTATION_NORMAL);

		        switch (orientation) {
		            case ExifInterface.ORIENTATION_ROTATE_180:
		                rotate = 180;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_90:
		                rotate = 90;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_270:
		                rotate = 270;
		                break;
		        }

		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    return rotate;
		}
	 
	 /**
	  * Rotates about the origin. createBitmap fits the result to the rotated bounds, so 90 or 270
	  * degrees swaps width and height and other angles give a larger bitmap. src is not recycled.
	  */
	 public static Bitmap rotateBitmap(Bitmap src, float degree) {
		    // create new matrix object
		    Matrix matrix = new Matrix();
		    // setup rotation degree
		    matrix.postRotate(degree);
		    // return new bitmap rotated using matrix
		    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
	
}
