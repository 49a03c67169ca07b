/*
 * Lets the user pick a photo from Facebook. A click either starts authorization or, once
 * authorized, opens the friend picker. A friend-picker result records whether the chosen id is the
 * user's own and opens AlbumsActivity for that id. An album result downloads the chosen photo into
 * a fixed file and returns its path, which PhotoSource then compresses and broadcasts. An
 * authorization result is handed to the active Session before the friend picker opens, and a
 * failed authorization logs out.
 */
package uk.co.sysatro.picjoker.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;

import java.io.File;
import java.io.IOException;

import uk.co.sysatro.picjoker.facebook.AlbumsActivity;
import uk.co.sysatro.picjoker.facebook.FacebookAdapter;

/*
 * Source fragment that can take pictures from Facebook. 
 */
public class FacebookSource extends PhotoSource  {
	
	/**
	 * Created in onCreate from the hosting activity, so the click listener and processResult both
	 * need onCreate to have run first.
	 */
	private FacebookAdapter facebook;
	private String sourceTempFile;
	/**
	 * Set to "user" or "friend" from the friend-picker result, kept across re-creation with
	 * position, and used in getSourceName.
	 */
	private String owner = "friend";
	private String position = "photo";
	
	//facebook request
	private static final int FACEBOOK_ALBUM_REQUEST = 4;
	
	/********Platform methods*******/
	public static FacebookSource newInstance(int imageButtonId) {
		FacebookSource fBooSrcFrg = new FacebookSource();
		Bundle args = new Bundle();
        // The button id goes into the fragment arguments, so the framework keeps it when it
        // re-creates the fragment.
        args.putInt("button_id", imageButtonId);
        fBooSrcFrg.setArguments(args);
        return fBooSrcFrg;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebook = new FacebookAdapter(getActivity(), this);
		// Both keys are always written in onSaveInstanceState, so a restored bundle holds values
		// for them.
		if (savedInstanceState != null) {
			owner = savedInstanceState.getString("owner");
			position = savedInstanceState.getString("position");
		}		
	}
	
	/********Fragment methods*******/
	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				//check if authorized
				if (!facebook.isAuthorized()) {
					// processResult opens the friend picker when a result with
					// Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE arrives.
					facebook.authorize();
				}
				else {
					//friend picker request
					facebook.showFriendPickerActivity(FacebookSource.this, FacebookAdapter.FACEBOOK_FRIEND_REQUEST);
				}
			}
		};
	}	
	
	@Override
	protected String processResult(int requestCode, int resultCode, Intent data, Context context) throws IOException {
		// Stays null in every case except the album result, so PhotoSource skips compression and
		// broadcasts a finish with no image path.
		String path = null;
		Session session;
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			// The friend picker is started in onClick and after authorization with this request
			// code.
			case FacebookAdapter.FACEBOOK_FRIEND_REQUEST:
				String id = data.getStringExtra("user_id");
				//check if it is the user
				String myId = facebook.getMyId();
				// A null id from the adapter counts as a friend. For example, myId "42" with a
				// picked id "42" gives owner "user".
				if (myId != null && myId.equals(id)) {
					owner = "user";
				} else {
					owner = "friend";
				}
				startAlbumsActivity(id);
				break;
				
			case FACEBOOK_ALBUM_REQUEST:
				//extract image source
				String imgId = data.getStringExtra("facebook_photo_id");
				// getFacebookTempFile returns null if it cannot create the file, and getPath then
				// throws; PhotoSource's background task catches this as a load error.
				sourceTempFile = getFacebookTempFile(getActivity()).getPath();
				// The photo goes to the same fixed file on every pick, so each download replaces
				// the last one.
				FacebookAdapter.loadPhoto(imgId, "normal", sourceTempFile);
				return sourceTempFile;
				
			//facebook authorization result
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				session = Session.getActiveSession();
				// The result goes to the session first, so authorization is finished before the
				// friend picker needs it.
				session.onActivityResult(getActivity(), requestCode, resultCode, data);
				facebook.showFriendPickerActivity(this, FacebookAdapter.FACEBOOK_FRIEND_REQUEST);
				break;
			}
		} else {
			// For results that are not OK, only a failed authorization acts (by logging out).
			// Every other case returns null.
			switch(requestCode) {
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				facebook.logout();
				break;
			}
		}
			
		
		return path;
	}
	
	@Override
	public String getSourceName() {
		// For example, with owner "user" and position "photo" this returns "facebook user photo".
		return FACEBOOK_SOURCE + " " + owner + " " + position;
	}
	
	@Override
	public String getFragmentTag() {
		return FACEBOOK_SOURCE;
	}
	
	private void startAlbumsActivity(String id) {
		Intent intent = new Intent(getActivity(), AlbumsActivity.class);
        intent.putExtra("user_id", id);
        // The result comes back to processResult under FACEBOOK_ALBUM_REQUEST and carries a
        // "facebook_photo_id" extra.
        startActivityForResult(intent, FACEBOOK_ALBUM_REQUEST);
	}		
	
@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putString("owner", owner);
		outState.putString("position", position);
		super.onSaveInstanceState(outState);
	}
	
	public static File getFacebookTempFile(Context context) {
		// The name is fixed and the file lives in the app's files directory. createNewFile
		// returning false for an existing file is not an error. The method returns null only on
		// IOException, so callers must check for it.
		File facebookFile = new File(context.getFilesDir(), "facebook_source.jpg");
		try {
			facebookFile.createNewFile();
		} catch (IOException e) {
			facebookFile = null;
		}
		return facebookFile;
	}
	
}
