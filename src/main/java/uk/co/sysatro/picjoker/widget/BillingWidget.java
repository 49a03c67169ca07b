/*
 * Shows the user's unlock credits and four purchase offers, and lets the user spend credits to
 * unlock one item or, in multi mode, a collection of items. All credit, permission and purchase
 * state lives in the ProVersion singleton; the widget reads it in update and changes it through
 * useCredit, simulateBuying, addCredits and buyPermission. The caller sets the activity, the
 * gallery, the item or items and the callbacks before show, since show refreshes the text from
 * those fields. Each purchase result is forwarded to the caller's callback, and on state 1 the
 * offer's permissions and credits are granted and the text is refreshed.
 */
package uk.co.sysatro.picjoker.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.PermissionHelper;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.resources.GalleryConfig;

public class BillingWidget extends LinearLayout implements DialogWidget {
    /**
     * Called after the widget has hidden itself, with the number of credits spent and the item ids
     * they unlocked.
     */
    public interface UseCreditListener {
        void onUseCredit(int count, Collection<String> products);
    }

    private ScrollView scrollView;

    private View view0;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView useUnlock;
    private TextView textView02;
    private TextView textView03;
    private Typeface robotoTypeface;

    private ImageButton cancel;
    private GalleryConfig curGallery;
    private ImageButton purchaseButton1;
    private ImageButton purchaseButton2;
    private ImageButton purchaseButton3;
    private ImageButton purchaseButton4;
    private TextView purchaseText1;
    private TextView purchaseText2;
    private TextView purchaseText3;
    private TextView purchaseText4;
  /**
   * Chooses between the single purchase field and the purchases collection in both update and
   * onUseCredit; a change shows at the next update.
   */
  private boolean multi = false;

  private String purchase;
    private Activity activity;
    private PermissionHelper.PurchaseCallback purchaseCallback;
    private UseCreditListener useCreditListener;
  /**
   * update reads this whenever multi is true, so in that mode it must be set before show.
   */
  private Collection<String> purchases;

  public BillingWidget(Context context) {
        super(context);
        onCreate();
    }

