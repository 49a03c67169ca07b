/*
 * Shows a splash screen with a ring that spins without end and a logo that keeps flipping between
 * two images, while it clears the cache and runs an update check in the background. Each flip goes
 * through three steps. applyFlip turns the visible logo edge-on, then DisplayNextView and
 * SwapViews bring the other logo flat, and finally animationListener starts the next flip. When
 * the update task finishes it sends ACTION_UPDATE_FINISHED. The receiver opens the groups screen
 * at once if a full flip has already ended. Otherwise it sets isUpdateFinished, and the end of the
 * first flip opens the screen instead.
 */
package uk.co.sysatro.picjoker.splash;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.group.NewGroupsActivity;
import uk.co.sysatro.picjoker.resources.cache.CacheManager;
import uk.co.sysatro.picjoker.resources.update.VersionController;

public class SplashActivity extends Activity  {
    private boolean isGcFinish = false;
    /**
     * Says which logo applyFlip turns out next. It is toggled after each applyFlip call, so
     * successive flips start from alternate logos.
     */
    private boolean isFirst = true;

    private ImageView logo1;
    private ImageView logo2;
    /**
     * Becomes true when the first full flip ends. Before that, an update that finishes is only
     * recorded, not acted on.
     */
    private boolean isFirstCircle;
    private ImageView bound;
    /**
     * Records an update that finished before the first flip ended, so animationListener can
     * navigate once that flip completes.
     */
    private boolean isUpdateFinished;

    private static final String ACTION_UPDATE_FINISHED = "update_finished";

    /**
     * Starts NewGroupsActivity and passes prevGenerated under the "picture_processed" extra. The
     * splash passes null.
     */
    public static void startGroupsActivity(final Activity activity, String prevGenerated)
    {
        final Intent mainIntent = new Intent(activity, NewGroupsActivity.class);
        mainIntent.putExtra("picture_processed", prevGenerated);
        activity.startActivity(mainIntent);
    }

    /**
     * Runs when the update task broadcasts completion. It navigates now only if a flip has already
     * finished, so the logo always shows at least one full flip.
     */
    private BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFirstCircle) {
                updateFinished();
            }
            else {
                isUpdateFinished = true;
            }
        }
    };

    /**
     * Runs when the second half of a flip ends. Because it passes itself back to applyFlip, the
     * logo keeps flipping until the activity finishes.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            applyFlip(0, 90, animationListener);
            // The toggle comes after applyFlip, because DisplayNextView has already captured the
            // old value. The next flip then starts from the other logo.
            isFirst = !isFirst;
            isFirstCircle = true;

            // Handles an update that completed during the first flip. Later completions are
            // handled directly by the receiver, because isFirstCircle is now true.
            if (isUpdateFinished) {
                updateFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splashscreen);

        logo1 = (ImageView) findViewById(R.id.logo1);
        logo2 = (ImageView) findViewById(R.id.logo2);
        bound = (ImageView) findViewById(R.id.bound);

        applyRotation();

        // Posted to logo1's queue so the flip starts after onCreate returns. applyFlip reads
        // logo1's width and height for the pivot.
        logo1.post(new Runnable() {
            public void run() {
                applyFlip(0, 90, animationListener);
                isFirst = !isFirst;
            }
        });

        // garbage collecting the cache
        new CacheManager(getApplicationContext()).gc();
        isGcFinish = true;

        // Registered before the update task starts, so the completion broadcast from onPostExecute
        // cannot arrive with no receiver in place.
        registerReceiver(updateBroadcastReceiver, new IntentFilter(ACTION_UPDATE_FINISHED));

        // starting update checks
        final VersionController versionController =  new VersionController(getApplicationContext());
        // update() runs on a background thread. onPostExecute runs on the main thread and sends
        // the broadcast that updateBroadcastReceiver handles.
        final AsyncTask<Void, Void, Void> updateAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                versionController.update();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                sendBroadcast(new Intent(ACTION_UPDATE_FINISHED));
            }
        };

        AsyncUtil.startAsyncTask(updateAsyncTask);
    }

    /**
     * Turns the current logo from "from" to "to" degrees (0 to 90 here, edge-on) over 500 ms,
     * speeding up as it goes, about logo1's centre. For example, a 200×100 logo pivots at (100,
     * 50). fillAfter holds it edge-on until SwapViews hides it. DisplayNextView receives isFirst
     * now, which fixes which logo the swap will reveal.
     */
    private void applyFlip(float from, float to, Animation.AnimationListener callback) {
        // creating animation
        final float centerX = logo1.getWidth() / 2.0f;
        final float centerY = logo1.getHeight() / 2.0f;
        Flip3dAnimation rotation =
                new Flip3dAnimation(from, to, centerX, centerY);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(isFirst, logo1, logo2, callback));

        if (isFirst) {
            logo1.startAnimation(rotation);
        } else {
            logo2.startAnimation(rotation);
        }
    }

    /**
     * Spins bound one full turn every 3000 ms, repeating forever. Both pivot coordinates are half
     * the layout-params width, computed in integers: a width of 121 gives a pivot of (60, 60).
     */
    private void applyRotation() {
        RotateAnimation rotateAnimation = new RotateAnimation(
                0,
                360,
                bound.getLayoutParams().width/2,
                bound.getLayoutParams().width/2);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(3000);
        bound.startAnimation(rotateAnimation);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop for analytics session tracking.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(updateBroadcastReceiver);
    }

    /**
     * Opens the groups screen with no processed picture, then finishes the splash so it is removed
     * from the back stack.
     */
    protected void updateFinished() {
        startGroupsActivity(this, null);

        finish();
    }
}
