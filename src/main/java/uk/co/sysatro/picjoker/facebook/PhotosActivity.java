/*
 * Shows the photos of one album as a grid and returns the tapped photo's id to the caller.
 * onCreate reads the "album_id" extra, shows a progress dialog and asks FacebookAdapter.getPhotos
 * with this activity as the receiver. singleHandle then builds a PhotosAdapter over the reply's
 * "data" array. A tap finishes the screen with RESULT_OK and the id under FACEBOOK_PHOTO_ID, while
 * an empty album or a failed request finishes it with RESULT_CANCELED. The adapter fetches each
 * uncached photo in a background task and grows the grid by one cell as each fetch is stored.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.GraphObject;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;

public class PhotosActivity extends Activity implements GraphObjectReceiver {
    /**
     * Extra key for the picked photo id. AlbumsActivity passes this intent on to its own caller.
     */
    public final static String FACEBOOK_PHOTO_ID = "facebook_photo_id";
    private ProgressDialog progressDialog;
    private String albumId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_layout);
        Intent intent = getIntent();
        albumId = intent.getStringExtra("album_id");
        // Not cancelable; singleHandle dismisses it once the grid is set up.
        progressDialog = ProgressDialog.show(PhotosActivity.this, "Loading", "Wait...", true, false);
        FacebookAdapter adapter = new FacebookAdapter(this);
        adapter.getPhotos(albumId, this);
    }

    @Override
    public void singleHandle(GraphObject response) {
        // A null graph object means the request failed. That case and a reply without "data" both
        // end in the error dialog.
        if (response != null && response.getProperty("data") != null) {
            try {
                final JSONArray photos = response.getInnerJSONObject().getJSONArray("data");
                final GridView gridView = (GridView) findViewById(R.id.photos_grid);
                final PhotosAdapter photosAdapter = new PhotosAdapter(photos);
                gridView.setAdapter(photosAdapter);
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e(getClass().getName(), "Failed to dismiss dialog.");
                }

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> adapterView, View view, final int i, long l) {
                        try {
                            // The id comes from the photo's JSONObject in the adapter. If it has
                            // none, the exception is printed and the screen stays open.
                            String photoId = ((JSONObject) photosAdapter.getItem(i)).getString("id");
                            Intent intent = new Intent();
                            intent.putExtra(FACEBOOK_PHOTO_ID, photoId);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // An empty "data" array gives a count of 0, so the screen closes with a toast
                // instead of showing an empty grid.
                if (photosAdapter.getCount() == 0) {
                    setResult(RESULT_CANCELED);
                    Toast.makeText(getApplicationContext(), R.string.empty_album, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The dialog cannot be dismissed except by OK, which ends the screen with
            // RESULT_CANCELED.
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
    }

    private class PhotosAdapter extends BaseAdapter {

        // Shows one cell more than already loaded, so photos appear one after another
        @Override
        public int getCount() {
            // With 10 photos and 3 stored this gives 4 cells, and once all 10 are stored it stays
            // at 10. Failed fetches are stored as null and still count, so the grid keeps growing
            // past them.
            return photos.length() > loadedPhotos.size() ? loadedPhotos.size() + 1 : photos.length();
        }

        @Override
        public Object getItem(int i) {
            JSONObject object = null;
            try {
                object = photos.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int i) {
            long id = 0;
            try {
                // Stays 0 when the photo has no usable "id".
                id = photos.getJSONObject(i).getLong("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }

        /**
         * Maps a photo id to its bitmap and is written only on the UI thread. A null value marks a
         * fetch that returned nothing.
         */
        private Map<String, Bitmap> loadedPhotos = new HashMap<String, Bitmap>();

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater)
                    PhotosActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The photo_item layout's root is the ImageView. The recycled view argument is
            // ignored, and a new cell is inflated on each call.
            ImageView imageView = (ImageView) inflater.inflate(R.layout.photo_item, viewGroup, false);

            final JSONObject obj;
            try {
                obj = photos.getJSONObject(i);
                final String photoId = obj.getString("id");
                if (loadedPhotos.containsKey(photoId)) {
                    // A stored null leaves the cell empty.
                    imageView.setImageBitmap(loadedPhotos.get(photoId));
                } else {
                    // Puts the loading drawable in the cell through BitmapWorkerTask while the
                    // photo is fetched.
                    BitmapWorkerTask.loadImage(imageView,  R.drawable.loading, true, 1000000 - i, Bitmap.Config.ARGB_8888);
                    // The result is delivered with runOnUiThread from inside the background work,
                    // so the task itself returns nothing.
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            Log.e("Picture loading ", photoId);
                            // Blocking network fetch at album size, which gives null when it
                            // fails.
                            final Bitmap bitmap = FacebookAdapter.getPhoto(photoId, FacebookAdapter.PICTURE_SIZE_ALBUM);
                            Log.e("End picture loading ", photoId);
                            PhotosActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stored on the UI thread, which reads the cache, before the
                                    // refresh so the rebuilt cell finds it in the cache.
                                    loadedPhotos.put(photoId, bitmap);
                                    PhotosAdapter.this.notifyDataSetChanged();
                                }
                            });
                            return null;
                        }
                    };
                    AsyncUtil.startAsyncTask(asyncTask, new Void[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return imageView;
        }

        private JSONArray photos;

        private PhotosAdapter(JSONArray photos) {
            this.photos = photos;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen's start and stop to Google Analytics, paired with the call in
        // onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
