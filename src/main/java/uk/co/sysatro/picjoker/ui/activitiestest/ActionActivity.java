/*
 * Hosts a PhotoCorrection fragment over a fixed test picture and wires buttons to it. onCreate
 * either adds a new fragment under the "Decorate" tag or, after recreation, takes back the
 * instance that onSaveInstanceState stored in the bundle. The listeners are set after both
 * branches, so either instance gets them. The get_result button is disabled on click and only
 * re-enabled by the fragment's preview-saved callback, so results are asked for one at a time.
 */
package uk.co.sysatro.picjoker.ui.activitiestest;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import uk.co.sysatro.picjoker.ui.MainActivity;
import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapPixelsProvider;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

public class ActionActivity extends FragmentActivity {
    private static final String frKey = "Decorate";
    PhotoCorrection cPhoto;
    /**
     * Holds the index last reported by the fragment's focus listener; it stays NO_LAYER_FOCUSED
     * until the first report.
     */
    private int focusedLayer = LayersContainer.NO_LAYER_FOCUSED;
    private boolean usingAlteration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_activity);
        if (savedInstanceState == null) {
            cPhoto = PhotoCorrection.newInstance(MainActivity.RED_CHICK, Environment.getExternalStorageDirectory().getPath() + "/test/result.png", 100, 100);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.activityContainer, cPhoto, frKey);
            trans.commit();
        } else {
            cPhoto = (PhotoCorrection) getSupportFragmentManager().getFragment(savedInstanceState, frKey);
        }

        findViewById(R.id.e1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks the decoded picture block by block until the provider returns null. Each
                // BitmapBlockColor built on the way copies its block's pixels and recycles the
                // block bitmap, and none of them is kept.
                BitmapPixelsProvider bitmapPixelsProvider =new BitmapPixelsProvider(BitmapFactory.decodeFile(MainActivity.LION_BORDER));
                while (bitmapPixelsProvider.getNextBlockColor()!=null){

                }
            }
        });
        findViewById(R.id.get_result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                cPhoto.getResult();
            }
        });

        cPhoto.setOnFocus(new LayersContainer.OnFocusChangeListener() {
            @Override
            public void focusChange(int index) {
                focusedLayer = index;
                Log.i("OnFocus", "focused layer is" + index);
            }
        });
        cPhoto.setOnPreviewSaved(new PhotoCorrection.OnPreviewSaved() {
            @Override
            public void previewSaved(String path) {
                findViewById(R.id.get_result).setEnabled(true);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to the fragment so the else branch of onCreate can fetch the same
        // instance.
        getSupportFragmentManager().putFragment(outState, frKey, cPhoto);

    }
}
