/*
 * Shows the rate-us widget once at least postCount posts fall within intervalInMillis of one
 * another and no processed image was left unposted in between. All of its state lives in memory.
 */
package uk.co.sysatro.picjoker.offer;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.sysatro.picjoker.R;

public class RateUs implements SpecialOffer{
    private boolean active = false;
    public static final String RATE_US = "rate_us";
    /**
     * Times of recent posts, oldest first.
     */
    private List<Calendar> postsTime = new ArrayList<>();

    private boolean imageProcessedWithoutPost = false;
    private final int postCount;
    private Context context;
    private final long intervalInMillis;

    public RateUs(long intervalInMillis, int postCount, Context context) {
        this.intervalInMillis = intervalInMillis;
        this.postCount = postCount;
        this.context = context;
    }

    @Override
    public void start() {
        active = true;
        Intent offerStartIntent = new Intent(SpecialOffers.ACTION_OFFER_START);
        offerStartIntent.putExtra("name", RATE_US);
        context.sendBroadcast(offerStartIntent);
    }

    @Override
    public void stop() {
        Intent offerEndIntent = new Intent(SpecialOffers.ACTION_OFFER_END);
        offerEndIntent.putExtra("name", RATE_US);
        offerEndIntent.putExtra("success", true);
        context.sendBroadcast(offerEndIntent);
        postsTime.clear();
        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void onImageProcessed() {
        // Two image-processed events with no post between them reset the streak: process, post,
        // process, process clears the list at the last event.
        if (imageProcessedWithoutPost)
            postsTime.clear();

        imageProcessedWithoutPost = true;
    }

    @Override
    public void onPost(String type) {
        postsTime.add(Calendar.getInstance());
        filterPostsTime();
        imageProcessedWithoutPost = false;
    }

    // Drops the oldest posts until all remaining ones fit within the interval
    private void filterPostsTime(){
        // Example with an interval of 30 minutes and posts at 0, 20 and 45 minutes: the span of 45
        // exceeds 30, so the first post is dropped and [20, 45] remains.
        while (!postsTime.isEmpty() && !((postsTime.get(postsTime.size()-1).getTimeInMillis() -postsTime.get(0).getTimeInMillis()) <= intervalInMillis))
            postsTime.remove(0);
    }

    @Override
    public boolean checkCondition() {
        // The offer does not stop itself, so the widget is requested again after each later post
        // until stop() runs.
        if (postsTime.size()>=postCount){
            Intent offerDialogIntent = new Intent(SpecialOffers.SHOW_OFFER);
            offerDialogIntent.putExtra(SpecialOffers.OFFER_DIALOG_ID, R.id.rate_us_widget);
            context.sendBroadcast(offerDialogIntent);
            return true;
        }
        return false;
    }

}
