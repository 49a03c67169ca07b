/*
 * Saves the result picture and provides shared file helpers for the other savers. A click copies
 * the picture named in the fragment arguments into a dated file in a public folder on external
 * storage. It stamps the copy for the version that needs it, asks the media scanner to index the
 * file and toasts the outcome. The static helpers write bitmaps to fixed cache files, copy files
 * and streams, and reserve a dated result file in app storage.
 */
package uk.co.sysatro.picjoker.result.save;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.result.ResultActivity;

public class MemorySaver extends ResultSaver {
	public static final String TAG = ResultActivity.class.getName();

	public static MemorySaver newInstance(int imageButtonId, Uri pictureSrcUri) {
		MemorySaver saver = new MemorySaver();
		Bundle args = new Bundle();
		args.putInt("button_id", imageButtonId);
		args.putParcelable(IMAGE_URI, pictureSrcUri);
		saver.setArguments(args);
		return saver;
	}

	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// save returns null on any failure, and null is the only thing the choice of toast
				// looks at.
				Uri resultUri = save();
				if (resultUri == null) {
					Toast.makeText(getActivity(), R.string.save_failed,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), R.string.save_ok,
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	@Override
	public String getFragmentTag() {
		return "memory_saver";
	}

	/**
	 * Writes the bitmap as quality-100 JPEG to a fixed cache file, replacing it on every call, and
	 * returns its file URI. It returns null when external storage is not mounted or writing fails.
	 * saveTempFile1 does the same with a second name, so two temporary pictures can exist at once.
	 */
	public static Uri saveTempFile(Bitmap cropped, Context context) {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File path = null;
			Uri file = null;
			try {
				path = new File(context.getCacheDir(), "img_photogenius.jpg");
				FileOutputStream fos = new FileOutputStream(path);
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				file = Uri.fromFile(path);

				return file;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Picture save failed");
			}
		} else {
			Log.e(TAG, "Picture save failed");
		}
		return null;
	}

	public static Uri saveTempFile1(Bitmap cropped, Context context) {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File path = null;
			Uri file = null;
			try {
				path = new File(context.getCacheDir(), "img_photogenius1.jpg");
				FileOutputStream fos = new FileOutputStream(path);
				cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				file = Uri.fromFile(path);

				return file;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Picture save failed");
			}
		} else {
			Log.e(TAG, "Picture save failed");
		}
		return null;
	}

	private Uri save() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().toString();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			File file;
			try {
				file = new File(path + "/Photo Genius/img_"
						+ df.format(new Date()) + ".jpeg");

				// Names that already exist get a counter: with img_<date>.jpeg taken, the next
				// tries are img_<date>_(1).jpeg, then _(2), and so on.
				int i = 1;
				while (file.exists()) {
					file = new File(path + "/Photo Genius/img_"
							+ df.format(new Date()) + "_(" + i++ + ").jpeg");
				}

				File parent = file.getParentFile();
				if (parent != null) {
					// The folder is created on first use; without it createNewFile below would
					// throw IOException.
					parent.mkdirs();
				}
				file.createNewFile();

				Uri pictureSrcUri = (Uri) getArguments().get(IMAGE_URI);
				copy(new File(pictureSrcUri.getPath()), file);
				// Version 1 without the remove_stamp permission gets the stamp, drawn onto the
				// copy and not onto the source.
				if (ProVersion.getInstance().getVersion() == 1
						&& !ProVersion.getInstance().hasPermission(
								"remove_stamp")) {
					addStamp(file.getPath());
				}
				// Asks the media scanner to index the new file so it appears in gallery apps.
				getActivity().sendBroadcast(
						new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.fromFile(file)));

				return Uri.fromFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "Picture save failed");
			}
		} else {
			Log.e(TAG, "Picture save failed");
		}
		return null;
	}

	/**
	 * Overwrites the destination with the source's bytes in 1 KB chunks, stopping when read
	 * returns -1 at end of file.
	 */
	public static void copy(File pictureFilePathSrc, File file)
			throws IOException {

		InputStream in = new FileInputStream(pictureFilePathSrc);

		// Transfer bytes from in to out
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Uses the same loop for open streams; this method closes both streams, so callers must not
	 * reuse them.
	 */
	public static void load(InputStream in, OutputStream out)
			throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Reserves an empty file named result_<date>.jpg, with the same _(n) counter as save. It goes
	 * in the internal files folder or, when that is null, the external one, and the method returns
	 * null if the file cannot be created.
	 */
	public static File getResultFile(Context context) {
		File file;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		File dir = context.getFilesDir();
		if (dir == null) {
			dir = context.getExternalFilesDir(null);
		}

		file = new File(dir, "result_" + df.format(new Date()) + ".jpg");

		int i = 1;
		while (file.exists()) {
			file = new File(dir, "result_" + df.format(new Date()) + "_(" + i++
					+ ").jpg");
		}

		try {
			file.createNewFile();
		} catch (IOException e) {
			file = null;
		}

		return file;
	}
}
