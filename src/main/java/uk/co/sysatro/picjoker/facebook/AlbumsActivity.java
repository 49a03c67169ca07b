/*
 * Lets the user pick a Facebook album and then, through PhotosActivity, one photo from it.
 * onCreate asks FacebookAdapter.getAlbums for the albums of the "user_id" extra and passes itself
 * as the receiver. singleHandle then fills the list with an AlbumAdapter over the reply's "data"
 * array, or ends the screen on failure. A tapped album starts PhotosActivity for a result, and the
 * picked photo's intent is handed back to this screen's caller with a "position" extra taken from
 * the album's type. AlbumAdapter loads album covers in the background and caches them by cover id.
 */
package uk.co.sysatro.picjoker.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;

public class AlbumsActivity extends Activity implements GraphObjectReceiver {
    private ListView listView;
    /**
     * Shown in onCreate and dismissed in singleHandle, which expects it to be set by the time the
     * response arrives.
     */
    private ProgressDialog progressDialog;
    public static final String TAG = AlbumsActivity.class.getName();
    /**
     * Type of the album last tapped. It starts as "album" and is read in onActivityResult to tag
     * the returned photo.
     */
    private String albumType = "album";
    /**
     * Request code that ties PhotosActivity's result to the matching branch in onActivityResult.
     */
    private final static int FACEBOOK_PHOTO_REQUEST = 5;

    @Override
    public void singleHandle(GraphObject response) {
        // The graph object is null when the request failed, so both a missing reply and a reply
        // without "data" take the error branch.
        if (response != null && response.getProperty("data") != null) {
            listView.setAdapter(new AlbumAdapter((JSONArray) response.getProperty("data")));
        } else {
            // The dialog cannot be dismissed by back or by an outside touch, so the only way out
            // is OK, which ends this screen with RESULT_CANCELED for the caller.
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage(R.string.connection_problems);
            ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            ab.setCancelable(false);
            ab.create().show();
        }
        // Runs on both branches, so the spinner goes away whether the list or the error dialog is
        // shown. A failing dismiss is only logged instead of ending the callback with an
        // exception.
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), "Failed to dismiss dialog.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albums_layout);

        listView = (ListView) findViewById(R.id.albums_list);
        Intent intent = getIntent();
        // Used as the first part of the graph path, so a missing extra would request
        // "null/albums".
        String userId = intent.getStringExtra("user_id");
        FacebookAdapter facebookAdapter = new FacebookAdapter(this);
        facebookAdapter.getAlbums(this, userId);

