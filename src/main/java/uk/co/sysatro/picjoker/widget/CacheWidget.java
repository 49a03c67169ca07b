/*
 * Panel for viewing and tuning a cache. A seek bar sets the cache size as a percentage of the
 * maximum from AppConfig, labels show the tick values and the space in use, and a clear button
 * empties the cache through the CacheManager made in init. Each constructor calls init, which
 * inflates the layout, wires the buttons and bar, places the bar at the current size and fills the
 * labels through update. The labels are refreshed only on creation and after clearing, not while
 * the bar moves.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.resources.AppConfig;
import uk.co.sysatro.picjoker.resources.cache.CacheManager;

public class CacheWidget extends LinearLayout implements DialogWidget {
    private CacheManager cacheManager;

    public CacheWidget(Context context) {
        super(context);
        init();
    }

    public CacheWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CacheWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.cache_widget, this);

        // One CacheManager per widget; the seek bar, the clear button and update all go through
        // it.
        cacheManager = new CacheManager(getContext());

        View clear = findViewById(R.id.clear);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cacheManager.clearCache();
                update();
            }
        });

        View exit = findViewById(R.id.exit);
        exit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        View loadAll = findViewById(R.id.load_all);
        loadAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Read once, so the bar's scale stays fixed for this widget's life.
        final long maxCacheSize = AppConfig.getInstance().getCacheSize();

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps a progress value to a size; with a maximum of 204800 and progress 50, 2048
                // * 50 gives 102400.
                cacheManager.setCacheSize((int) ((maxCacheSize / 100f) * progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // current cache size as a percentage of the maximum
        int curPos = Math.round(1f * cacheManager.getCacheSize() / maxCacheSize * 100);
        // Clamped because a current size above the maximum would give a position past 100; 51200
        // of 204800 rounds to 25. The listener is already attached, so a position that differs
        // from the bar's present one also reaches onProgressChanged and writes back a size rounded
        // to a whole percent.
        if(curPos > 100) curPos = 100;
        seekBar.setProgress(curPos);
        update();
    }

    private void update() {
        TextView cacheSize1 = (TextView) findViewById(R.id.cache_size1);
        TextView cacheSize3 = (TextView) findViewById(R.id.cache_size3);
        TextView cacheSize5 = (TextView) findViewById(R.id.cache_size5);
        TextView cacheSize7 = (TextView) findViewById(R.id.cache_size7);
        TextView cacheSize9 = (TextView) findViewById(R.id.cache_size9);

        // Ticks at the fixed minimum, a quarter, a half, three quarters and the whole maximum; for
        // 204800 they read 10, 50, 100, 150 and 200.
        long minCacheSize = 10 * 1024;
        long maxCacheSize = AppConfig.getInstance().getCacheSize();

        cacheSize1.setText(toMb(minCacheSize) + " mb");
        cacheSize3.setText(toMb(maxCacheSize / 4) + " mb");
        cacheSize5.setText(toMb(maxCacheSize / 2) + " mb");
        cacheSize7.setText(toMb(maxCacheSize / 4 + maxCacheSize / 2) + " mb");
        cacheSize9.setText(toMb(maxCacheSize) + " mb");

        TextView used = (TextView) findViewById(R.id.memory_used);

        long usedSize = cacheManager.getUsedCacheSize();
        used.setText(toMb(usedSize) + " Mb used");
    }

    /**
     * Divides by 1024 and rounds to the nearest whole number, so 1536 gives 2 because 1.5 rounds
     * up.
     */
    private int toMb(long size) {
        return Math.round(size / 1024f);
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }
}
