/*
 * Wraps the Facebook SDK session and the Graph calls used by the picture screens. Every method
 * works on the shared Session.getActiveSession(). The constructors reuse that session or create
 * and register one, reopening it for reading when a token was cached, and authorize opens it for
 * publishing with the listed permissions. getAlbums and getPhotos run asynchronous requests and
 * hand the reply's graph object to a GraphObjectReceiver, while postBigPicture uploads a photo
 * into an album. The static getPhoto and loadPhoto fetch a picture over HTTP with the active
 * session's access token and block the calling thread, as do getUserPic and getMyId.
 */
package uk.co.sysatro.picjoker.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.result.save.MemorySaver;

public class FacebookAdapter {
    /**
     * Graph base URL, which the "facebook.graph.url" system property can override. Paths are
     * appended directly, so it must end with a slash.
     */
    private static final String ROOT = System.getProperty("facebook.graph.url", "https://graph.facebook.com/");

    /**
     * Values for the "type" query parameter of a picture URL.
     */
    public static final String PICTURE_SIZE_NORMAL = "normal";
    public static final String PICTURE_SIZE_ALBUM = "album";
    public static final String PICTURE_SIZE_THUMBNAIL = "thumbnail";

    public static final int FACEBOOK_FRIEND_REQUEST = 3;
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    private Activity activity = null;
    private Fragment fragment = null;
    /**
     * Requested by authorize when the session is opened for publishing.
     */
    private List<String> permissions = Arrays.asList("publish_stream", "user_photos", "friends_photos");

