/*
 * Reports whether external storage is mounted and the total sizes of the external and data
 * partitions. It also formats sizes for display and deletes file trees.
 */
package uk.co.sysatro.picjoker.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage sizes are in kilobytes.
 */
public class MemoryUtils {

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getTotalExternalMemorySize() {
		return getTotalSize(Environment.getExternalStorageDirectory());
	}

	public static long getTotalInternalMemorySize() {
		return getTotalSize(Environment.getDataDirectory());
	}

	private static long getTotalSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// Block count times block size gives bytes, and the division turns them into KB.
		// Multiplying first keeps the small remainder from being lost per block.
		return stat.getBlockCountLong() * stat.getBlockSizeLong() / 1024;
	}

	/**
	 * Formats a size in kilobytes, e.g. 10240 gives "10 MB".
	 */
	public static String formatSize(long size) {
		// Integer division truncates: for example, 1536 KB gives "1 MB" and 2097152 KB gives "2
		// GB". Sizes under 1024 stay in KB.
		String suffix = " KB";
		if (size >= 1024) {
			suffix = " MB";
			size /= 1024;
			if (size >= 1024) {
				suffix = " GB";
				size /= 1024;
			}
		}
		return size + suffix;
	}

	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion. Children go first, so
		// each directory is empty before its own delete.
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
