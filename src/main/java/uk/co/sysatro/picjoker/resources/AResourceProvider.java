/*
 * Finds effect resources (config XML files and images) and loads them on demand. A lookup checks
 * the internal cache, the external cache and the files directory in that order. After that it
 * falls back to bundled assets, unless the path is recorded in the deleted-assets preferences.
 * Missing files are downloaded from the server URL into a save directory chosen by file type,
 * synchronously or through prioritised background tasks. Concurrent requests for the same local
 * path share one task through the static loadingNow map. Parsed group, gallery and effect configs
 * are kept in a static LRU cache shared by all instances.
 */
package uk.co.sysatro.picjoker.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.concurrent.PriorityAsyncTask;
import uk.co.sysatro.picjoker.concurrent.ThreadPoolPriorityExecutor;
import uk.co.sysatro.picjoker.imageprocessing.AEffectParser;
import uk.co.sysatro.picjoker.imageprocessing.ResourceProvider;
import uk.co.sysatro.picjoker.imageprocessing.Transformation;
import uk.co.sysatro.picjoker.utils.MapEntry;

public class AResourceProvider implements ResourceProvider {

	public static interface OnEffectLoaded {
		public void onEffectLoaded(EffectConfig effectConfig);
	}


	public static final String RESOURCE_DIR = "resources";
	public static final String GROUPS_LIST_FILE = "group-list.xml";
	public static final String GROUPS_CONFIG_FILE = "group-config.xml";
	public static final String GALLERY_CONFIG_FILE = "gallery-config.xml";
	public static final String EFFECT_CONFIG_FILE = "effect-config.xml";
	public static final String APP_CONFIG_FILE = "app-config.xml";
	public static final String DELETED_ASSETS_FILES = "deleted_assets_files";
	protected Context context;
	/**
	 * Starts far in the past, so the first connection error always shows a toast.
	 */
	private static Calendar lastShowTime = Calendar.getInstance();

	static {
		lastShowTime.set(1900, 0, 0);
	}

	/**
	 * Maps a local save path to its running download task and the callbacks waiting for it.
	 * Entries are added, joined and removed only while holding this map's lock.
	 */
	private static volatile Map<String, Map.Entry<AsyncTask, Set<ResourceLoadCallback>>> loadingNow;

	private static LruCache<String, Resource> resourceCache;

	static {
		loadingNow = Collections.synchronizedMap(new HashMap<String, Map.Entry<AsyncTask, Set<ResourceLoadCallback>>>());

		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// LruCache counts each entry as 1 because sizeOf is not overridden, so this is an entry
		// count. For example, a 64 MiB heap gives 67108864 / 1024 / 16 = 4096 entries.
		final int cacheSize = maxMemory / 1024 / 16;

		resourceCache = new LruCache<String, Resource>(cacheSize);
	}

	public AResourceProvider(final Context context) {
		this.context = context;
	}

	@Override
	public String getResource(String currentResource) {
		// An argument that already names an existing file is returned as is. Otherwise it is
		// looked up as a top-level resource name, which may give null.
		currentResource = !new File(currentResource).exists() ? getResource(currentResource, null) : currentResource;
		return currentResource;
	}

