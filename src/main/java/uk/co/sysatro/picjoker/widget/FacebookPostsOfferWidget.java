/*
 * Overlay for an offer that asks the user for posts. It shows how many posts and minutes remain,
 * and on the post button it broadcasts ACTION_START_FACEBOOK_POST to any receiver registered for
 * that action, then hides. show makes it visible and reloads the counts from the offer
 * SpecialOffers returns for "upgrade_for_posts", while cancel only hides. hide runs the
 * ResultActivityWidget hide before setting the view to GONE.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.offer.FacebookPosts;
import uk.co.sysatro.picjoker.offer.SpecialOffers;

public class FacebookPostsOfferWidget extends ResultActivityWidget implements DialogWidget {
    /**
     * Action string of the broadcast sent by onPost; a receiver must register for this exact value
     * to react.
     */
    public static final String ACTION_START_FACEBOOK_POST = "start_facebook_post";

    private Typeface robotoTypeface;
    private Typeface robotoTypefaceBlack;

    private ImageButton post, cancel;
    private TextView text1,
            text2,
            text3,
            text4,
            text41,
            text42,
            text5,
            text7,
            text8,
            text9,
            text10;

    public FacebookPostsOfferWidget(Context context) {
        super(context);
        onCreate();
    }

    public FacebookPostsOfferWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public FacebookPostsOfferWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * Runs from each constructor: it loads both Roboto faces from the assets, inflates the layout,
     * looks up the views and wires the buttons, so every field is set before show or update uses
     * it.
     */
    private void onCreate() {
        robotoTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto/Roboto-Regular.ttf");
        robotoTypefaceBlack = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto/Roboto-Black.ttf");

        inflate(getContext(), R.layout.facebook_posts_offer_widget, this);

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);

        text4 = (TextView) findViewById(R.id.text4);
        text41 = (TextView) findViewById(R.id.text41);
        text42 = (TextView) findViewById(R.id.text42);

        text5 = (TextView) findViewById(R.id.text5);

        text7 = (TextView) findViewById(R.id.text7);
        text8 = (TextView) findViewById(R.id.text8);
        text9 = (TextView) findViewById(R.id.text9);
        text10 = (TextView) findViewById(R.id.text10);

        post = (ImageButton) findViewById(R.id.post);
        cancel = (ImageButton) findViewById(R.id.cancel);

        post.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPost();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Regular Roboto drawn bold for most texts; the Black face goes to text2, text41 and
        // text5.
        text1.setTypeface(robotoTypeface, Typeface.BOLD);
        text2.setTypeface(robotoTypefaceBlack);
        text3.setTypeface(robotoTypeface, Typeface.BOLD);
        text4.setTypeface(robotoTypeface, Typeface.BOLD);

        text41.setTypeface(robotoTypefaceBlack);
        text42.setTypeface(robotoTypeface, Typeface.BOLD);
        text5.setTypeface(robotoTypefaceBlack);

        text7.setTypeface(robotoTypeface, Typeface.BOLD);
        text8.setTypeface(robotoTypeface, Typeface.BOLD);
        text9.setTypeface(robotoTypeface, Typeface.BOLD);
        text10.setTypeface(robotoTypeface, Typeface.BOLD);
    }

    private void onPost() {
        // The intent carries only the action and no extras, and the panel hides right after
        // sending without waiting for any reply.
        Intent intent = new Intent(ACTION_START_FACEBOOK_POST);
        getContext().sendBroadcast(intent);
        hide();
    }

    private void update() {
        // Expects a FacebookPosts registered under this name; another type throws
        // ClassCastException, and a null result throws NullPointerException at the first call on
        // it.
        FacebookPosts offer = (FacebookPosts) SpecialOffers.getInstance().findOfferByName("upgrade_for_posts");

        text2.setText(offer.postsLeft() + "");

        // The label switches to post_another once the remaining count differs from the required
        // count, for example 2 left of 3 required.
        if(offer.postsLeft() == offer.getRequiredPostCount()) {
            text1.setText(R.string.post);
        } else {
            text1.setText(R.string.post_another);
        }

        // Minutes are read fresh on every show, like the post count above.
        text9.setText(offer.minutesLeft() + "");
    }

    private void onCancel() {
        hide();
    }

    @Override
    public void hide() {
        super.hide();

        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Made visible first and then refreshed, so each show reflects the offer's current counts.
        setVisibility(View.VISIBLE);

        update();
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }
}
