/*
 * Keeps the named offers, receives the "image_processed" and "post" broadcasts, forwards them to
 * the offers, and after each post lets the highest-priority active offer whose condition holds
 * show its dialog. init must run before getInstance returns anything but null. The rate-us offer
 * is created in the constructor unless its preference flag is set, and the posts offer is created
 * on a post while its completion flag is unset.
 */
package uk.co.sysatro.picjoker.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SpecialOffers {

    public static final String ACTION_OFFER_START = "offer_start";
    public static final String ACTION_OFFER_END = "offer_end";
    public static final String OFFERS = "offers";
    public static final String OFFER_DIALOG_ID = "offer_dialog_id";
    public static final String SHOW_OFFER = "show_offer";
    public static final String SHOW_IMMEDIATELY = "show_immediately";
    private static SpecialOffers singleton;
    /**
     * Keyed by offer name; startOffer with a name already present replaces that entry.
     */
    private Map<String, SpecialOffer> offers = new HashMap<>();
    private Context context;
    private SharedPreferences preferences;

    private SpecialOffers(Context context) {
        this.context = context;
        this.preferences = context.getApplicationContext().getSharedPreferences(OFFERS, Context.MODE_PRIVATE);

        if (preferences.getBoolean(RateUs.RATE_US, false) == false) {
            // A window of 1800 seconds (1,800,000 ms) with 2 posts required.
            final SpecialOffer rateUs = new RateUs(TimeUnit.SECONDS.toMillis(1800), 2, context);
            startOffer(rateUs, RateUs.RATE_US);
        }


        // Field initializers run before the constructor body, so both receivers already exist
        // here.
        context.registerReceiver(imageProcessedBroadcastReceiver, new IntentFilter("image_processed"));
        context.registerReceiver(postBroadcastReceiver, new IntentFilter("post"));
    }

    private BroadcastReceiver imageProcessedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onImageProcessed();
        }
    };

    private BroadcastReceiver postBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extra is missing, a null type is passed on.
            String postType = intent.getStringExtra("post_type");
            onPost(postType);
        }
    };

    private void onImageProcessed(){
        Iterator<SpecialOffer> iterator = offers.values().iterator();
        while(iterator.hasNext()){
            SpecialOffer offer = iterator.next();
            // Every offer gets the event, active or not.
            offer.onImageProcessed();
        }
    }

    private void onPost(String postType){
        // While the flag is unset, each post creates a new FacebookPosts that replaces the one in
        // the map; its start() then resumes from the persisted state, because the started flag is
        // already set.
        if (preferences.getBoolean(FacebookPosts.OFFER_UPGRADE_FOR_POSTS, false) == false){
            SpecialOffer upgradeForPosts = new FacebookPosts(3, (int)TimeUnit.SECONDS.toMillis(1800), context);
            startOffer(upgradeForPosts, FacebookPosts.OFFER_UPGRADE_FOR_POSTS);
        }
        Iterator<SpecialOffer> iterator = offers.values().iterator();
        while(iterator.hasNext()){
            SpecialOffer offer = iterator.next();
            // For FacebookPosts, isActive may itself stop an offer whose time ran out.
            if (offer.isActive()) {
                offer.onPost(postType);
            }
        }
        checkCondition();
    }

    // Lets the highest-priority active offer whose condition holds show itself
    private void checkCondition(){
        List<SpecialOffer> orderedOffers = new ArrayList<>(offers.values());
        // Sorts by descending priority, so FacebookPosts (5) is checked before RateUs (1).
        Collections.sort(orderedOffers, new Comparator<SpecialOffer>() {
            @Override
            public int compare(SpecialOffer specialOffer, SpecialOffer specialOffer2) {
                if (specialOffer.getPriority() < specialOffer2.getPriority())
                    return 1;
                else if (specialOffer.getPriority() > specialOffer2.getPriority())
                    return -1;
                else
                    return 0;
            }
        });
        Iterator<SpecialOffer> iterator = orderedOffers.iterator();
        while(iterator.hasNext()){
            SpecialOffer offer = iterator.next();
            if (offer.isActive()) {
                // The first active offer that returns true ends the check.
                if (offer.checkCondition())
                    break;
            }
        }
    }

    public void startOffer(SpecialOffer offer, String name){
        offers.put(name, offer);
        offer.start();
    }

    public static SpecialOffers init(Context context){
        // Each call builds a new instance, which registers its own receivers.
        singleton = new SpecialOffers(context);
        return singleton;
    }

    public static SpecialOffers getInstance(){
        return singleton;
    }

    public SpecialOffer findOfferByName(String name){
        // Returns null for an unknown name, or for the posts offer before the first post.
        return offers.get(name);
    }
}
