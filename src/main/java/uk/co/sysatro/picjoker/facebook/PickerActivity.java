/*
 * Shows the signed-in Facebook user and then the user's friends in one list, fetched through two
 * chained Graph requests, and returns the tapped entry's id. onCreate puts up a blocking progress
 * dialog and calls load("me"). The callback for "me" adds the user and then calls
 * load("me/friends"). The callback for the friends adds each friend, sets the adapter over names
 * and dismisses the dialog. ids and names are parallel lists filled only by add, so a list
 * position indexes both. Either request failing goes to showError, which dismisses the dialog and,
 * once OK is pressed, ends with RESULT_CANCELED.
 */
package uk.co.sysatro.picjoker.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.facebook.GraphObject;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.sysatro.picjoker.R;

/**
 * Lists the user ("me") first, then the user's friends, and returns the tapped one's id under
 * "user_id". The caller gets RESULT_CANCELED if the list cannot be loaded.
 */
public class PickerActivity extends Activity {
    public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
    public static final String TAG = PickerActivity.class.getName();
    /**
     * Kept in step with names: entry i of each list is the same person, in the order the responses
     * arrived.
     */
    private final List<String> ids = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private ListView listView;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickers);

        listView = (ListView) findViewById(R.id.picker_fragment);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent data = new Intent();
                // The adapter is built over names, so the tapped position picks the matching id
                // from the parallel list.
                data.putExtra("user_id", ids.get(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        // Indeterminate and not cancellable, so the user waits until the friends arrive or
        // showError replaces it.
        progressDialog = ProgressDialog.show(PickerActivity.this, "Loading", "Wait...", true, false);
        // The friends are asked for once "me" has arrived.
        load("me");
    }

    /**
     * Handles both "me" and "me/friends", choosing what to do in the callback by comparing
     * graphPath, so one method drives the chain.
     */
    private void load(final String graphPath) {
        Request request = new Request();
        request.setGraphPath(graphPath);
        request.setSession(Session.getActiveSession());
        request.setCallback(new Request.Callback() {
            public void onCompleted(Response response) {
                GraphObject object = response.getGraphObject();
                if (object == null) {
                    showError();
                } else if (graphPath.equals("me")) {
                    add(object.getInnerJSONObject());
                    load("me/friends");
                } else if (object.getProperty("data") == null) {
                    showError();
                } else {
                    JSONArray friends = (JSONArray) object.getProperty("data");
                    for (int i = 0; i < friends.length(); i++) {
                        try {
                            // A friend whose element cannot be read is skipped and the loop goes
                            // on with the rest.
                            add(friends.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The adapter is set only after both answers, so the list appears once, with
                    // the user and all friends together.
                    listView.setAdapter(new ArrayAdapter<String>(PickerActivity.this,
                            android.R.layout.simple_list_item_1, names));
                    dismissProgress();
                }
            }
        });
        request.executeAsync();
    }

    /**
     * An entry without an id is left out; one without a name is shown as "no name".
     */
    private void add(JSONObject user) {
        try {
            // getString throws before anything is added, so an entry without an id grows neither
            // list and the two lists stay aligned.
            ids.add(user.getString("id"));
            names.add(user.optString("name", getString(R.string.no_name)));
        } catch (JSONException e) {
            Log.w(TAG, "Id missed for user: " + user);
        }
    }

    /**
     * Same non-cancellable alert as AlbumsActivity: OK cancels and finishes this screen.
     */
    private void showError() {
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
        // Dismissed after the alert is shown, so the screen never sits without a dialog in front
        // of it.
        dismissProgress();
    }

    private void dismissProgress() {
        // A failed dismiss is only logged, so a failure here cannot crash a request callback.
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getName(), "Failed to dismiss dialog.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop, so analytics counts the time this screen is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
