/*
 * Shows a Crop fragment over a test picture, with buttons to rotate it and to finish. The fragment
 * is created and added under the "Crop" tag on first start and fetched back from the saved bundle
 * after recreation. Pressing crop asks the fragment for its result and ends the activity with
 * RESULT_OK, passing the crop box as the "crop" extra.
 */
package uk.co.sysatro.picjoker.ui.activitiestest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import uk.co.sysatro.picjoker.ui.MainActivity;
import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.fragments.Crop;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

public class CropActivity extends FragmentActivity {
    private static final String frKey = "Crop";
    /**
     * Assigned in both branches of onCreate before anything uses it, since setOnFocus and every
     * button listener dereference it.
     */
    Crop fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop);

        if (savedInstanceState == null) {
            // Added only when there is no saved state. Otherwise the fragment manager has already
            // re-created the old fragment, and adding another would put a second one in the
            // container.
            fragment = Crop.newInstance(MainActivity.WHITE_CHICK, 2, 3, true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //add your fragment
            ft.add(R.id.crop_fragment, fragment, frKey);
            ft.commit();
        } else {
            //Restore the fragment's instance
            fragment = (Crop) getSupportFragmentManager().getFragment(savedInstanceState, frKey);
        }
        final Button b = (Button) findViewById(R.id.crop);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The callback goes before getResult(), which delivers the regions through it: the
                // picture's first, then the crop box in picture pixels, which goes back to the caller.
                fragment.setOnSavedCallBack(new LayersContainer.OnLayersSaved() {
                    @Override
                    public void onLayersSaved(ArrayList<RegionResult> regions) {
                        setResult(RESULT_OK, new Intent().putExtra("crop", regions.get(1).rect));
                        finish();
                    }
                });
                fragment.getResult();
            }
        });
        final Button plus = (Button) findViewById(R.id.rotateP);
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons differ only in the flag they pass to rotate.
                fragment.rotate(true);
            }
        });
        final Button minus = (Button) findViewById(R.id.rotateS);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.rotate(false);
            }
        });

        // Focus changes are only logged here; this activity keeps no focus state.
        fragment.setOnFocus(new LayersContainer.OnFocusChangeListener() {
            @Override
            public void focusChange(final int index) {
                Log.i("Focus change",""+index);
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a reference to the fragment so the else branch of onCreate can fetch the same
        // instance after recreation.
        getSupportFragmentManager().putFragment(outState, frKey, fragment);

    }
}
