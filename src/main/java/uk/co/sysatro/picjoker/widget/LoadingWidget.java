/*
 * Full-screen overlay that blocks touches and shows a cycling loading or processing text. setText
 * picks the text set that show reads, so it must be called before show. show stops any earlier
 * TextAnimation and starts a new one, and hide sets GONE and stops it. Each TextAnimation runs one
 * AsyncTask whose background loop publishes progress once per second, and the UI-thread update
 * moves to the next string.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;

public class LoadingWidget extends RelativeLayout implements DialogWidget {
    public static final String ACTION_LOADING_START = "loading_start";
    public static final String ACTION_LOADING_FINISH = "loading_finish";

    public static final String LOADING = "loading";
    public static final int TEXT_LOADING = 1;
    public static final int TEXT_PROCESSING = 2;

    private TextView textView;
    /**
     * Any value other than TEXT_PROCESSING falls to the loading texts in show.
     */
    private int text = TEXT_LOADING;

    private TextAnimation animation;

    public LoadingWidget(Context context) {
        super(context);
        init();
    }

    public LoadingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setText(int text) {
        this.text = text;
    }

    private void init() {
        inflate(getContext(), R.layout.loading_widget, this);

        textView = (TextView) findViewById(R.id.text);

        // swallow all touches while the loading overlay is shown
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);

        // Stopping first keeps a task from an earlier show from writing into the same TextView
        // alongside the new one.
        if(animation != null) {
            animation.stop();
        }

        switch (text) {
            case TEXT_PROCESSING:
                // A fresh TextAnimation is built each time because its AsyncTask can be executed
                // only once.
                animation = new TextAnimation(textView, new int[]{
                        R.string.processing0,
                        R.string.processing1,
                        R.string.processing2,
                        R.string.processing3
                });
                break;

            case TEXT_LOADING:
            default:
                animation = new TextAnimation(textView, new int[]{
                        R.string.loading0,
                        R.string.loading1,
                        R.string.loading2,
                        R.string.loading3
                });
        }

        animation.start();
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);

        if(animation != null) {
            animation.stop();
        }
    }

    class TextAnimation {
        private TextView textView;

        /**
         * Only one of the two arrays is set, depending on the constructor; the int form holds
         * string resource ids.
         */
        private int[] iValues;
        private String[] sValues;

        /**
         * Incremented before use, so the first text shown is index 1; with four texts the order is
         * 1, 2, 3, 0, 1 and so on.
         */
        private int cur;

        TextAnimation(TextView textView, int[] values) {
            this.textView = textView;
            iValues = values;
        }

        TextAnimation(TextView textView, String[] values) {
            this.textView = textView;
            sValues = values;
        }

        // cycles through the texts once per second until cancelled
        private AsyncTask<Void, Void, Void> looper = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onProgressUpdate(Void... values) {
                if(iValues != null) {
                    textView.setText(iValues[++cur % iValues.length]);
                } else if(sValues != null) {
                    textView.setText(sValues[++cur % sValues.length]);
                }
                // Laid out again because each string may have a different width.
                textView.requestLayout();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // cancel(true) interrupts the sleep, which throws InterruptedException and
                    // ends the loop; the flag checks end it if cancellation lands between sleeps.
                    while(!isCancelled() && !Thread.currentThread().isInterrupted()) {
                        publishProgress();
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                }

                return null;
            }
        };

        void start() {
            AsyncUtil.startAsyncTask(looper, new Void[0]);

            Log.e(LoadingWidget.class.getName(), "start " + looper);
        }

        void stop() {
            // Skips a second cancel and log when the task is already cancelled.
            if (!looper.isCancelled()) {
                looper.cancel(true);
                Log.e(LoadingWidget.class.getName(), "cancel " + looper);
            }
        }
    }
}
