/*
 * Launches the UI library's test screens. onCreate first makes sure the external test folder holds
 * three solid-colour PNGs, for example a red 400x300 picture. It then wires each of three buttons
 * to start one test activity. The picture paths are public constants, so the test screens can load
 * the same files.
 */
package uk.co.sysatro.picjoker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.sysatro.picjoker.ui.activitiestest.ActionActivity;
import uk.co.sysatro.picjoker.ui.activitiestest.CropActivity;
import uk.co.sysatro.picjoker.ui.activitiestest.EditEffectActivity;

/**
 * Launcher of the ui library's test screens. The test pictures are plain placeholders written to
 * the card's test folder when missing.
 */
public class MainActivity extends Activity {
    /**
     * Path of the picture a layer shows before it is given one: none.
     */
    public static final String NO_IMAGE = "";

    /**
     * Built once when the class loads, from whatever external storage directory exists at that
     * time.
     */
    private static final String TEST_DIR = Environment.getExternalStorageDirectory().getPath() + "/test/";
    public static final String RED_CHICK = TEST_DIR + "red_chick.png";
    public static final String WHITE_CHICK = TEST_DIR + "white_chick.png";
    public static final String LION_BORDER = TEST_DIR + "lion_border.png";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The folder must exist before the files can be opened for writing.
        new File(TEST_DIR).mkdirs();
        writePicture(RED_CHICK, Color.RED, 400, 300);
        writePicture(WHITE_CHICK, Color.WHITE, 300, 450);
        writePicture(LION_BORDER, Color.YELLOW, 480, 640);

        startOnClick(R.id.correction, ActionActivity.class);
        startOnClick(R.id.decorate, EditEffectActivity.class);
        startOnClick(R.id.crop, CropActivity.class);
    }

    /**
     * screen is final so the click listener can capture it; each button starts a fresh instance of
     * its activity.
     */
    private void startOnClick(int buttonId, final Class<? extends Activity> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    private static void writePicture(String path, int color, int width, int height) {
        // An existing file is kept as it is, so a picture put there by hand is not overwritten and
        // the bitmap is only built once.
        if (new File(path).exists()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try {
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e(MainActivity.class.getName(), "Could not write " + path, e);
        } finally {
            // Runs whether or not the write failed, freeing the bitmap's pixels straight away.
            bitmap.recycle();
        }
    }
}
