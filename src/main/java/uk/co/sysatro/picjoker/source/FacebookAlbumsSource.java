/*
 * A photo source button that starts a Facebook login on a click while unauthorized, and otherwise
 * opens the album browser for a result. The adapter made in onCreate supplies the login check, and
 * processResult returns no path for any result.
 */
package uk.co.sysatro.picjoker.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.sysatro.picjoker.facebook.AlbumsActivity;
import uk.co.sysatro.picjoker.facebook.FacebookAdapter;

public class FacebookAlbumsSource extends PhotoSource {
	/**
	 * Request code that matches the album browser's result in processResult.
	 */
	private static final int FACEBOOK_ALBUM_REQUEST = 4;
	private FacebookAdapter facebook;

	public static FacebookAlbumsSource newInstance(int index) {
		FacebookAlbumsSource source = new FacebookAlbumsSource();
		Bundle args = new Bundle();
		args.putInt("button_id", index);
		source.setArguments(args);
		return source;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built in onCreate, so the click listener must not run before the fragment
		// is created.
		facebook = new FacebookAdapter(getActivity(), this);
	}

	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!facebook.isAuthorized()) {
					facebook.authorize();
				} else {
					Intent intent = new Intent(getActivity(),
							AlbumsActivity.class);
					startActivityForResult(intent, FACEBOOK_ALBUM_REQUEST);
				}

			}
		};
	}

	@Override
	public String getFragmentTag() {
		return "facebook album tag";
	}
	
	@Override
	protected String processResult(int requestCode, int resultCode, Intent data,
			Context context)  {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case FACEBOOK_ALBUM_REQUEST:
				// the selected photo id is read but not used yet
				data.getStringExtra("facebook_photo_id");
				break;
			}
		}
		return null;
	}

	@Override
	public String getSourceName() {
		return "";
	}
}
