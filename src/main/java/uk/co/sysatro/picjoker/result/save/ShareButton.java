/*
 * Shares the result image as a fragment button whose click copies the picture at IMAGE_URI to a
 * fixed file in the app's external files dir. The copy may be stamped, and it is then offered
 * through a chooser. newInstance stores the button id and the image Uri in the arguments, and the
 * click reads the Uri back from them.
 */
package uk.co.sysatro.picjoker.result.save;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;

/**
 * Sends the result to another app (ACTION_SEND chooser), stamped in the free build.
 */
public class ShareButton extends ResultSaver {
	public static final String TAG = ShareButton.class.getName();

	public static ShareButton newInstance(int buttonId, Uri image) {
		ShareButton button = new ShareButton();
		Bundle args = new Bundle();
		args.putInt("button_id", buttonId);
		args.putParcelable(IMAGE_URI, image);
		button.setArguments(args);
		return button;
	}

	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Uri picture = (Uri) getArguments().get(IMAGE_URI);
					// The name is fixed, so each share overwrites the previous copy.
					File result = new File(getActivity().getExternalFilesDir(null), "img-share.jpg");
					MemorySaver.copy(new File(picture.getPath()), result);
					if (ProVersion.getInstance().getVersion() == 1
							&& !ProVersion.getInstance().hasPermission("remove_stamp")) {
						// The stamp is drawn on the copy, so the picture at IMAGE_URI stays
						// unstamped.
						addStamp(result.getPath());
					}
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("image/jpeg");
					send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));
					// A null title leaves the chooser's heading to the system.
					startActivity(Intent.createChooser(send, null));
				} catch (IOException e) {
					Log.e(TAG, "Share failed", e);
					Toast.makeText(getActivity(), R.string.send_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public String getFragmentTag() {
		return SAVER_SHARE;
	}
}
