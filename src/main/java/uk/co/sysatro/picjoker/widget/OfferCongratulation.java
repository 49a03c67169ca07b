/*
 * Congratulation panel with an OK button that dismisses it. onCreate, called from each
 * constructor, loads regular Roboto, inflates post_congratulation and draws its two texts in bold.
 * show only makes the panel visible, and hide, also reached through OK, runs the
 * ResultActivityWidget hide first and then sets the view to GONE.
 */
package uk.co.sysatro.picjoker.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import uk.co.sysatro.picjoker.R;

public class OfferCongratulation extends ResultActivityWidget implements DialogWidget {

    private Typeface robotoTypeface;
    private TextView text1;
    private TextView text2;
    private TextView okButton;
    private Activity activity;

    public OfferCongratulation(Context context) {
        super(context);
        onCreate();
    }

    public OfferCongratulation(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public OfferCongratulation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * Runs from every constructor, so the texts and button exist before show is first called.
     */
    private void onCreate() {
        robotoTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto/Roboto-Regular.ttf");

        inflate(getContext(), R.layout.post_congratulation, this);

        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        okButton = (TextView) findViewById(R.id.ok_button);

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });

        text1.setTypeface(robotoTypeface, Typeface.BOLD);
        text2.setTypeface(robotoTypeface, Typeface.BOLD);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void hide() {
        // The superclass hide runs before the visibility change, so whatever it does happens while
        // the panel is still on screen.
        super.hide();

        setVisibility(View.GONE);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not visible.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    private void onOk() {
        hide();
    }
}
