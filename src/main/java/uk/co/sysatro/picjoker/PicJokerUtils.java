package uk.co.sysatro.picjoker;

import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;

public class PicJokerUtils {

	/**
	 * Runs the task on the parallel pool, so a long task does not hold up the others.
	 */
	public static <P> void startAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static void logHeap(String tag) {
		Runtime runtime = Runtime.getRuntime();
		Log.d(tag, "heap: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB used of "
				+ runtime.maxMemory() / 1024 + " KB, native: " + Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
	}
}
