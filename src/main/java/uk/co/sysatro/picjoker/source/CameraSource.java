/*
 * Takes a photo with the system camera app and returns the path of an upright copy. A click
 * reserves an output file, kept in tempFile and carried across recreation in the saved state, and
 * then starts the capture. processResult reads the EXIF orientation, rotates and re-encodes the
 * file when needed, and returns its path. The static helpers choose and clear the camera folder
 * and decode bitmaps scaled down toward the screen size.
 */
package uk.co.sysatro.picjoker.source;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.co.sysatro.picjoker.R;

public class CameraSource extends PhotoSource {
	private static final int CAMERA_REQUEST = 1;
	/**
	 * Cap in pixels on each side, used by the path-based loadBitmap together with the screen size.
	 */
	private static final int MAX_SIZE = 1024;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	private static final String PHOTO_GENIUS_CAMERA_DIR = "PhotoGeniusCamera";
	private static final String TEMP_FILE = "temp_file";

	private File tempFile;

	/**
	 * @return A new instance of fragment CameraSource.
	 */
	public static CameraSource newInstance(int index) {
		CameraSource source = new CameraSource();
		Bundle args = new Bundle();
		args.putInt("button_id", index);
		source.setArguments(args);
		return source;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// tempFile must survive recreation while the camera app runs, because processResult reads
		// it; without it the returned photo could not be found.
		outState.putSerializable(TEMP_FILE, tempFile);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			tempFile = (File) savedInstanceState.getSerializable(TEMP_FILE);
		}
	}

	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				try {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					// A null file means no folder could be made, and then the camera is not
					// started.
					tempFile = getOutputMediaFile(
							CameraSource.MEDIA_TYPE_IMAGE, getActivity());
					if (tempFile != null) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(tempFile));
						intent.putExtra("return-data", false);
						startActivityForResult(intent, CAMERA_REQUEST);
					} else {
						Toast.makeText(getActivity().getApplicationContext(),
								R.string.camera_failed, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (ActivityNotFoundException anfe) {
					// Thrown when no app handles the capture action.
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.camera_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	protected String processResult(int requestCode, int resultCode, Intent data,
			Context context) throws IOException {
		String result = null;
		// Only an OK capture is handled; any other request or result code returns null.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST:
				ExifInterface exif = new ExifInterface(tempFile.getPath());
				String orientString = exif
						.getAttribute(ExifInterface.TAG_ORIENTATION);
				Matrix matrix = new Matrix();

				System.gc();
				// images without an orientation tag are still re-encoded, only unrotated
				if (orientString == null || !orientString.equals(String.valueOf(ExifInterface.ORIENTATION_NORMAL))) {

					// EXIF orientation values 6, 3 and 8 map to rotations of 90, 180 and 270
					// degrees; any other value leaves the matrix as identity.
					if ("6".equals(orientString)) {
						matrix.postRotate(90);
					} else if ("3".equals(orientString)) {
						matrix.postRotate(180);
					} else if ("8".equals(orientString)) {
						matrix.postRotate(270);
					}
					// load bitmap

					Bitmap src = loadBitmap(tempFile.getPath(), context);
					Bitmap bitmap = Bitmap.createBitmap(src, 0, 0,
							src.getWidth(), src.getHeight(), matrix, true);

					// The rotated picture overwrites tempFile in place as quality-100 JPEG.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							new FileOutputStream(tempFile));
					src.recycle();
					bitmap.recycle();
				}
				System.gc();

				result = tempFile.getPath();
				break;
			}
		}
		return result;
	}

	@Override
	public String getSourceName() {
		return "camera";
	}

	@Override
	public String getFragmentTag() {
		return "camera";
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(int type, Context context) {

		// Tries the public Pictures/PhotoGeniusCamera folder first, then the same name at the
		// external storage root, then the app's internal files folder. It returns null if the last
		// choice cannot be created.
		File dir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				PHOTO_GENIUS_CAMERA_DIR);

		// A public folder is made when missing: the camera app cannot write to the app's own.
		if (!dir.exists() && !dir.mkdirs()) {
			dir = new File(Environment.getExternalStorageDirectory(),
					PHOTO_GENIUS_CAMERA_DIR);
			if (!dir.exists() && !dir.mkdirs()) {
				dir = new File(context.getFilesDir(), PHOTO_GENIUS_CAMERA_DIR);
			}
		}

		// Create the storage directory if it does not exist
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = null;
		// Images always use the fixed name IMG_CAMERA.jpg, so each capture replaces the last;
		// videos get a timestamped name, and any other type returns null.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(dir.getPath() + File.separator + "IMG_CAMERA"
					+ ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(dir.getPath() + File.separator + "VID_"
					+ timeStamp + ".mp4");
		}

		return mediaFile;
	}

	public static void clearOutputMediaFiles() {
		File dir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				PHOTO_GENIUS_CAMERA_DIR);
		// Only the public folder is cleared, and fallback folders are left alone. The folder is
		// created if missing, so listFiles has a directory to read.
		if (dir.exists() || dir.mkdirs()) {
			for (File f : dir.listFiles()) {
				if (f.exists()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Decodes a file path or an http URL in two passes, bounds first and then pixels with a sample
	 * size; an http path is opened once for each pass. It throws NullPointerException with
	 * diagnostics when decoding yields null.
	 */
	public static Bitmap loadBitmap(String path, Context c) throws IOException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream is;
		if (path.startsWith("http")) {
			is = new URL(path).openStream();
			BitmapFactory.decodeStream(is, null, options);
		} else {
			BitmapFactory.decodeFile(path, options);
		}

		options.inJustDecodeBounds = false;

		// scale down image if it is too big
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();

		// Each limit is the smaller of 1024 and that screen side, for example 1024 for both on a
		// 1080 by 1920 screen.
		final int maxHeight = (MAX_SIZE < metrics.heightPixels) ? MAX_SIZE
				: metrics.heightPixels;
		final int maxWidth = (MAX_SIZE < metrics.widthPixels) ? MAX_SIZE
				: metrics.widthPixels;

		// The sample size comes from the shorter side: a 4000 by 3000 photo against 1024 limits
		// gives round(3000 / 1024) = 3. A picture only slightly too big rounds to 1 and decodes at
		// full size; for example, 1100 by 1000 gives round(1000 / 1024) = 1.
		if (options.outHeight > maxHeight || options.outWidth > maxWidth) {

			if (options.outWidth > options.outHeight) {
				options.inSampleSize = Math.round((float) options.outHeight
						/ (float) maxHeight);
			} else {
				options.inSampleSize = Math.round((float) options.outWidth
						/ (float) maxWidth);
			}
		}

		Bitmap bitmap;
		if (path.startsWith("http")) {
			is = new URL(path).openStream();
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} else {
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		if (bitmap == null) {

			String error = "";
			File f = new File(path);
			error += " File exists: " + f.exists();

			boolean externalExists = true;
			boolean internalExists = true;

			String internalFree = "";
			try {
				StatFs internal;
				internal = new StatFs(c.getFilesDir().getPath());
				// Free space in MB is block size times available blocks, divided by 1048576.
				long megInternalAvailable = ((long) internal.getBlockSize() * (long) internal
						.getAvailableBlocks()) / 1048576;
				internalFree = "Internal Free: " + megInternalAvailable;
			} catch (NullPointerException nullE) {
				internalExists = false;
			}
			String externalFree = "";
			try {
				StatFs external;
				external = new StatFs(c.getExternalFilesDir(null).getPath());

				long megExternalAvailable = ((long) external.getBlockSize() * (long) external
						.getAvailableBlocks()) / 1048576;
				externalFree = "External Free: " + megExternalAvailable;
			} catch (NullPointerException e) {
				externalExists = false;
			}
			// The message lists the path, whether the file exists and the free space on both
			// storages, or false where a storage's folder was null.
			throw new NullPointerException("\n FilePath: " + path + error
					+ "\n External exists: " + externalExists + "\n"
					+ externalFree + "\n Internal exists: " + internalExists
					+ "\n" + internalFree);
		}
		return bitmap;
	}

	/**
	 * Uses the same scaling against the full screen size with no 1024 cap, and returns null if the
	 * stream cannot be rewound after the bounds pass.
	 */
	public static Bitmap loadBitmap(InputStream is, Context c) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// The bounds are read from a marked stream, which is then rewound for the real decode.
		if (!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		// Integer.MAX_VALUE keeps the whole stream rewindable after the bounds pass, at the cost
		// of buffering all of it.
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(is, null, options);
		try {
			is.reset();
		} catch (IOException e) {
			return null;
		}

		options.inJustDecodeBounds = false;

		// scale down image if it is too big
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();

		if (options.outHeight > metrics.heightPixels
				|| options.outWidth > metrics.widthPixels) {
			if (options.outWidth > options.outHeight) {
				options.inSampleSize = Math.round((float) options.outHeight
						/ (float) metrics.heightPixels);
			} else {
				options.inSampleSize = Math.round((float) options.outWidth
						/ (float) metrics.widthPixels);
			}
		}

		return BitmapFactory.decodeStream(is, null, options);
	}

	/**
	 * Picks the supported size whose pixel count is closest to 1024 * 1024 = 1048576, and the
	 * earlier size wins ties. For example, 1280x960 (diff 180224) beats 1024x768 (diff 262144). It
	 * returns null for an empty list.
	 */
	private Camera.Size getPreferedResolution(Camera.Parameters parameters) {
		List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
		Camera.Size bestSize = null;
		if (!supportedSizes.isEmpty()) {
			bestSize = supportedSizes.get(0);
			for (Camera.Size size : supportedSizes) {
				int prefered = 1024 * 1024;
				int difCurrent = Math
						.abs(prefered - (bestSize.height * bestSize.width));
				int difNew = Math.abs(prefered - (size.height * size.width));
				if (difNew < difCurrent) {
					bestSize = size;
				}
			}
		}
		return bestSize;
	}
}
