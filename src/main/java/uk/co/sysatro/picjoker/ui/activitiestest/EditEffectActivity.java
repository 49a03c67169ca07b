/*
 * Test screen for a Decorate fragment over a fixed border picture, where layers can be added,
 * flipped, removed and recoloured. The fragment is added under the "Decorate" tag on first start
 * and taken back from the saved bundle after recreation. The fragment's focus listener keeps
 * focusedLayer current, and nearly every button and seek bar acts on that index. The flip and
 * remove buttons do nothing without a focused layer. The colour-filter actions ask the fragment
 * for that layer's ColorFilterManager and catch the DeadObjectException that the lookup can throw.
 */
package uk.co.sysatro.picjoker.ui.activitiestest;

import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.util.ArrayList;

import uk.co.sysatro.picjoker.ui.MainActivity;
import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.fragments.Decorate;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

public class EditEffectActivity extends FragmentActivity implements LayersContainer.OnFocusChangeListener {
    private static final String frKey = "Decorate";
    PhotoCorrection cPhoto;
    /**
     * Created or restored in onCreate before any listener is set, since setOnFocus and
     * setOnSavedCallBack are called on it directly.
     */
    Decorate fragment;
    /**
     * Index of the layer the fragment last reported as focused. It starts at NO_LAYER_FOCUSED, so
     * layer actions are either skipped or end in the caught exception until a layer is picked.
     */
    private int focusedLayer = LayersContainer.NO_LAYER_FOCUSED;
    private boolean usingAlteration;
    private boolean setLock = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_effect);

        if (savedInstanceState == null) {
            fragment = Decorate.newInstance(MainActivity.LION_BORDER, false);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            //add your fragment
            ft.add(R.id.activityContainer, fragment, frKey);
            ft.commit();
        } else {
            fragment = (Decorate) getSupportFragmentManager().getFragment(savedInstanceState, frKey);
        }

        // Registered on every onCreate, so a fragment restored from the bundle also reports focus
        // into this activity's field.
        fragment.setOnFocus(new LayersContainer.OnFocusChangeListener() {
            @Override
            public void focusChange(int index) {
                focusedLayer = index;
                Log.i("OnFocus", "focused layer is" + index);
            }
        });
        final Button add = (Button) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Centred in the decorate view, its longer side a quarter of the view's shorter one, as
                // DecorateActivity places an object.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image bounds are read: with inJustDecodeBounds no pixels are allocated,
                // and outWidth and outHeight carry the size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(MainActivity.RED_CHICK, options);
                View view = fragment.getView();
                // Worked example: a 1080x1920 view and a 400x300 image give 1080 / 4 / 400 =
                // 0.675. The layer is then 270x202.5 at x = 540 - 135 = 405 and y = 960 - 101.25 =
                // 858.75. The view must already be laid out; at zero size the scale and the rect
                // are zero.
                float scale = Math.min(view.getWidth(), view.getHeight()) / 4f / Math.max(options.outWidth, options.outHeight);
                float x = view.getWidth() / 2f - options.outWidth * scale / 2, y = view.getHeight() / 2f - options.outHeight * scale / 2;
                fragment.addLayerInScreenRect(MainActivity.RED_CHICK, new RectF(x, y, x + options.outWidth * scale, y + options.outHeight * scale), false);
            }
        });
        final Button get = (Button) findViewById(R.id.get);
        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks to whichever index is current, without the focus check that the flip
                // buttons make.
                fragment.setLockToLayer(true, focusedLayer);
            }
        });
        final Button flip = (Button) findViewById(R.id.fliph);
        flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusedLayer != LayersContainer.NO_LAYER_FOCUSED) {
                    fragment.flipHorizontal();
                }
            }
        });
        findViewById(R.id.flipv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusedLayer != LayersContainer.NO_LAYER_FOCUSED) {
                    fragment.flipVertical();
                }
            }
        });
        findViewById(R.id.toolbar_button).setOnClickListener(new View.OnClickListener() {
            // Per-listener state that decides the next visibility instead of the view's current
            // one. Because it starts false, the first press always sets VISIBLE, and each press
            // after that toggles.
            boolean trigger = false;

            @Override
            public void onClick(View v) {
                if (!trigger)
                    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.toolbar).setVisibility(View.GONE);
                trigger = !trigger;
                // Moves the toolbar to the top of its parent's drawing order on every press.
                findViewById(R.id.toolbar).bringToFront();
            }
        });
        findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (focusedLayer != LayersContainer.NO_LAYER_FOCUSED) {
                    // Removal is guarded like the flips. focusedLayer is not reset here and keeps
                    // its old value until the fragment reports a new focus.
                    fragment.removeLayer(focusedLayer);
                }
            }
        });

        findViewById(R.id.delBrigtness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each of the four reset buttons clears one kind of change on the focused
                    // layer's filter; a failed lookup only prints its stack trace.
                    fragment.getColorFilterOfLayer(focusedLayer).removeBrightnessChanges();
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.delcontarst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    fragment.getColorFilterOfLayer(focusedLayer).removeContrastChanges();
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.rgb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    fragment.getColorFilterOfLayer(focusedLayer).removeRGBChanges();
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    fragment.getColorFilterOfLayer(focusedLayer).removeAlphaChanges();
                } catch (DeadObjectException e) {
                    e.printStackTrace();
                }
            }
        });
        // Only logs; the regions passed in are not used.
        fragment.setOnSavedCallBack(new LayersContainer.OnLayersSaved() {
            @Override
            public void onLayersSaved(ArrayList<RegionResult> results) {
                Log.i("Layers", "saved");
            }
        });
        // One listener instance serves all six seek bars below and branches on seekBar.getId(). The
        // progress maps as on the decorate screen: R, G, B and alpha as they are, brightness and
        // contrast less 100. With no focused layer the filter lookup throws, is logged and nothing changes.
        final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    // The filter is looked up again on every progress event, so moving a bar after
                    // focusing another layer changes that other layer.
                    ColorFilterManager colorFilter = fragment.getColorFilterOfLayer(focusedLayer);
                    if (seekBar.getId() == R.id.Red) {
                        colorFilter.setR(i);
                    } else if (seekBar.getId() == R.id.green) {
                        colorFilter.setG(i);
                    } else if (seekBar.getId() == R.id.blue) {
                        colorFilter.setB(i);
                    } else if (seekBar.getId() == R.id.alpha) {
                        colorFilter.setAlpha(i);
                    } else if (seekBar.getId() == R.id.brightness) {
                        // Worked example: progress 150 sets brightness 50, progress 100 sets 0 and
                        // progress 0 sets -100; contrast maps the same way.
                        colorFilter.setBrightness(i - 100);
                    } else if (seekBar.getId() == R.id.contrast) {
                        colorFilter.setContrast(i - 100);
                    }
                } catch (DeadObjectException ex) {
                    Log.w("EditEffectActivity", "No layer to change", ex);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        ((SeekBar) findViewById(R.id.Red)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.green)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.blue)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.alpha)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.brightness)).setOnSeekBarChangeListener(seekBarChangeListener);
        ((SeekBar) findViewById(R.id.contrast)).setOnSeekBarChangeListener(seekBarChangeListener);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the else branch of onCreate fetch back the same fragment instance after recreation.
        getSupportFragmentManager().putFragment(outState, frKey, fragment);
    }

    @Override
    public void focusChange(int index) {
        // Sets the same field as the anonymous listener in onCreate; this class never registers
        // itself as a listener.
        focusedLayer = index;
    }
}
