/*
 * Measures and trims the "resources" directories under the app's cache, external cache and files
 * directories. gc sums their size and, when it is over the limit, deletes files in the order built
 * by getSortedFileList: lowest getFilePriority first, and oldest modification time first within
 * one priority. clear instead removes the "groups" subtree of each root. Neither method deletes a
 * path ending in app-config.xml.
 */
package uk.co.sysatro.picjoker.resources.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import uk.co.sysatro.picjoker.utils.MemoryUtils;

public class ResourceGarbageCollector {
	private Context context;

	public ResourceGarbageCollector(Context context) {
		this.context = context;
	}

	/**
	 * Only directories that exist are returned, so callers may get anywhere from zero to three
	 * roots.
	 */
	public List<File> getResourcesDirs() {
		List<File> files = new ArrayList<File>();

		File cacheResources = new File(context.getCacheDir(), "resources");
		if (cacheResources.exists()) {
			files.add(cacheResources);
		}

		File externalCacheResources = new File(context.getExternalCacheDir(),
				"resources");
		if (externalCacheResources.exists()) {
			files.add(externalCacheResources);
		}

		File filesResources = new File(context.getFilesDir(), "resources");
		if (filesResources.exists()) {
			files.add(filesResources);
		}

		return files;
	}

	public void clear() {
		List<File> roots = getResourcesDirs();
		for (File root : roots) {
			File file = new File(root, "groups");
			if (file.exists() && isCanRemove(file.getPath())) {
				MemoryUtils.deleteRecursive(file);
			}
		}
	}

	public void gc(long cacheSize) {
		// The limit arrives in kilobytes and getUsedCacheSize returns kilobytes, so both are
		// scaled to bytes to match file.length(); for example 20480 becomes 20,971,520.
		long limit = cacheSize * 1024;
		long curSize = getUsedCacheSize() * 1024;

		List<File> roots = getResourcesDirs();

		// A limit of 0 or less turns trimming off.
		if (limit > 0 && limit < curSize) {
			List<File> files = getSortedFileList(roots);

			while (curSize > limit) {
				File file = files.remove(0);
				// A protected file is dropped from the list without lowering curSize, so the loop
				// moves on to the next candidate.
				if (isCanRemove(file.getPath())) {
					curSize -= file.length();

					MemoryUtils.deleteRecursive(file);
				}
			}
		}
	}

	public long getUsedCacheSize() {
		List<File> roots = getResourcesDirs();
		long curSize = 0;

		for (File root : roots) {
			curSize += dirSize(root);
		}

		// Integer division drops any remainder below one kilobyte.
		return curSize / 1024;
	}

	private static long dirSize(File dir) {
		long size = 0;

		if (dir.exists()) {
			File[] fileList = dir.listFiles();

			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size += dirSize(fileList[i]);
				} else {
					size += fileList[i].length();
				}
			}
		}

		return size;
	}

	private class FileComparator implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			return file1.lastModified() < file2.lastModified() ? -1
					: file1.lastModified() > file2.lastModified() ? 1 : 0;
		}
	}

	/**
	 * Walks each root depth-first with an explicit stack and buckets every regular file by
	 * priority. It then keeps removing the smallest remaining key, so the buckets are appended in
	 * ascending priority, each sorted oldest first.
	 */
	private List<File> getSortedFileList(List<File> roots) {
		Stack<File> dirList = new Stack<File>();
		File dirCurrent;
		File[] fileList;

		int priority;
		HashMap<Integer, List<File>> filesMap = new HashMap<Integer, List<File>>();

		for (File root : roots) {
			// Push initial directory into stack
			if (root.exists()) {
				dirList.clear();
				dirList.push(root);

				while (!dirList.isEmpty()) {
					// Take current directory from stack (we're processing it now)
					dirCurrent = dirList.pop();

					// Read all files/dirs in current directory
					fileList = dirCurrent.listFiles();
					for (int i = 0; i < fileList.length; i++) {
						if (fileList[i].isDirectory()) {
							dirList.push(fileList[i]);
						} else {
							priority = getFilePriority(fileList[i]);
							Log.e(ResourceGarbageCollector.class.getName(),
									fileList[i].getAbsolutePath() + "  "
											+ priority);
							if (filesMap.containsKey(priority)) {
								filesMap.get(priority).add(fileList[i]);
							} else {
								List<File> files = new ArrayList<File>();
								files.add(fileList[i]);
								filesMap.put(priority, files);
							}
						}
					}
				}
			}
		}

		List<File> result = new ArrayList<File>();
		while (!filesMap.isEmpty()) {
			priority = Integer.MAX_VALUE;
			for (Integer integer : filesMap.keySet()) {
				if (integer < priority) {
					priority = integer;
				}
			}
			List<File> files = filesMap.remove(priority);
			Collections.sort(files, new FileComparator());

			result.addAll(files);
		}

		return result;
	}

	private boolean isCanRemove(String path) {
		return !path.endsWith("app-config.xml");
	}

	/**
	 * Higher numbers are deleted later. The named config XML files get 10 down to 6 and other XML
	 * files get 4. Images at least two directories below groups/ get 2, images directly inside one
	 * group directory get 3, other images get 1, and any other file gets 0.
	 */
	private int getFilePriority(File file) {
		String name = file.getName();

		if (name.endsWith("xml")) {
			return name.equals("app-config.xml") ? 10
					: name.equals("group-list.xml") ? 9
							: name.equals("group-config.xml") ? 8 : name
									.equals("gallery-config.xml") ? 7 : name
									.equals("effect-config.xml") ? 6 : 4;
		} else if (name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") || name.endsWith("gif") || name.endsWith("bmp")
				) {
			// The deeper pattern is tested first because .+ also matches slashes, so the second
			// pattern alone would accept deeper paths too.
			return file
					.getAbsolutePath()
					.matches(
							".*/resources/groups/.+/.+/.+\\.(jpg|jpeg|png|gif|bmp)") ? 2
					: file.getAbsolutePath().matches(
							".*/resources/groups/.+/[^/]+\\.(jpg|jpeg|png|gif|bmp)") ? 3
							: 1;
		}

		return 0;
	}
}
