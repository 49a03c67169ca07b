/*
 * Posts the result picture to a Facebook wall chosen through a friend picker. A click starts
 * authorization or, once authorized, opens the picker. Both answers come back through
 * onActivityResult: a successful login goes straight on to the picker, and a picked id leads to
 * copying the image, stamping it where needed and posting it. The adapter built in onCreate holds
 * the login state that the click and the result handling both check. A broadcast received while
 * the fragment is started runs the same click path.
 */
package uk.co.sysatro.picjoker.result.save;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.facebook.FacebookAdapter;
import uk.co.sysatro.picjoker.statistics.HasState;

public class FacebookSaver extends ResultSaver implements HasState {
	/**
	 * Values sent as the post type extra: a post to another user's wall, or to the viewer's own
	 * wall.
	 */
	public static final String FRIEND_WALL = "facebook friend wall";
	public static final String USER_WALL = "facebook user wall";
	private FacebookAdapter facebook;

	/**
	 * The arguments carry the button id and the source image URI, and IMAGE_URI is read back when
	 * posting.
	 */
	public static FacebookSaver newInstance(int imageButtonId, Uri pictureSrcUri) {
		FacebookSaver saver = new FacebookSaver();
		Bundle args = new Bundle();
		args.putInt("button_id", imageButtonId);
		args.putParcelable(IMAGE_URI, pictureSrcUri);
		saver.setArguments(args);
		return saver;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
					facebook.showFriendPickerActivity(FacebookSaver.this, FacebookAdapter.FACEBOOK_FRIEND_REQUEST);
				}
			}
		};
	}

	@Override
	public String getFragmentTag() {
		return "facebook_saver";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case FacebookAdapter.FACEBOOK_FRIEND_REQUEST:
				// The picker returns the chosen user under this key, and a missing id is reported
				// as a failed send.
				String id = data.getStringExtra("user_id");
				final Context context = getActivity().getApplicationContext();
				if (id == null) {
					Toast.makeText(context, R.string.send_failed,
							Toast.LENGTH_SHORT).show();
				} else {
					String post_type = "";
					// Picking oneself marks the post as a user-wall post; any other id marks it as
					// a friend-wall post.
					if (id.equals(facebook.getMyId())) {
						post_type = USER_WALL;
					} else {
						post_type = FRIEND_WALL;
					}
					try {
						Uri picture = (Uri) getArguments().get(IMAGE_URI);
						// The source is copied to a fixed name in the app's external files folder,
						// so each post overwrites the previous copy and the stamp never touches
						// the original picture.
						File result = new File(getActivity()
								.getExternalFilesDir(null),
								"img-photogenius.jpg");

						MemorySaver.copy(new File(picture.getPath()), result);
						if (ProVersion.getInstance().getVersion() == 1
								&& !ProVersion.getInstance().hasPermission(
										"remove_stamp")) {
							addStamp(result.getPath());
						}

						// The callback toasts through the application context captured above,
						// which outlives the activity.
						facebook.postBigPicture(id, new File(result.getPath()),
								new Request.Callback() {

									@Override
									public void onCompleted(Response response) {
										if (response.getError() == null) {
											Toast.makeText(
													context,
													R.string.send_ok,
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(
													context,
													R.string.send_failed,
													Toast.LENGTH_SHORT).show();
										}
									}
								});
						// This broadcast goes out as soon as the request is started, before the
						// callback reports whether it succeeded.
						sendPostIntent(post_type);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(context, R.string.send_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				// The login result is handed to the active session first, so the picker opens with
				// an authorized session.
				Session.getActiveSession().onActivityResult(getActivity(),
						requestCode, resultCode, data);
				facebook.showFriendPickerActivity(this, FacebookAdapter.FACEBOOK_FRIEND_REQUEST);

				break;
			}
		} else {
			switch (requestCode) {
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				// Any login that did not end with RESULT_OK ends with logout.
				facebook.logout();
				break;
			}
		}
	}

	@Override
	public String getState() {
		return "facebook saver";
	}
	
	private BroadcastReceiver startFacebookPostBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getOnClickListener().onClick(null);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so the broadcast only starts a post while
		// the fragment is started; the two calls must stay paired, because unregisterReceiver
		// throws for a receiver that is not registered.
		getActivity().registerReceiver(startFacebookPostBroadcastReceiver, new IntentFilter("start_facebook_post"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(startFacebookPostBroadcastReceiver);
	}
}