        // Not cancelable, so the user waits until singleHandle dismisses it.
        progressDialog = ProgressDialog.show(AlbumsActivity.this, "Loading", "Wait...", true, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(AlbumsActivity.this, PhotosActivity.class);
                try {
                    // The item is the album's JSONObject from AlbumAdapter.getItem. If "id" or
                    // "type" is missing, the exception is printed and PhotosActivity is not
                    // started.
                    String albumId = ((JSONObject) parent.getItemAtPosition(position)).getString("id");
                    albumType = ((JSONObject) parent.getItemAtPosition(position)).getString("type");
                    intent.putExtra("album_id", albumId);
                    startActivityForResult(intent, FACEBOOK_PHOTO_REQUEST);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled photo pick leaves this screen open on the album list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FACEBOOK_PHOTO_REQUEST:
                    // An album whose type is "profile" marks the result as "avatar". Every other
                    // type, including the default before any tap, marks it "album". The intent
                    // from PhotosActivity already carries the photo id, so the caller gets both.
                    if (albumType.equals("profile")) {
                        data.putExtra("position", "avatar");
                    } else {
                        data.putExtra("position", "album");
                    }
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * List adapter over the raw "data" array of the albums reply. Each row shows the album's name,
     * description, photo count and cover.
     */
    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.length();
        }

        @Override
        public Object getItem(int i) {
            JSONObject object = null;
            try {
                object = albums.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int i) {
            // Stays 0 when the album has no usable "id".
            long id = 0;
            try {
                id = albums.getJSONObject(i).getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        /**
         * Covers are cached by cover photo id for as long as this adapter lives. A cover being
         * fetched is held as null; failed loads are taken out, so they are fetched again next time.
         */
        private Map<String, Bitmap> loadedPhotos = new HashMap<String, Bitmap>();

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The recycled view argument is ignored and every call inflates a fresh row, so the
            // cover cache is what keeps a redraw from fetching again.
            LayoutInflater inflater = (LayoutInflater)
                    AlbumsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View albumView = inflater.inflate(R.layout.albums_item, viewGroup, false);
            try {
                JSONObject obj = albums.getJSONObject(i);
                TextView albumName = (TextView) albumView.findViewById(R.id.album_name);
                try {
                    // A missing name shows the no_name text. A missing description or count leaves
                    // those fields as the layout sets them.
                    albumName.setText(obj.getString("name"));
                } catch (JSONException e) {
                    albumName.setText(R.string.no_name);
                    Log.w(TAG, "Name missed for album: " + obj.get("id"));
                }
                try {
                    TextView albumDescription = (TextView) albumView.findViewById(R.id.album_description);
                    albumDescription.setText(obj.getString("description"));
                } catch (JSONException e) {
                    Log.w(TAG, "Description missed for album: " + obj.get("id"));
                }
                TextView albumSize = (TextView) albumView.findViewById(R.id.album_size);
                try {
                    // Prefixing an empty string turns the int into text, because setText with a
                    // bare int would be read as a resource id.
                    albumSize.setText("" + obj.getInt("count"));
                } catch (JSONException e) {
                    Log.w(TAG, "Count missed for album: " + obj.get("id"));
                }
                ImageView imageView = (ImageView) albumView.findViewById(R.id.album_image);
                try {
                    // An album without "cover_photo" goes to the inner catch and shows the
                    // placeholder without any fetch.
                    final String coverID = obj.getString("cover_photo");

                    Bitmap photo = null;

                    // A present key with a null value means a fetch is still running, so no second
                    // task is started and the placeholder is shown.
                    if (loadedPhotos.containsKey(coverID)) {
                        photo = loadedPhotos.get(coverID);
                    } else {
                        // The cover is fetched in the background and the rows are shown again
                        // once it is in. A null size is not used here; covers are always fetched
                        // at album size.
                        loadedPhotos.put(coverID, null);
                        AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... voids) {
                                return FacebookAdapter.getPhoto(coverID, FacebookAdapter.PICTURE_SIZE_ALBUM);
                            }

                            @Override
                            protected void onPostExecute(Bitmap cover) {
                                // The null entry is cleared on failure but no refresh is
                                // triggered, so the next attempt only happens the next time the
                                // row is drawn.
                                if (cover == null) {
                                    loadedPhotos.remove(coverID);
                                } else {
                                    loadedPhotos.put(coverID, cover);
                                    // Redrawing the list calls getView again, which now finds the
                                    // bitmap in the cache.
                                    AlbumAdapter.this.notifyDataSetChanged();
                                }
                            }
                        };
                        AsyncUtil.startAsyncTask(asyncTask, new Void[0]);
                    }

                    // A cover not in yet falls back to the placeholder.
                    if (photo == null) {
                        imageView.setImageResource(R.drawable.album_cover_unknown);
                    } else {
                        imageView.setImageBitmap(photo);
                        loadedPhotos.put(coverID, photo);
                    }
                } catch (JSONException e) {
                    imageView.setImageResource(R.drawable.album_cover_unknown);
                    Log.w(TAG, "Caver photo missed for album: " + obj.get("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return albumView;
        }

        private JSONArray albums;

        /**
         * The array is kept as given and read on each getCount, getItem and getView call.
         */
        private AlbumAdapter(JSONArray albums) {
            this.albums = albums;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen's start and stop to Google Analytics. The two calls are paired in
        // onStart and onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
