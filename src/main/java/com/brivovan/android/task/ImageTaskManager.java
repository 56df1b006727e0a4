package com.brivovan.android.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.jakewharton.DiskLruCache;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * a manager for an ImageTask
 * allows parallel execution of tasks with disk caching
 * A file in the cache directory on external storage can be found given a url
 * and it's name is generated as following:
 * <CACHE_PATH>/<url md5>.<CACHE_EXTENSION>
 * 
 *
 */
public class ImageTaskManager {
	
	
	public final static String TAG = "IMAGE_TASK_MANAGER";

	/**
	 * 10 MB, that is 1024 * 1024 * 10 = 10485760 bytes, passed as the disk cache size limit.
	 */
	public static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10Mb
	
    public static final int CACHE_VALUE_COUNT = 1;
    
    /**
     * Cached files take this extension even though writeToCache compresses them as PNG.
     */
    public static final String CACHE_EXTENSION = "jpg";
	
	private DiskLruCache mDiskCache;
	
	private Object mDiskCacheLock = new Object();
	
	private Context context;
	
	/**
	 * the tasks registered with this manager. key:taskId, value: Task object
	 */
	private HashMap<String, ImageTask> tasks;

	/**
	 * number of allowed parallel threads to run. Defaults to 4
	 */
	private int parallelThreads;
	
	/**
	 * the number of currently running threads for tasks registered with this manager
	 */
	private volatile int threadsRunning;
	
	
	/**
	 * task pool to hold pending tasks when no free threads are available
	 */
	private ArrayList<String> pool;
	
	
	/**
	 * id of the last task that was added (for convenience in calling execute() only on the last task
	 */
	private String lastTaskId;
	
	/**
	 * app version for initializing disk cache
	 */
	private int appVersion;
	
	/**
	 * should the responses be cached?
	 */
	private boolean cache;
	
	
	private String cacheKey;
	