  public BillingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public BillingWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * All three constructors end here, so inflation, view lookups, click wiring and the first
     * update happen once per widget.
     */
    private void onCreate() {
        robotoTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto/Roboto-Regular.ttf");
        inflate(getContext(), R.layout.billing_widget, this);
      scrollView = (ScrollView)findViewById(R.id.scroll_view);
      view0 = findViewById(R.id.text0);
      textView02 = (TextView)findViewById(R.id.text02);
      textView03 = (TextView)findViewById(R.id.text03);
      textView1 = (TextView)findViewById(R.id.text1);
        textView2 = (TextView)findViewById(R.id.text2);
        textView3 = (TextView)findViewById(R.id.text3);
        textView4 = (TextView)findViewById(R.id.text4);
        useUnlock = (TextView)findViewById(R.id.use_unlock);

        cancel = (ImageButton)findViewById(R.id.cancel);

        purchaseText1 = (TextView)findViewById(R.id.purchase1_text);
        purchaseButton1 = (ImageButton)findViewById(R.id.purchase1_button);

        purchaseText2 = (TextView)findViewById(R.id.purchase2_text);
        purchaseButton2 = (ImageButton)findViewById(R.id.purchase2_button);

        purchaseText3 = (TextView)findViewById(R.id.purchase3_text);
        purchaseButton3 = (ImageButton)findViewById(R.id.purchase3_button);

        purchaseText4 = (TextView)findViewById(R.id.purchase4_text);
        purchaseButton4 = (ImageButton)findViewById(R.id.purchase4_button);

        // Each click only forwards to a private handler, which does the credit or billing work.
        useUnlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUseCredit();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        purchaseButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchase1();
            }
        });
        purchaseButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchase2();
            }
        });
        purchaseButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchase3();
            }
        });
        purchaseButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchase4();
            }
        });

      textView02.setTypeface(robotoTypeface, Typeface.BOLD);
      textView03.setTypeface(robotoTypeface);
      textView1.setTypeface(robotoTypeface);
        textView2.setTypeface(robotoTypeface, Typeface.BOLD);
        textView3.setTypeface(robotoTypeface);
        textView4.setTypeface(robotoTypeface);
        purchaseText1.setTypeface(robotoTypeface);
        purchaseText2.setTypeface(robotoTypeface);
        purchaseText3.setTypeface(robotoTypeface);
        purchaseText4.setTypeface(robotoTypeface);

        // The label is chosen only here, so it keeps the free-unlocks text even after
        // remove_advert is granted, until the widget is created again.
        textView1.setText(R.string.you_have);
        if (!ProVersion.getInstance().hasPermission("remove_advert"))
            textView3.setText(R.string.free_unlocks);
        else
            textView3.setText(R.string.unlocks);

        update();
    }

    private void update() {
        int creditCount = ProVersion.getInstance().getCredits();
        // A count of zero or less shows the no-unlocks text instead of a number.
        if (creditCount > 0)
            textView2.setText(Integer.toString(creditCount));
        else
            textView2.setText(R.string.no_unlocks);

        // Each offer lists only the extras the user still lacks; with remove_advert owned but not
        // remove_stamp, offer two reads get_3_unlocks + remove_stamp. Offer one never mentions the
        // stamp, which matches onPurchase1 granting only remove_advert.
        String text1 = getResources().getString(R.string.get_1_unlocks);
        if (!ProVersion.getInstance().hasPermission("remove_advert"))
            text1 += " + " + getResources().getString(R.string.remove_commercial);

        purchaseText1.setText(text1);
        text1 = getResources().getString(R.string.get_3_unlocks);
        if (!ProVersion.getInstance().hasPermission("remove_advert"))
            text1 += " + " + getResources().getString(R.string.remove_commercial);
        if (!ProVersion.getInstance().hasPermission("remove_stamp"))
            text1 += " + " + getResources().getString(R.string.remove_stamp);

        purchaseText2.setText(text1);
        text1 = getResources().getString(R.string.get_30_unlocks);
        if (!ProVersion.getInstance().hasPermission("remove_advert"))
            text1 += " + " + getResources().getString(R.string.remove_commercial);
        if (!ProVersion.getInstance().hasPermission("remove_stamp"))
            text1 += " + " + getResources().getString(R.string.remove_stamp);

        purchaseText3.setText(text1);
        text1 = getResources().getString(R.string.unlock_all_galleries);
        if (!ProVersion.getInstance().hasPermission("remove_advert"))
            text1 += " + " + getResources().getString(R.string.remove_commercial);
        if (!ProVersion.getInstance().hasPermission("remove_stamp"))
            text1 += " + " + getResources().getString(R.string.remove_stamp);

        purchaseText4.setText(text1);

		    // In multi mode the count and the wording follow the collection size: 3 items show 3
		    // and USE 3 UNLOCKS, while one item uses the singular texts.
		    if (multi) {
                textView02.setText("" + purchases.size());
                if (purchases.size() > 1) {
        			textView03.setText(R.string.locked_galleries);
        			useUnlock.setText("USE " + purchases.size() + " UNLOCKS");
        		} else {
        			textView03.setText(R.string.locked_gallery);
        			useUnlock.setText(R.string.use_one_unlock);
        		}
			
      		view0.setVisibility(VISIBLE);
            textView4.setText(R.string.unlock_all_items_in_galleries);
		    } else {
			
                view0.setVisibility(GONE);
            textView4.setText(R.string.unlock_all_items);
		    }
        

      // Scrolls back to the top on every refresh, so each showing starts at the header.
      scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Spends credits for the pending item or items, records each unlock through simulateBuying,
     * then hides the widget and notifies the listener. With too few credits nothing is spent and a
     * toast is shown.
     */
    private void onUseCredit() {
      if (multi) {
          if (purchases == null) {
              Log.e(BillingWidget.class.getName(), "Billing failed: purchases does not set.");
          } else {
              // All or nothing: with 2 credits and 3 items the check fails before any credit is
              // used, so a partial unlock cannot happen.
              if (ProVersion.getInstance().getCredits() >= purchases.size()) {
                for (String purchase : purchases) {
                  ProVersion.getInstance().useCredit();
                  // Multi-mode unlocks are recorded with an empty state path, while the single
                  // case uses the current gallery's path.
                  String statePath = "";
                  ProVersion.getInstance().simulateBuying(purchase, statePath);
                }
                // The widget is hidden before the listener runs, so the listener sees it already
                // gone.
                hide();
                if (useCreditListener != null)
                    useCreditListener.onUseCredit(purchases.size(), purchases);
              } else
                  Toast.makeText(getContext(), R.string.no_enough_credits, Toast.LENGTH_SHORT).show();
          }
      } else {
        if (purchase == null) {
            Log.e(BillingWidget.class.getName(), "Billing failed: purchase does not set.");
        } else {
            // A single item needs at least one credit and uses exactly one.
            if (ProVersion.getInstance().getCredits() > 0) {
                ProVersion.getInstance().useCredit();
                String statePath = "";
                if (curGallery != null)
                    statePath = curGallery.getPath();
                ProVersion.getInstance().simulateBuying(purchase, statePath);
                hide();
                if (useCreditListener != null)
                    useCreditListener.onUseCredit(1, Arrays.asList(purchase));
            } else
                Toast.makeText(getContext(), R.string.no_enough_credits, Toast.LENGTH_SHORT).show();
        }
      }
    }

    /**
     * Starts the billing flow for the product id held in the purchase1 string. The result arrives
     * later in the callback, which forwards the state and, on state 1, grants remove_advert and
     * one credit. Without an activity it only logs.
     */
    private void onPurchase1() {
        if (activity == null) {
            Log.e(BillingWidget.class.getName(), "Billing failed: activity does not set.");
        } else {
            String statePath = "";
            if (curGallery != null)
                statePath = curGallery.getPath();
            // statePath is reassigned above, so the anonymous callback needs this final copy to
            // capture it.
            final String statePathLocal = statePath;
            ProVersion.getInstance().buyPermission(getResources().getString(R.string.purchase1), activity, statePath, new PermissionHelper.PurchaseCallback() {
                @Override
                public void handle(int state) {
                    // The caller's callback sees every state first, including states other than 1,
                    // before any local grant or refresh.
                    globalPurchaseCallback.handle(state);
                    if (state == 1) {
                        ProVersion.getInstance().simulateBuying("remove_advert", statePathLocal);
                        ProVersion.getInstance().addCredits(1);
                        update();
                    }
                }
            });
        }
    }

    /**
     * Same flow as onPurchase1 with the purchase2 product; success grants remove_advert,
     * remove_stamp and three credits.
     */
    private void onPurchase2() {
        if (activity == null) {
            Log.e(BillingWidget.class.getName(), "Billing failed: activity does not set.");
        } else {
            String statePath = "";
            if (curGallery != null)
                statePath = curGallery.getPath();
            final String statePathLocal = statePath;
            ProVersion.getInstance().buyPermission(getResources().getString(R.string.purchase2), activity, statePath, new PermissionHelper.PurchaseCallback() {
                @Override
                public void handle(int state) {
                    globalPurchaseCallback.handle(state);
                    if (state == 1) {
                        ProVersion.getInstance().simulateBuying("remove_advert", statePathLocal);
                        ProVersion.getInstance().simulateBuying("remove_stamp", statePathLocal);
                        ProVersion.getInstance().addCredits(3);
                        update();
                    }
                }
            });
        }
    }

    /**
     * Same flow with the purchase3 product; success grants both removals and thirty credits.
     */
    private void onPurchase3() {
        if (activity == null) {
            Log.e(BillingWidget.class.getName(), "Billing failed: activity does not set.");
        } else {
            String statePath = "";
            if (curGallery != null)
                statePath = curGallery.getPath();
            final String statePathLocal = statePath;
            ProVersion.getInstance().buyPermission(getResources().getString(R.string.purchase3), activity, statePath, new PermissionHelper.PurchaseCallback() {
                @Override
                public void handle(int state) {
                    globalPurchaseCallback.handle(state);
                    if (state == 1) {
                        ProVersion.getInstance().simulateBuying("remove_advert", statePathLocal);
                        ProVersion.getInstance().simulateBuying("remove_stamp", statePathLocal);
                        ProVersion.getInstance().addCredits(30);
                        update();
                    }
                }
            });
        }
    }

    /**
     * Same flow with the purchase4 product; success grants both removals and open_all_gallery but
     * no credits, then refreshes and closes the widget.
     */
    private void onPurchase4() {
        if (activity == null) {
            Log.e(BillingWidget.class.getName(), "Billing failed: activity does not set.");
        } else {
            String statePath = "";
            if (curGallery != null)
                statePath = curGallery.getPath();
            final String statePathLocal = statePath;
            ProVersion.getInstance().buyPermission(getResources().getString(R.string.purchase4), activity, statePath, new PermissionHelper.PurchaseCallback() {
                @Override
                public void handle(int state) {
                    globalPurchaseCallback.handle(state);
                    if (state == 1) {
                        ProVersion.getInstance().simulateBuying("remove_advert", statePathLocal);
                        ProVersion.getInstance().simulateBuying("remove_stamp", statePathLocal);
                        ProVersion.getInstance().simulateBuying("open_all_gallery", statePathLocal);
                        update();
                     hide();
                    }
                }
            });
        }
    }

    /**
     * All four purchase flows share this callback. It reads purchaseCallback only when a result
     * arrives, so a callback set after a purchase has started still receives the result, and a
     * null callback is skipped.
     */
    private PermissionHelper.PurchaseCallback globalPurchaseCallback = new PermissionHelper.PurchaseCallback() {
        @Override
        public void handle(int state) {
            if (purchaseCallback != null)
                purchaseCallback.handle(state);
        }
    };

    private void onCancel() {
        hide();
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
        update();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public String getPurchase() {
        return purchase;
    }

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPurchaseCallback(PermissionHelper.PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    public void setUseCreditListener(UseCreditListener listener) {
        this.useCreditListener = listener;
    }

    /**
     * Passes the activity result to ProVersion and returns its answer unchanged.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return ProVersion.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public GalleryConfig getCurGallery() {
        return curGallery;
    }

    /**
     * Its path becomes the state path for single credit use and for all four purchases; null gives
     * an empty path.
     */
    public void setCurGallery(GalleryConfig curGallery) {
        this.curGallery = curGallery;
    }

  public boolean isMulti() {
    return multi;
  }
	
	/**
	 * Takes effect at the next update, which show performs.
	 */
	public void setMulti(boolean aMulti) {
    multi = aMulti;
	}

  public Collection<String> getPurchases() {
    return purchases;
  }

  public void setPurchases(Collection<String> purchases) {
    this.purchases = purchases;
  }
}
