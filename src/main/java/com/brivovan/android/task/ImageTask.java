package com.brivovan.android.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.brivovan.android.util.HttpUtils;
import com.brivovan.android.util.OnImageLoaded;
import com.brivovan.android.util.zLog;

import java.util.UUID;

/**
 * ImageTask can be used in conjunction with ImageTaskManager to download and display images
 * in listviews and other components
 */
public class ImageTask extends AsyncTask<Void, String, Bitmap>{
	
	public final static String TAG = "IMAGE_TASK";
	
	/**
	 * the listener that is called when the task is completed
	 */
	private OnImageLoaded listener;
	
	/**
	 * the url to load the image from
	 */
	private String url;
	
	/**
	 * the manager that the task is currently registered with (if null, it is not registered)
	 */
	private ImageTaskManager manager;
	
	/**
	 * the task id is a UUID assigned on creation. It is used by the manager to keep track of tasks
	 */
	private String taskId = null;
	
	/**
	 * ImageTask can be used in conjunction with ImageTaskManager to download and display images
	 * in listviews and other components
	 * @param url the url to load the img from
	 * @param listener the listener that is called when the task is completed
	 */
	public ImageTask(String url, OnImageLoaded listener) {
		// Keeps the listener and url as given; a null listener makes onCancelled and onPostExecute
		// throw.
		this.listener = listener;
		this.url = url;
		// Each new task gets a fresh id, so two tasks for the same url are tracked separately by
		// the manager.
		taskId = UUID.randomUUID().toString();
	}
	
	/**
	 * sets the {@link ImageTaskManager} that this task is registered with
	 * @param manager the {@link ImageTaskManager} this task is registered with
	 */
	public void setImageTaskManager(ImageTaskManager manager) {
		this.manager = manager;
	}
	
	
	/**
	 * cancels the task
	 */
	public void cancelTask() {
		// Passes false, so a download already under way is not interrupted; the result is dropped
		// in onPostExecute instead.
		if(!isCancelled())
			this.cancel(false);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the manager counts the task as running
		// before any work starts.
		if(manager != null) manager.taskStarted(this);
	};
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Lets the manager free the slot and start the next pooled task before the listener is
		// told.
		if(manager != null) manager.taskCancelled(this);
		listener.onCanceled();
	};
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap res = null;
			// A task cancelled before it began skips both the cache read and the network.
			if(isCancelled()) {
				zLog.i(TAG, "TASK CANCELLED");
				res = null;
			} else {
				if(manager != null) {
					// A cache hit returns at once, so no download happens.
					res = ImageTaskManager.getFromCache(url, manager.getCacheKey());
					if(res != null) return res; //we have it in cache
				}
				res = HttpUtils.getImage(url);
				// The bitmap is written to disk in taskCompleted, not here; this call only takes
				// the cache lock.
				if(manager != null && manager.isCache() && manager.getCacheKey() != null)
					manager.cacheBitmap(url, res);
			}
		return res;
	}
	
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// A cancelled task never reports a result and never calls taskCompleted.
		if(isCancelled()) {
			zLog.i(TAG, "CANCELLED");
			return;
		}
		listener.onImageLoaded(result);
		// The listener is told first, then the manager removes the task and writes the bitmap to
		// cache.
		if(manager != null) manager.taskCompleted(this, result);
	}
	
	/**
	 * creates a clone of the original task
	 * @param originalTask the task to clone
	 * @return the newly created cloned task
	 */
	public static ImageTask clone(ImageTask originalTask) {
		// An AsyncTask runs only once, so a new instance is needed to run the same work again; the
		// id is kept so the manager's map key stays valid.
		ImageTask t = new ImageTask(originalTask.getUrl(), originalTask.getListener());
		t.setImageTaskManager(originalTask.getManager());
		t.setTaskId(originalTask.getTaskId());
		return t;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public OnImageLoaded getListener() {
		return listener;
	}

	public void setListener(OnImageLoaded listener) {
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ImageTaskManager getManager() {
		return manager;
	}

	public void setManager(ImageTaskManager manager) {
		this.manager = manager;
	}

}