	/**
	 * Set to false only after the disk cache opened; it stays true if opening threw.
	 */
	private boolean mDiskCacheStarting = true;
	
	
	/**
	 * opens the disk cache in a thread other than the UI thread
	 */
    private class initCache extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The notifyAll below must run under the same lock that waiters hold.
            synchronized (mDiskCacheLock) {
                File cacheDir = getCacheDir(cacheKey);
                try {
					mDiskCache = DiskLruCache.open(cacheDir, appVersion, CACHE_VALUE_COUNT, DISK_CACHE_SIZE);
					mDiskCacheStarting = false; // Finished initialization
					// Wakes threads waiting on mDiskCacheLock once the cache is open.
					mDiskCacheLock.notifyAll(); // Wake any waiting threads
				} catch (IOException e) {
					e.printStackTrace();
				}
                return null;
            }
        }
    }
	

	/**
	 * a ImageTaskManager for an ImageTask
	 * allows parallel execution of tasks with disk caching
	 * A file in the cache directory on external storage can be found given a url
	 * and it's name is generated as following:
	 * <tt><CACHE_PATH>/<url md5>.<CACHE_EXTENSION></tt>
	 * 
	 * @param context the context
	 * @param cacheKey the key to use in naming the folder of the cached files
	 */
	public ImageTaskManager(Context context, String cacheKey) {
		threadsRunning = 0; // all threads are 0 at start
		this.parallelThreads = 4; // default number of parallel threads
		
		tasks = new HashMap<String, ImageTask>();
		pool = new ArrayList<String>();
		
		appVersion = 1;
		this.cache = false;
		// Overwritten at once by the constructor argument, which may be null and then turns off
		// cache reads and writes.
		this.cacheKey = "ceevee";
		
		
		this.cacheKey = cacheKey;
		this.context = context;
		this.cache = true; // activate cache
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The disk cache takes the app version, so a new versionCode gives it a different
			// version number.
			appVersion = pInfo.versionCode;  // get app version for disk cache
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = 1;
			e.printStackTrace();
		}
		
	    // Initialize the disk cache in a background thread
		new initCache().execute();

	}
	
	public ImageTaskManager addTask(ImageTask task) {
		String taskId = task.getTaskId();
		if(taskId == null) taskId = UUID.randomUUID().toString();
		
		// Cancels any earlier task that holds the same id, so one id never has two live tasks.
		cancel(taskId);
		task.setImageTaskManager(this);
		task.setTaskId(taskId);
		// Replaces any earlier task under this id with the new one.
		tasks.remove(taskId);
		tasks.put(taskId, task);
		lastTaskId = taskId;
		return this;
	}
	
	/**
	 * execute the last added image task
	 */
	public void execute() {
		execute(lastTaskId);
	}

	/**
	 * execute the task with the specified id
	 * @param taskId the taskid of the task to execute
	 */
	public void execute(String taskId) {
		if(taskId == null) return;
		
		// threadsRunning rises in onPreExecute, which AsyncTask.execute runs at once on this
		// thread, so the next execute call already sees the count.
		if(threadsRunning >= parallelThreads) { // max parallel threads reached
			addToPool(taskId);
		} else {
			if(get(taskId) != null) {
				// An AsyncTask can be executed only once, so running or finished tasks are
				// skipped; pause() swaps in clones so they can run again.
				if(get(taskId).getStatus() == AsyncTask.Status.RUNNING || get(taskId).getStatus() == AsyncTask.Status.FINISHED) {
					zLog.d(TAG, "task " + taskId + " running or finished");
					return;
				}
				get(taskId).execute(); // execute the task
			}
		}
	}
	
	/**
	 * addds the given taskId to the task pool
	 * @param taskId the taskid to add to the task pool
	 */
	protected void addToPool(String taskId) {
		if(taskId != null) this.pool.add(taskId);
	}
	
	protected void executeNextFromPool() {
		if(!this.pool.isEmpty()) {
			// execute may put the same id back into the pool when all slots are still busy; it is
			// taken off the front only afterwards.
			execute(pool.get(0));
			pool.remove(0);
		}
	}
	
	/**
	 * cancels the task with the specified id
	 * @param id the id of the task to cancel
	 */
	public void cancel(String id) {
		if(id != null && tasks.containsKey(id)) {
			tasks.get(id).cancelTask(); // cancel task
		}
	}
	
	/** 
	 * pauses all tasks on this manager
	 */
	public void pause() {
	    // Cancels every task, then replaces each with a fresh clone so resume() can run them
	    // again.
	    Iterator<?> hi = tasks.entrySet().iterator();
	    ArrayList<String> paused = new ArrayList<String>();
	    while (hi.hasNext()) {
	        @SuppressWarnings("unchecked")
			Map.Entry<String, ImageTask> pairs = (Map.Entry<String, ImageTask>)hi.next();
	        cancel(pairs.getKey());
	        paused.add(pairs.getKey());
	    }
	    // The pool is emptied because resume() executes every task in the map anyway.
	    pool.clear();
	    
	    // create new instances of the tasks
	    Iterator<String> pit = paused.iterator();
	    while(pit.hasNext()) {
	    	String tid = pit.next();
	    	// Only the map value is replaced while looping over the separate id list, so no
	    	// iterator is broken.
	    	ImageTask t = ImageTask.clone(get(tid));
	    	tasks.remove(tid);
	    	tasks.put(tid, t);
	    	lastTaskId = tid;
	    }
	}
	
	/*
	 * resume the tasks on this manager
	 */
	public void resume() {
	    Iterator<?> hi = tasks.entrySet().iterator();
	    while (hi.hasNext()) {
	        @SuppressWarnings("unchecked")
			Map.Entry<String, ImageTask> pairs = (Map.Entry<String, ImageTask>)hi.next();
	        // Tasks beyond the thread limit go to the pool instead of starting.
	        execute(pairs.getKey());
	    }
	}
	
	/**
	 * Cancels all and removes all tasks 
	 */
	public void cancelAll() {
	    Iterator<?> hi = tasks.entrySet().iterator();
	    while (hi.hasNext()) {
	        @SuppressWarnings("unchecked")
			Map.Entry<String, ImageTask> pairs = (Map.Entry<String, ImageTask>)hi.next();
	        cancel(pairs.getKey());
	    }
	    // The pool is left as it is; pooled ids that no longer have a task are skipped by execute.
	    this.tasks.clear();
	}

	
	/**
	 * retrieves the task with the specified id from the tasks map
	 * @param id the id of the task to retrieve
	 * @return the task object with the specified id
	 */
	public ImageTask get(String id) {
		return tasks.get(id);
	}
	
	/**
	 * run by the task when execution started
	 * increments threadsRunning
	 */
	public void taskStarted(ImageTask task) {
		this.threadsRunning++;
	}
	
	public void taskCancelled(ImageTask task) {
		// The count never goes below zero, even if a cancel comes for a task that never started.
		if(this.threadsRunning > 0) this.threadsRunning--;
		executeNextFromPool();
	}
	
	/**
	 * callback method called by the task when the task is completed
	 * removes the task from the tasks list and decrements threadsRunning
	 * @param task the completed task
	 * @param result the loaded image
	 */
	public void taskCompleted(ImageTask task, Bitmap result) {
		// Removed before the next task starts, so the map holds only pending or running tasks.
		tasks.remove(task.getTaskId());
		if(this.threadsRunning > 0) this.threadsRunning--;
		// a thread was freed. Try to start a new one from the task pool
		executeNextFromPool();
		
		if(this.isCache() && result != null && cacheKey != null){
			writeToCache(task.getUrl(), cacheKey, result);
		}
	}
	
	public void cacheBitmap(String url, Bitmap bmp) {
	    synchronized (mDiskCacheLock) {
	    	
	    }
	}
	

	/**
	 * gets the File directory where the tasks are cached
	 * @return the File directory where the tasks are cached
	 */
	public static File getCacheDir(String cacheKey) {
		return new File(getCachePath(cacheKey));
	}
	
	/**
	 * gets the cache directory as string
	 * @return the cache directory as string
	 */
	public static String getCachePath(String cacheKey) {
		// External storage root plus the cache key folder, ending in a separator; cacheKey "imgs"
		// gives "<storage>/imgs/".
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + cacheKey + File.separator;
	}
	
	/**
	 * checks to see if the file for the specified url exists in the cache
	 * @param url the url of the file to check
	 * @return true if the file is in the cache, false if not (or the cache directory doesn't exist)
	 */
	public static boolean cacheFileExists(String url, String cacheKey) {
		if(url != null && cacheKey != null) {
			// The file name comes from cacheFileFromUrl, so a url always maps to the same file.
			File file = new File(getCachePath(cacheKey) + cacheFileFromUrl(url));
			return file.exists();
		} else {
			return false;
		}
	}
	
	/**
	 * retrieves the bmp from cache using url
	 * @param url the url to check
	 * @return the bitmap object if it is in cache, null otherwise (or null if no cache sdcard)
	 */
	public static Bitmap getFromCache(String url, String cacheKey) {
		if(url != null && cacheKey != null) {
			String path = getCachePath(cacheKey) + cacheFileFromUrl(url);
			// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
			// which the task treats as a cache miss.
			return BitmapFactory.decodeFile(path);
		} else {
			return null;
		}
	}
	
	/**
	 * writes the bpm for the specified url to cache
	 * if the cache dir does not exist in sdcard, it is created
	 * @param url the url of the image
	 * @param bmp the image itself;
	 */
	public static void writeToCache(String url, String cacheKey, Bitmap bmp) {
		if(url != null && cacheKey != null && bmp != null) {
			File dir = new File(getCachePath(cacheKey));
			if(!dir.exists()) {
				// Makes every missing parent folder as well.
				dir.mkdirs();
			}
			
			File file = new File(dir,  cacheFileFromUrl(url));
			try 
			{
				FileOutputStream f = new FileOutputStream(file);
				// PNG is lossless, so the quality value 80 has no effect on it.
				bmp.compress(Bitmap.CompressFormat.PNG, 80, f);
				f.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * gets the file name for cache based on the url
	 * @param url the url of the file to check
	 * @return the file name
	 */
	public static String cacheFileFromUrl(String url) {
		// The same url always gives the same name; for example a hash h gives "h.jpg".
		return Utils.md5(url) + "." + CACHE_EXTENSION;
	}

	/**
	 * are the image files cached
	 * @return the cache
	 */
	public boolean isCache() {
		return cache;
	}

	/**
	 * enable or disables file cache
	 * @param cache the cache to set
	 */
	public void setCache(boolean cache) {
		this.cache = cache;
	}

	/**
	 * the key in cache (i.e. the folder where cached elements reside
	 * @return the cacheKey
	 */
	public String getCacheKey() {
		return cacheKey;
	}

	/**
	 * 
	 * @param cacheKey the cacheKey to set
	 */
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}


	
}
