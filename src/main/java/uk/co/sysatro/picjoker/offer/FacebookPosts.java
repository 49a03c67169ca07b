/*
 * Runs a timed offer that counts posts whose type starts with "facebook" and grants one credit
 * once the required count is reached. The started flag, start time and count are persisted in the
 * "offers" preferences, so start() after a restart resumes instead of restarting. stop() sets the
 * OFFER_UPGRADE_FOR_POSTS flag, which SpecialOffers checks before it creates this offer again.
 * Broadcasts announce the start and end and name the dialog to show.
 */
package uk.co.sysatro.picjoker.offer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;

public class FacebookPosts implements SpecialOffer {

    public static final String OFFER_UPGRADE_FOR_POSTS = "upgrade_for_posts";
    public static final String OFFER_UPGRADE_FOR_POSTS_STARTED = "upgrade_for_posts_started";
    private static final String START_TIME = "posts_start_time";
    private static final String POSTS_COUNT = "posts_count";
    /**
     * Length of the offer in milliseconds, measured from startTime.
     */
    private final int time;
    private boolean isDone;
    private boolean active = false;
    private Calendar startTime;

    private Context context;
    private int postCount = 0;

    private final int requiredPostCount;
    private SharedPreferences preferences;


    public FacebookPosts(int requiredPostCount, int time, Context context) {
        this.requiredPostCount = requiredPostCount;
        this.time = time;
        this.context = context;
        this.preferences = context.getApplicationContext().getSharedPreferences(SpecialOffers.OFFERS, Context.MODE_PRIVATE);
    }

    @Override
    public void start() {
        // On the first start it records the current time, broadcasts the start and persists the
        // state; commit() writes synchronously.
        if (preferences.getBoolean(OFFER_UPGRADE_FOR_POSTS_STARTED, false) == false){
            this.startTime = Calendar.getInstance();
            this.active = true;
            Intent offerStartIntent = new Intent(SpecialOffers.ACTION_OFFER_START);
            offerStartIntent.putExtra("name", OFFER_UPGRADE_FOR_POSTS);
            context.sendBroadcast(offerStartIntent);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(OFFER_UPGRADE_FOR_POSTS_STARTED, true);
            editor.putLong(START_TIME, startTime.getTimeInMillis());
            editor.putInt(POSTS_COUNT, postCount);
            editor.commit();
        }else {
            // Resume the offer from the persisted state
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(preferences.getLong(START_TIME, 0));
            // If no start time was stored, the default 0 (the epoch) makes the first isActive call
            // expire the offer.
            continueOffer(startTime, preferences.getInt(POSTS_COUNT, 0));
        }
    }

    /**
     * Restores only the in-memory state; it neither broadcasts nor persists anything.
     */
    public void continueOffer(Calendar startTime, int postCount){
        this.startTime = startTime;
        active = true;
        this.postCount = postCount;


    }
    @Override
    public void stop() {
        Intent offerEndIntent = new Intent(SpecialOffers.ACTION_OFFER_END);
        offerEndIntent.putExtra("name", OFFER_UPGRADE_FOR_POSTS);
        // Success means the required count was reached. The flag set below stops SpecialOffers
        // from creating this offer again.
        offerEndIntent.putExtra("success", postCount >= requiredPostCount);
        context.sendBroadcast(offerEndIntent);
        this.startTime = null;

        active = false;
        preferences.edit().putBoolean(OFFER_UPGRADE_FOR_POSTS, true).commit();

    }

    @Override
    public boolean isActive() {
        boolean res = active;
        if (res){
            if (startTime != null) {
                Calendar stopTime = Calendar.getInstance();
                // Example with time 1,800,000 ms and a start at 10:00: at 10:29 stopTime is 9:59,
                // which is before the start, so the offer stays active; at 10:30 stopTime equals
                // the start and stop() runs.
                stopTime.add(Calendar.MILLISECOND, -time);

                // The offer expires once its time has run out
                if (!stopTime.before(this.startTime)) {
                    stop();
                    return false;
                }
            }
        }
        return res;
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public void onImageProcessed() {

    }

    @Override
    public void onPost(String type) {
        // The type is trimmed before the prefix match, so any type beginning with "facebook"
        // counts.
        if (type.trim().startsWith("facebook")) {
            incCount();
        }
    }

    @Override
    public boolean checkCondition() {
        // Either branch returns true, so SpecialOffers stops at this offer and checks no offer of
        // lower priority while this one is active.
        if(postCount >= requiredPostCount){
            Intent offerDialogIntent = new Intent(SpecialOffers.SHOW_OFFER);
            offerDialogIntent.putExtra(SpecialOffers.OFFER_DIALOG_ID, R.id.offer_congratulation);
            context.sendBroadcast(offerDialogIntent);
            stop();
        }else {
            Intent offerDialogIntent = new Intent(SpecialOffers.SHOW_OFFER);
            offerDialogIntent.putExtra(SpecialOffers.OFFER_DIALOG_ID, R.id.facebook_posts_offer_widget);
            context.sendBroadcast(offerDialogIntent);
        }

        return true;
    }

    /**
     * Each post is persisted at once so that a restart resumes the count; the credit is added when
     * the count reaches the requirement, and SpecialOffers' checkCondition, which runs right
     * after, stops the offer.
     */
    private void incCount(){
        postCount++;
        preferences.edit().putInt(POSTS_COUNT, postCount).commit();
        if (postCount >= requiredPostCount){
            this.isDone = true;
            ProVersion.getInstance().addCredits(1);
        }

    }

    public int postsLeft(){
        // For example, with 3 required and 1 counted, 2 are left.
        return requiredPostCount - postCount;
    }
    public int minutesLeft() {
        Calendar now = Calendar.getInstance();
        // For example, with time 1,800,000 ms and 600,000 ms elapsed, 1,200,000 ms remain, which
        // gives 20; startTime must be non-null, and stop() sets it to null.
        return (int) TimeUnit.MILLISECONDS.toMinutes(time-(now.getTimeInMillis()-startTime.getTimeInMillis()));
    }

    public int getRequiredPostCount() {
        return requiredPostCount;
    }
}
