/*
 * Downloads resource updates into a staging area, adding an "update-tmp" prefix to every path from
 * getResourcePath, and later moves them into place. loadResource fetches each file from the server
 * URL, and copyToOrigin copies a staged file onto its normal path. clearLevelFiles and
 * deleteBranch remove stored files; deleteBranch also flags bundled asset names in the
 * DELETED_ASSETS_FILES preferences. showErrorMessage is empty, so no error message is shown.
 */
package uk.co.sysatro.picjoker.resources.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.AppConfig;
import uk.co.sysatro.picjoker.resources.Resource;
import uk.co.sysatro.picjoker.resources.ResourceParser;
import uk.co.sysatro.picjoker.resources.ServerUrlProvider;

public class UpdateResourceProvider extends AResourceProvider {
	private static final String UPDATE_TEMP_DIR = "update-tmp";

	public UpdateResourceProvider(Context context) {
		super(context);
	}

	@Override
	protected void showErrorMessage() {
	}

	@Override
	public String getResourcePath(String name, Resource parent) {
		// Callers that need the unprefixed location call super.getResourcePath directly, as the
		// methods below do.
		return UPDATE_TEMP_DIR + "/" + super.getResourcePath(name, parent);
	}

	@Override
	public boolean loadResource(String name, Resource parent, File root) {
		// The remote URL uses the unprefixed path while the local target uses the staged one, so
		// the download lands under update-tmp inside root.
		String remotePath = ServerUrlProvider.getResourcesUrl() + "/"
				+ super.getResourcePath(name, parent);
		String localPath = root.getPath() + "/" + getResourcePath(name, parent);

		boolean result = loadFile(remotePath, localPath);
		if (!result) {
			Log.e(AResourceProvider.class.getName(),
					"Failed to load resource: " + remotePath);

			// After the failure is reported, the base URL is read again before one retry; if that
			// also fails, false is returned.
			ServerUrlProvider.onResourceLoadError();
			remotePath = ServerUrlProvider.getResourcesUrl() + "/"
					+ super.getResourcePath(name, parent);

			result = loadFile(remotePath, localPath);
		}

		return result;
	}

	@Override
	public AppConfig getAppConfig() {
		ResourceParser parser = new ResourceParser();
		AppConfig appConfig = (AppConfig) parser
				.parseXML(getResourceAsStream("app-config.xml"));

		return appConfig;
	}
	
	public void copyToOrigin(String path) throws IOException {
		File file = getSaveDir(path);
		
		// Source and destination share the base directory from getSaveDir and differ only by the
		// update-tmp prefix.
		String originPath = super.getResourcePath(path, null);
		String tempPath = getResourcePath(path, null);
		File dst = new File(file, originPath);
		// The parent directories and an empty target file are created before copy writes into it.
		dst.getParentFile().mkdirs();
		
		if (!dst.exists()) {
			dst.createNewFile();
		}
		copy(new File(file, tempPath), dst);
	}

	public void copyToOrigin(String path, Resource parent) throws IOException {
		// The destination falls back to the external cache when getFilesDir returns null.
		File file = context.getFilesDir();

		if (file == null) {
			file = context.getExternalCacheDir();
		}
		String originPath = super.getResourcePath(path, parent);
		String tempPath = getResourcePath(path, parent);
		File dst = new File(file, originPath);
		dst.getParentFile().mkdirs();

		if (!dst.exists()) {
			dst.createNewFile();
		}
		// The update copy was downloaded under getSaveDir(path).
		Log.d("UPDATE", "Get From to: " + new File(getSaveDir(path), tempPath).getPath());
		copy(new File(getSaveDir(path), tempPath), dst);
	}
	
	public void clearLevelFiles(Resource resource) {
		File root = context.getFilesDir();

		if (root == null) {
			root = context.getExternalCacheDir();
		}
		// Only regular files directly in this resource's directory are deleted; subdirectories and
		// their contents stay.
		String path = RESOURCE_DIR + "/" + resource.getPath();
		File file = new File(root, path);
		if (file.exists()) {
			for (File childFile : file.listFiles()) {
				if (!childFile.isDirectory()) {
					childFile.delete();
				}
			}
		}

	}

	public void deleteBranch(Resource resource) {
		// The path is used without RESOURCE_DIR in front of it, and is deleted under the files,
		// external cache and cache directories in turn.
		String path = resource.getPath();
		File root = context.getFilesDir();

		File file = new File(root, path);
		deleteDirectory(file);

		root = context.getExternalCacheDir();
		File externalFile = new File(root, path);
		deleteDirectory(externalFile);

		root = context.getCacheDir();
		File cacheFile = new File(root, path);
		deleteDirectory(cacheFile);

		try {
			// Files packaged as assets cannot be removed at runtime, so each asset name under the
			// path is flagged true in the DELETED_ASSETS_FILES preferences instead; here the key
			// is the bare file name.
			String[] list = context.getAssets().list(path);
			SharedPreferences preferences = context.getApplicationContext()
					.getSharedPreferences(DELETED_ASSETS_FILES,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			for (String s : list) {
				editor.putBoolean(s, true);
			}
			editor.commit();
		} catch (IOException e) {
			Log.d(UpdateResourceProvider.class.getName(), "assets error", e);
		}
	}

	/**
	 * Same as deleteBranch(Resource), with the path resolved by super.getResourcePath; the asset
	 * files are keyed by their resource path, as getResource and getResourceAsStream read them.
	 */
	public void deleteBranch(String name, Resource parent) {
		String path = super.getResourcePath(name, parent);
		File root = context.getFilesDir();

		File file = new File(root, path);
		deleteDirectory(file);

		root = context.getExternalCacheDir();
		File externalFile = new File(root, path);
		deleteDirectory(externalFile);

		root = context.getCacheDir();
		File cacheFile = new File(root, path);
		deleteDirectory(cacheFile);

		try {
			String[] list = context.getAssets().list(path);
			SharedPreferences preferences = context.getApplicationContext()
					.getSharedPreferences(DELETED_ASSETS_FILES,
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			for (String s : list) {
				editor.putBoolean(path + "/" + s, true);
			}
			editor.commit();
		} catch (IOException e) {
			Log.d(UpdateResourceProvider.class.getName(), "assets error", e);
		}
	}

	/**
	 * Deletes children depth-first before the directory itself, since File.delete fails on a
	 * non-empty directory. The return value is that of the final delete, which is false when the
	 * directory never existed.
	 */
	private boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}
}
