/*
 * Shows a rate-us offer panel built from a layout, with a rate button and a cancel button. Cancel
 * only hides the panel. Rate adds one credit, hides the panel, opens the app's market details page
 * through the activity given to setActivity, stops the "rate_us" offer, saves it as rated in the
 * "offers" preferences and broadcasts a request for the congratulation dialog. Hiding first runs
 * the parent's hide broadcast and then removes the view from layout.
 */
package uk.co.sysatro.picjoker.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.offer.SpecialOffers;

public class RateUsWidget extends ResultActivityWidget implements DialogWidget {

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;

    private ImageButton rateUs;
    private ImageButton cancel;

    private Typeface robotoTypeface;

    /**
     * Starts the store page and sends the congratulation broadcast, so it must be set through
     * setActivity before the rate button can be pressed.
     */
    private Activity activity;

    public RateUsWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor ends here, so the layout, views and listeners are set up however the
        // view is built.
        onCreate();
    }

    public RateUsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public RateUsWidget(Context context) {
        super(context);
        onCreate();
    }

    private void onCreate() {
        // The font is loaded from assets once per instance and shared by all four texts.
        robotoTypeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/roboto/Roboto-Regular.ttf");

        // Attaches the layout's children to this view itself, which lets the findViewById calls
        // below find them.
        inflate(getContext(), R.layout.rate_us_offer_widget, RateUsWidget.this);

        textView1 = (TextView) findViewById(R.id.text1);
        textView2 = (TextView) findViewById(R.id.text2);
        textView3 = (TextView) findViewById(R.id.text3);
        textView4 = (TextView) findViewById(R.id.text4);

        rateUs = (ImageButton) findViewById(R.id.rate_us);
        cancel = (ImageButton) findViewById(R.id.cancel);

        rateUs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openGooglePlay();
            }
        });

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });

        textView1.setTypeface(robotoTypeface, Typeface.BOLD);
        textView2.setTypeface(robotoTypeface, Typeface.BOLD);
        textView3.setTypeface(robotoTypeface);
        textView4.setTypeface(robotoTypeface);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void onCancel() {
        hide();
    }

    @Override
    public void hide() {
        super.hide();
        // GONE rather than INVISIBLE, so the panel also gives up its layout space.
        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // Does not call the parent, so showing sends no broadcast.
        setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    private void openGooglePlay() {
        // Go to the app in google play
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(
                String.format("market://details?id=%s", getContext().getPackageName())));

        final ProVersion pv = ProVersion.getInstance();
        // The credit is added before the store is opened, so it is granted even when no store
        // activity is found.
        pv.addCredits(1);
        hide();

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store on the device: the offer still ends as rated, as the credit is given.
        }

        // Uses the same "rate_us" name that is written to the preferences below.
        SpecialOffers.getInstance()
                .findOfferByName("rate_us")
                .stop();

        // Mark as rated
        final SharedPreferences sp =
                getContext().getApplicationContext().getSharedPreferences(
                        "offers", 0);

        // commit writes synchronously, so the rated flag is saved before the broadcast is sent.
        sp.edit().putBoolean("rate_us", true).commit();

        final Intent offerDialogIntent = new Intent("show_offer");
        offerDialogIntent.putExtra("offer_dialog_id",
                R.id.rate_us_congratulation);
        // The congratulation dialog is identified by its view id and sent with show_immediately
        // set to false.
        offerDialogIntent.putExtra("show_immediately", false);

        activity.sendBroadcast(offerDialogIntent);
    }
}