    public FacebookAdapter(Activity a) {
        // Set first because getContext reads it while the session is built.
        activity = a;
        Session session = Session.getActiveSession();
        if (session == null) {
            // A new session takes its application id from the app_id string resource.
            session = new Session.Builder(getContext())
                    .setApplicationId(getContext().getResources().getString(R.string.app_id)).build();
        }
        Session.setActiveSession(session);
        // Only a session with a cached token is reopened here, without asking the user. Any other
        // session waits for authorize.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(a).setCallback(statusCallback));
        }
    }

    public FacebookAdapter(Activity a, Bundle savedInstanceState) {
        activity = a;
        Session session = Session.getActiveSession();
        if (session == null) {
            // Restores a session saved in the bundle. Without a bundle, a plain session is created
            // for the activity.
            if (savedInstanceState != null) {
                session = Session.restoreSession(a, null, statusCallback, savedInstanceState);
            } else {
                session = new Session(a);
            }
        }
        Session.setActiveSession(session);
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            if (fragment == null) {
                session.openForRead(new Session.OpenRequest(a).setCallback(statusCallback));
            } else {
                session.openForRead(new Session.OpenRequest(fragment).setCallback(statusCallback));
            }
        }
    }

    public FacebookAdapter(Activity a, Fragment f) {
        // Only the fragment is stored, so getContext goes through fragment.getActivity() and the
        // fragment must be attached. The read open below still uses the activity a.
        fragment = f;
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session.Builder(getContext())
                    .setApplicationId(getContext().getResources().getString(R.string.app_id)).build();
        }
        Session.setActiveSession(session);
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(a).setCallback(statusCallback));
        }
    }

    public void authorize() {
        Session session = Session.getActiveSession();
        session.getState().isOpened();
        // A session that is already open is left as it is.
        if (!session.isOpened()) {
            if (session.isClosed() || session.getState() == SessionState.OPENING) {
                // A closed or stuck session cannot be reopened; replace it and try again
                Session.setActiveSession(new Session.Builder(getContext())
                        .setApplicationId(getContext().getResources().getString(R.string.app_id)).build());
                // The new session is now the active one. The recursion stops once the active
                // session is neither closed nor OPENING.
                authorize();
            } else {
                // Opening through the fragment sends the login result to the fragment when one was
                // given; otherwise it goes to the activity.
                if (fragment != null) {
                    session.openForPublish(new Session.OpenRequest(fragment).setCallback(statusCallback).setPermissions(permissions));
                } else {
                    session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback).setPermissions(permissions));
                }
            }
        }
    }

    public boolean isAuthorized() {
        Session session = Session.getActiveSession();
        // Requires an active session, which the constructors set.
        return session.isOpened() && !session.isClosed();
    }

    public void logout() {
        Session session = Session.getActiveSession();
        // Also clears the cached token, so a later constructor finds no CREATED_TOKEN_LOADED state
        // and does not reopen the session silently.
        session.closeAndClearTokenInformation();
    }

    /**
     * Starts PickerActivity with the FRIEND_PICKER data, and the result comes back to the given
     * fragment with requestCode. The overload below does the same for an activity.
     */
    public void showFriendPickerActivity(Fragment f, int requestCode) {
        Intent intent = new Intent();
        intent.setData(PickerActivity.FRIEND_PICKER);
        intent.setClass(getContext(), PickerActivity.class);
        f.startActivityForResult(intent, requestCode);
    }

    public void showFriendPickerActivity(Activity a, int requestCode) {
        Intent intent = new Intent();
        intent.setData(PickerActivity.FRIEND_PICKER);
        intent.setClass(a, PickerActivity.class);
        a.startActivityForResult(intent, requestCode);
    }

    @Deprecated
    public void postPicture(String pictureSrc, String userId, String href) throws IOException {
        Facebook facebook = new Facebook(getContext().getResources().getString(R.string.app_id));
        Session session = Session.getActiveSession();
        facebook.setSession(session);
        String method = "stream.publish";
        Bundle params = new Bundle();
        JSONObject media = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            media.put("name", "PicJoker");

            JSONObject picture = new JSONObject();
            picture.put("type", "image");
            picture.put("src", pictureSrc);
            picture.put("href", href);
            array.put(picture);
            media.put("media", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject actionLinks = new JSONObject();
        try {
            actionLinks.put("value", "ALL_FRIENDS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.putString("attachment", media.toString());
        params.putString("target_id", userId);
        params.putString("method", method);
        System.err.println(facebook.request(params));
    }

    public void postBigPicture(String albumId, Bitmap src, Request.Callback callback) {
        Session s = Session.getActiveSession();
        Log.e("Upload big photo", albumId);
        // The upload request's default path is replaced so the photo goes into the given album.
        // The callback runs when the asynchronous upload ends.
        Request request = Request.newUploadPhotoRequest(s, src, callback);
        request.setGraphPath(albumId + "/photos");
        request.executeAsync();
    }

    public void postBigPicture(String albumId, File src, Request.Callback callback) throws FileNotFoundException {
        Session s = Session.getActiveSession();
        Log.e("Upload big photo", albumId);
        // Same as the Bitmap version, but a missing file fails here with FileNotFoundException
        // before anything is sent.
        Request request = Request.newUploadPhotoRequest(s, src, callback);
        request.setGraphPath(albumId + "/photos");
        request.executeAsync();
    }

    public Bitmap getUserPic(String userID) {
        String imageURL;
        Bitmap bitmap = null;
        // Blocks the calling thread while fetching the user's large picture. On an IOException a
        // toast is shown and null is returned, and a stream that cannot be decoded also gives
        // null.
        imageURL = ROOT + userID + "/picture?type=large&access_token=" + Session.getActiveSession().getAccessToken();
        try {
            bitmap = BitmapFactory.decodeStream((InputStream) new URL(imageURL).getContent());
        } catch (IOException e1) {
            Toast.makeText(getContext(), R.string.connection_problems, Toast.LENGTH_SHORT).show();
            Log.d("TAG", "Loading Picture FAILED");
            e1.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The callback passes on the reply's graph object, which the receiver must handle as null when
     * the request failed; AlbumsActivity does so.
     */
    public void getAlbums(final GraphObjectReceiver receiver, final String userId) {
        Request request = new Request();
        request.setGraphPath(userId + "/albums");
        request.setSession(Session.getActiveSession());
        request.setCallback(new Request.Callback() {
            public void onCompleted(Response response) {
                receiver.singleHandle(response.getGraphObject());
            }
        });
        request.executeAsync();
    }

    /**
     * Blocks the calling thread, and both activities call it from a background task. A null size
     * falls back to "album", so getPhoto("123", null) requests ROOT +
     * "123/picture?type=album&access_token=" followed by the token.
     */
    public static Bitmap getPhoto(String photoID, String size) {
        String imageURL;
        Bitmap bitmap = null;
        imageURL = ROOT + photoID + "/picture?type=" + (size != null ? size : PICTURE_SIZE_ALBUM);
        imageURL += "&access_token=" + Session.getActiveSession().getAccessToken();
        HttpURLConnection connection = null;
        try {
            // A failure to open the connection returns null at once. A read or decode failure
            // below also ends with null, after the connection is released.
            connection = (HttpURLConnection) new URL(imageURL).openConnection();
            connection.setInstanceFollowRedirects(true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e1) {
            Log.d("TAG", "Loading Picture FAILED");
            e1.printStackTrace();
        } finally {
            // closes the stream and the connection
            connection.disconnect();
        }
        return bitmap;
    }

    /**
     * Builds the same URL as getPhoto, but MemorySaver.load writes the raw bytes to the file
     * fileImage instead of decoding them. Any IOException goes to the caller.
     */
    public static void loadPhoto(String photoID, String size, String fileImage) throws IOException {
        String imageURL;
        imageURL = ROOT + photoID + "/picture?type=" + (size != null ? size : PICTURE_SIZE_ALBUM);
        imageURL += "&access_token=" + Session.getActiveSession().getAccessToken();
        HttpURLConnection connection = null;
        connection = (HttpURLConnection) new URL(imageURL).openConnection();
        connection.setInstanceFollowRedirects(true);
        MemorySaver.load(connection.getInputStream(), new FileOutputStream(fileImage));
    }

    /**
     * Same shape as getAlbums, for the photos of albumId; PhotosActivity is the receiver.
     */
    public void getPhotos(String albumId, final GraphObjectReceiver receiver) {
        Request request = new Request();
        request.setGraphPath(albumId + "/photos");
        request.setSession(Session.getActiveSession());
        request.setCallback(new Request.Callback() {
            public void onCompleted(Response response) {
                receiver.singleHandle(response.getGraphObject());
            }
        });
        request.executeAsync();
    }

    /**
     * Runs synchronously with executeAndWait, so it must be called off the UI thread. Only the
     * "id" field is requested.
     */
    public String getMyId() {
        String id = null;
        Request request = new Request();
        request.setGraphPath("me");
        Bundle p = new Bundle();
        p.putString("fields", "id");
        request.setParameters(p);
        request.setSession(Session.getActiveSession());
        Response response = request.executeAndWait();
        // Returns null when the request reports an error or the reply has no "id".
        if (response.getError() == null) {
            try {
                id = response.getGraphObject().getInnerJSONObject().getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Uses the application context of the fragment's activity when a fragment was given, and of
     * the activity otherwise.
     */
    private Context getContext() {
        Context context = null;
        if (fragment != null) {
            Activity activity = fragment.getActivity();
            context = activity.getApplicationContext();
        } else {
            context = activity.getApplicationContext();
        }
        return context;
    }

    private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Session state changes are not acted on; only the exception argument is printed.
            System.out.println(exception);
        }
    }
}