	/**
	 * Returns a file path for the resource, copying a bundled asset into the files directory when
	 * needed. Returns null if the resource is nowhere, or if the asset copy fails.
	 */
	public String getResource(String name, final Resource parent) {
		String path = getResourcePath(name, parent);
		File cache = new File(context.getCacheDir(), path);
		if (cache.exists()) {
			return cache.getPath();
		}

		cache = new File(context.getExternalCacheDir(), path);
		if (cache.exists()) {
			return cache.getPath();
		}

		File file = new File(context.getFilesDir(), path);
		if (file.exists()) {
			return file.getPath();
		}

		if (!file.exists()) {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(DELETED_ASSETS_FILES, Context.MODE_PRIVATE);
			// Paths listed in the deleted-assets preferences are never copied from assets again.
			if (!sp.contains(path)) {
				try {
					final InputStream ins = context.getAssets().open(path);
					//create dirs
					new File(file.getParent()).mkdirs();

					file.createNewFile();

					// The buffer size comes from available(), which for an asset stream is taken
					// as the full length.
					int size = ins.available();
					byte[] b = new byte[size];
					try {
						// One read may stop short of the end; readFully fills the buffer.
						new DataInputStream(ins).readFully(b);
					} finally {
						ins.close();
					}

					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(b);
					} finally {
						fos.close();
					}
					return file.getPath();
				} catch (IOException e) {
					// A failed copy removes the partly written file, so later lookups do not find
					// a truncated resource.
					file.delete();
				}
			}
		}
		return null;
	}

	public InputStream getResourceAsStream(final String name) {
		return getResourceAsStream(name, null);
	}

	/**
	 * Same lookup order as getResource, but returns an open stream and never copies an asset to
	 * disk. The caller must close it; null means not found.
	 */
	public InputStream getResourceAsStream(final String name, final Resource parent) {

		String path = getResourcePath(name, parent);
		File resource = new File(context.getCacheDir(), path);
		if (resource.exists()) {
			try {
				return new FileInputStream(resource);
			} catch (FileNotFoundException e) {
				//ignore
			}
		}

		resource = new File(context.getExternalCacheDir(), path);

		if (resource.exists()) {
			try {
				return new FileInputStream(resource);
			} catch (FileNotFoundException e) {
				//ignore

			}
		}

		resource = new File(context.getFilesDir(), path);

		if (resource.exists()) {
			try {
				return new FileInputStream(resource);
			} catch (FileNotFoundException e) {
				//ignore
			}
		}

		if (!resource.exists()) {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(DELETED_ASSETS_FILES, Context.MODE_PRIVATE);
			if (!sp.contains(path)) {
				try {
					return context.getAssets().open(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Uses extra priority 0.
	 */
	public AsyncTask loadResourceAsync(final String name, final Resource parent, ResourceLoadCallback callback) {
		return loadResourceAsync(name, parent, callback, 0);
	}

	/**
	 * Returns the new task, or null when a download for the same local path is already running and
	 * the callback has only been added to it.
	 */
	public AsyncTask loadResourceAsync(final String name, final Resource parent, ResourceLoadCallback callback, int extendPriority) {
		File root = getSaveDir(name);

		// The local path is the de-duplication key. For example, "a.png" under a gallery whose
		// path is "g" becomes "<external cache>/resources/g/a.png".
		final String localPath = root.getPath() + "/" + getResourcePath(name, parent);
		synchronized (loadingNow) {

			Map.Entry<AsyncTask, Set<ResourceLoadCallback>> pair = loadingNow.get(localPath);

			// A cancelled task does not count as loading; it is replaced by a new task below.
			if (pair != null && !pair.getKey().isCancelled()) {
				// already loading: only register the callback
				final Set<ResourceLoadCallback> callbacks = pair.getValue();
				callbacks.add(callback);
				return null;

			}

			final Set<ResourceLoadCallback> callbacksNew = Collections.synchronizedSet(new HashSet<ResourceLoadCallback>());
			callbacksNew.add(callback);
			String remotePath = ServerUrlProvider.getResourcesUrl() + "/" + getResourcePath(name, parent);
			PriorityAsyncTask<String, Void, Boolean> task = new PriorityAsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean run(final String... params) {
					return loadFile(params[0], params[1]);
				}

				@Override
				protected void onPost(final Boolean success) {
					// Callbacks are added under this same lock, so none can join after this loop
					// runs and before the entry is removed.
					synchronized (loadingNow) {
						for (ResourceLoadCallback callback : callbacksNew) {
							callback.handle(success ? ResourceLoadCallback.STATUS_OK : ResourceLoadCallback.STATUS_FAILED, localPath);
						}
						loadingNow.remove(localPath);
					}
					// On failure every waiting callback has already received STATUS_FAILED. A
					// retry re-registers only the callback from the call that started this task.
					if (!success) {
						Log.e(AResourceProvider.class.getName(), "Failed to load resource: " + remotePath);
						ServerUrlProvider.onResourceLoadError();
						//retry if the resources url has changed
						if (!remotePath.startsWith(ServerUrlProvider.getResourcesUrl())) {
							// onResourceLoadError may switch the server URL. If the base changed,
							// the load is retried against the new one; otherwise a throttled toast
							// is shown.
							loadResourceAsync(name, parent, callback, extendPriority);
						} else {
							showErrorMessage();
						}
					}
				}
			};
			pair = new MapEntry<AsyncTask, Set<ResourceLoadCallback>>(task, callbacksNew);
			loadingNow.put(localPath, pair);
			task.setPriority(calculatePriority(name, parent, extendPriority));
			startAsyncTask(task, remotePath, localPath);
			return task;
		}
	}

	private <T> void startAsyncTask(final PriorityAsyncTask task, final T... args) {
		task.executeOnPriorityExecutor(ThreadPoolPriorityExecutor.DEFAULT_EXECUTOR, args);
	}

	/**
	 * Blocking download into root. Each loadFile call already tries twice, so this makes up to
	 * four attempts, with two calls to loadFile.
	 */
	public boolean loadResource(final String name, final Resource parent, final File root) {

		String remotePath = ServerUrlProvider.getResourcesUrl() + "/" + getResourcePath(name, parent);
		String saveAs = root.getPath() + "/" + getResourcePath(name, parent);
		boolean loadResult = loadFile(remotePath, saveAs);
		//retry once after reporting the error
		if (!loadResult) {
			Log.e(AResourceProvider.class.getName(), "Failed to load resource: " + remotePath);
			ServerUrlProvider.onResourceLoadError();
			// The URL is rebuilt because onResourceLoadError may have changed the base.
			remotePath = ServerUrlProvider.getResourcesUrl() + "/" + getResourcePath(name, parent);
			loadResult = loadFile(remotePath, saveAs);
			if (!loadResult) {
				Log.e(AResourceProvider.class.getName(), "Failed to load resource: " + remotePath);
				showErrorMessage();
			}
		}
		Log.d("UPDATE", "Saved to: " + saveAs);

		return loadResult;

	}

	public boolean loadResource(final String name, final Resource parent) {
		final File root = getSaveDir(name);
		return loadResource(name, parent, root);
	}

	public String getResourcePath(final String name, final Resource parent) {
		return parent == null ? RESOURCE_DIR + "/" + name : RESOURCE_DIR + "/" + parent.getPath() + "/" + name;
	}

	/**
	 * The download goes to "<saveAs>.temp" first and is copied to saveAs only after it succeeds,
	 * so a failed transfer does not overwrite saveAs. The temp file is deleted in every case.
	 */
	protected boolean loadFile(final String remotePath, final String saveAs) {
		File fileTemp = new File(saveAs + ".temp");

		try {
			new File(fileTemp.getParent()).mkdirs();
			fileTemp.createNewFile();
			try {
				tryLoad(remotePath, fileTemp);
			} catch (IOException e) {
				// A second attempt after one IOException; the new FileOutputStream truncates what
				// the first attempt wrote. A second failure goes to the outer catch and returns
				// false.
				tryLoad(remotePath, fileTemp);
			}
			File file = new File(saveAs);
			file.createNewFile();
			copy(fileTemp, file);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			fileTemp.delete();
		}
	}

	private void tryLoad(String remotePath, File fileTemp) throws IOException {

		FileOutputStream out = new FileOutputStream(fileTemp);
		try {
			URL url = new URL(remotePath);
			URLConnection ucon = url.openConnection();
			ucon.connect();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buf = new byte[5 * 1024];
				int count;
				while ((count = bis.read(buf)) != -1) {
					out.write(buf, 0, count);
				}
				out.flush();
			} finally {
				bis.close();
			}
		} finally {
			out.close();
		}
	}

	public void copy(final File src, final File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public GroupList getGroupList() {
		// Only parses that give a non-null result are cached, so a missing or bad file is looked
		// up and parsed again on the next call.
		Resource resource = resourceCache.get(getResourcePath(GROUPS_LIST_FILE, null));
		if (resource != null) {
			return (GroupList) resource;
		} else {
			// Parse the result
			final ResourceParser parser = new ResourceParser();
			final InputStream inputStream = getResourceAsStream(GROUPS_LIST_FILE, new GroupList());
			final GroupList groupList = (GroupList) parser.parseXML(inputStream);
			if (groupList != null) {
				resourceCache.put(getResourcePath(GROUPS_LIST_FILE, null), groupList);
			}
			return groupList;
		}
	}

	public GroupConfig getGroup(final String name, final GroupList parent) {
		// The cache key includes the parent's path, so groups with the same name under different
		// parents are cached separately.
		Resource resource = resourceCache.get(getResourcePath(getGroupConfigPath(name), parent));
		if (resource != null) {
			return (GroupConfig) resource;
		} else {
			// Parse the result
			final ResourceParser parser = new ResourceParser();
			final InputStream inputStream = getResourceAsStream(getGroupConfigPath(name), parent);
			final GroupConfig groupConfig = (GroupConfig) parser.parseXML(inputStream);
			if (groupConfig == null) {
				return null;
			}
			// Name and parent are set from the arguments, not read from the XML. This happens
			// before caching, so cached objects keep them.
			groupConfig.setParent(parent);
			groupConfig.setName(name);
			if (groupConfig != null) {
				resourceCache.put(getResourcePath(getGroupConfigPath(name), parent), groupConfig);
			}
			return groupConfig;
		}
	}

	public GalleryConfig getGallery(final String name, final Resource parent) {
		Resource resource = resourceCache.get(getResourcePath(getGalleryConfigPath(name), parent));
		if (resource != null) {
			return (GalleryConfig) resource;
		} else {
			// Parse the result
			final ResourceParser parser = new ResourceParser();
			final InputStream inputStream = getResourceAsStream(getGalleryConfigPath(name), parent);
			final GalleryConfig galleryConfig = (GalleryConfig) parser.parseXML(inputStream);
			if (galleryConfig == null) {
				return null;
			}
			galleryConfig.setName(name);
			galleryConfig.setParent(parent);
			if (galleryConfig != null) {
				resourceCache.put(getResourcePath(getGalleryConfigPath(name), parent), galleryConfig);
			}
			return galleryConfig;
		}
	}

	public EffectConfig getEffect(final String name, final GalleryConfig parent) {
		Resource resource = resourceCache.get(getResourcePath(getEffectConfigPath(name), parent));
		if (resource != null) {
			return (EffectConfig) resource;
		} else {
			// Parse the result
			final ResourceParser parser = new ResourceParser();
			final InputStream inputStream = getResourceAsStream(getEffectConfigPath(name), parent);
			final EffectConfig effectConfig = (EffectConfig) parser.parseXML(inputStream);
			if (effectConfig == null) {
				return null;
			}
			effectConfig.setParent(parent);
			effectConfig.setName(name);
			if (effectConfig != null) {
				resourceCache.put(getResourcePath(getEffectConfigPath(name), parent), effectConfig);
			}
			return effectConfig;
		}
	}


	/**
	 * Runs getEffect on the priority executor and passes the result to the callback in onPost. The
	 * result may be null. Unlike loadResourceAsync, calls for the same effect are not merged.
	 */
	public AsyncTask getEffectAsync(final String name, final GalleryConfig parent, final OnEffectLoaded onEffectLoaded, int extendPriority){
		PriorityAsyncTask<Object, Void, EffectConfig> task = new PriorityAsyncTask<Object, Void, EffectConfig>() {
			@Override
			protected EffectConfig run(final Object... objects) {
				return getEffect((String) objects[0], (GalleryConfig) objects[1]);
			}
			@Override
			protected void onPost(final EffectConfig effectConfig) {
				onEffectLoaded.onEffectLoaded(effectConfig);
			}
		};
		task.setPriority(calculatePriority(name,parent, extendPriority) );

		startAsyncTask(task, name, parent);
		return task;
	}

	public Transformation getTransformation(final EffectConfig effectConfig) {

		String config = null;
		// The offline config wins over the online one; a null or empty string counts as absent.
		// The chosen name is resolved relative to the effect's own path.
		if (effectConfig.getOfflineConfig() != null && effectConfig.getOfflineConfig().length() > 0) {
			config = effectConfig.getOfflineConfig();
		} else if (effectConfig.getOnlineConfig() != null && effectConfig.getOnlineConfig().length() > 0) {
			config = effectConfig.getOnlineConfig();
		}

		if (config != null && config.length() > 0) {
			final InputStream inputStream = getResourceAsStream(config, effectConfig);
			if (inputStream != null) {
				final AEffectParser parser = new AEffectParser();
				return (Transformation) parser.parseXML(inputStream);
			}
		}
		return null;
	}

	/**
	 * Parsed fresh on every call, with no caching. A missing or unparsable file gives a default
	 * AppConfig, which also becomes the shared instance.
	 */
	public AppConfig getAppConfig() {
		final ResourceParser parser = new ResourceParser();
		AppConfig appConfig = (AppConfig) parser.parseXML(getResourceAsStream(APP_CONFIG_FILE));
		if (appConfig == null) {
			appConfig = new AppConfig();
		}
		AppConfig.setInstance(appConfig);
		return appConfig;
	}


	public static String getGroupConfigPath(String name) {
		return name + "/" + GROUPS_CONFIG_FILE;
	}

	public static String getGalleryConfigPath(String name) {
		return name + "/" + GALLERY_CONFIG_FILE;
	}

	public static String getEffectConfigPath(String name) {
		return name + "/" + EFFECT_CONFIG_FILE;
	}


	/**
	 * Reports true only when the mobile or the Wi-Fi network is connected. Mobile is checked
	 * first, and any exception gives false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return status;

	}

	/**
	 * Parent type sets the thousands band and extendPriority is added. For example, a
	 * GalleryConfig parent with extendPriority 5 gives 6 * 1000 + 0 + 5 = 6005.
	 */
	private int calculatePriority(final String pName, final Resource pResource, int extendPriority) {
		int commonPriority = 0;
		if (pResource == null) {
			commonPriority = 10;
		}else if(pResource instanceof GroupList){
			commonPriority = 9;
		} else if(pResource instanceof GroupConfig){
			commonPriority = 8;
		} else if(pResource instanceof GalleryConfig){
			commonPriority = 6;
		} else if(pResource instanceof EffectConfig){
			commonPriority = 7;
		}
		int internalPriority = 0;
		return commonPriority * 1000 + internalPriority + extendPriority;
	}

	/**
	 * Shows at most one connection-problem toast per 40 seconds: a toast appears only if the last
	 * one is older than now minus 40 s.
	 */
	protected void showErrorMessage() {
		Calendar now = Calendar.getInstance();
		now.add(Calendar.SECOND, -40);
		if (lastShowTime.before(now)) {
			lastShowTime = Calendar.getInstance();
			AsyncUtil.displayToastMessage(R.string.connection_problem);
		}
	}

	public void clearCache() {
		// The cache is static, so this clears parsed configs for every instance.
		resourceCache.evictAll();
	}

	/**
	 * Names ending in ".xml" are saved to internal storage first; everything else goes to the
	 * external cache first.
	 */
	public File getSaveDir(final String pPath) {
		return pPath.endsWith(".xml") ? getXmlSaveDir() : getImageSaveDir();
	}

	/**
	 * Tries the internal cache, then the files directory, then the external cache, using the first
	 * that is not null.
	 */
	public File getXmlSaveDir() {
		File path = context.getCacheDir();
		if (path == null) {
			path = context.getFilesDir();
			if (path == null) {
				path = context.getExternalCacheDir();
			}
		}
		return path;
	}

	public File getImageSaveDir() {
		File path = context.getExternalCacheDir();

		if (path == null) {
			path = context.getCacheDir();
			if (path == null) {
				path = context.getFilesDir();
			}
		}
		return path;
	}
}
