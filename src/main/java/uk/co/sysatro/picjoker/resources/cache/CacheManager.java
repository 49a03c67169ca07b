/*
 * Holds the cache size limit for resource files, saved in the "cache" shared preferences, and
 * hands measuring, clearing and trimming to a ResourceGarbageCollector built in the constructor;
 * gc() trims stored files against whatever limit is current.
 */
package uk.co.sysatro.picjoker.resources.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import uk.co.sysatro.picjoker.resources.AppConfig;
import uk.co.sysatro.picjoker.utils.MemoryUtils;

public class CacheManager {
	public static final long MIN_CACHE_SIZE = 10 * 1024;

	private static final String CACHE_PREFERENCES = "cache";
	private static final String CACHE_SIZE = "cache_size";

	private Context context;
	private long cacheSize;
	private SharedPreferences preferences;

	private ResourceGarbageCollector garbageCollector;

	public CacheManager(Context context) {
		this.context = context;

		preferences = context.getSharedPreferences(CACHE_PREFERENCES,
				Context.MODE_PRIVATE);
		// A stored value of 0 means no limit has been saved yet, so a default is derived instead.
		cacheSize = preferences.getLong(CACHE_SIZE, 0);

		if (cacheSize == 0) {
			cacheSize = calculateCacheSize();
			if (cacheSize == 0) {
				cacheSize = AppConfig.getInstance().getCacheSize();
			}
		}
		Log.d(CacheManager.class.getName(), MemoryUtils.formatSize(cacheSize));
		garbageCollector = new ResourceGarbageCollector(context);
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public long getUsedCacheSize() {
		return garbageCollector.getUsedCacheSize();
	}

	public void setCacheSize(long cacheSize) {
		// commit writes synchronously, so the new size is saved before the in-memory field
		// changes.
		preferences.edit().putLong(CACHE_SIZE, cacheSize).commit();
		this.cacheSize = cacheSize;
	}

	public void clearCache() {
		garbageCollector.clear();
	}

	public void gc() {
		garbageCollector.gc(cacheSize);
	}

	/**
	 * Takes a tenth of total external storage, or of internal storage when external is not
	 * available, caps it at the AppConfig size and raises it to at least MIN_CACHE_SIZE; for
	 * example 50,000 / 10 = 5,000 is raised to 10,240.
	 */
	private long calculateCacheSize() {
		long cacheSize = 0;

		if (MemoryUtils.externalMemoryAvailable()) {
			cacheSize = MemoryUtils.getTotalExternalMemorySize() / 10;
		} else {
			cacheSize = MemoryUtils.getTotalInternalMemorySize() / 10;
		}

		return Math.max(Math.min(cacheSize,
				AppConfig.getInstance().getCacheSize()), MIN_CACHE_SIZE);
	}
}
