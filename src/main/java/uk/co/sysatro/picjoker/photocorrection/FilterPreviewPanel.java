/*
 * Shows filter previews as a row of inflated items inside an inner container and keeps each item's
 * bitmap and name in two maps keyed by filter id. A click on an item moves a single highlight to
 * it, records its id and reports the id to the listener; selectView drives the same path through
 * performClick. setImage and setName find an item by child position, so they match the id only
 * when items were added in id order from 0, which is what setItemCount does. show and hide animate
 * the layout height between 0 and the value given to setHeight. The maps and selected id survive
 * recreation through SavedState, and the items are rebuilt from them.
 */
package uk.co.sysatro.picjoker.photocorrection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.ResizeAnimation;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;

public class FilterPreviewPanel extends LinearLayout {

    /**
     * Контейнер для view
     */
    private LinearLayout container;

    /**
     * Индексы фильтров -> битмапы
     */
    private Map<Integer, Bitmap> filterBitmaps;

    /**
     * Индексы фильтров -> названия
     */
    private Map<Integer, String> filterNames;

    /**
     * Выбранная вью
     */
    private View selectedView;

    /**
     * Выбранный фильтр (-1: none)
     */
    private int selectedFilter = -1;

    /**
     * Выбранный цвет
     */
    private int selectedColor = -1;

    /**
     * LayoutInflater
     */
    private LayoutInflater inflater;

    /**
     * Высота панели
     */
    private int height;

    /**
     * Количество элементов
     */
    private int itemCount;

    /**
     * Колбэк выбора
     */
    private OnItemSelectedListener onItemSelectedListener;

    public FilterPreviewPanel( Context context) {
        super(context);

        // Each constructor sets up the maps and the highlight colour before onCreate; onCreate has
        // to run before any addFilter call, because addFilter needs the inflater and container it
        // creates.
        filterBitmaps = new HashMap<Integer, Bitmap>();
        filterNames = new HashMap<Integer, String>();

        selectedColor = Color.parseColor("#2bffffff");

        onCreate();
    }

    public FilterPreviewPanel( Context context,  AttributeSet attrs) {
        super(context, attrs);

        filterBitmaps = new HashMap<Integer, Bitmap>();
        filterNames = new HashMap<Integer, String>();

        selectedColor = Color.parseColor("#2bffffff");

        onCreate();
    }

    public FilterPreviewPanel( Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        filterBitmaps = new HashMap<Integer, Bitmap>();
        filterNames = new HashMap<Integer, String>();

        selectedColor = Color.parseColor("#2bffffff");

        onCreate();
    }

    /**
     * Добавление фильтра
     * @param image Изображение
     * @param name Название
     * @param id ID (счетчик)
     */
    public void addFilter( Bitmap image,  String name, final int id) {
        filterBitmaps.put(id, image);
        filterNames.put(id, name);

         // Inflated without a parent, so the item gets its layout params only when
         // container.addView adds it at the end of this method.
         View itemView = inflater.inflate(R.layout.filter_preview_item, null);

         ImageView imageView = (ImageView) itemView.findViewById(R.id.preview_image);
         TextView textView = (TextView) itemView.findViewById(R.id.preview_name);

        // Clearing the previous item's background first keeps at most one item highlighted; the id
        // captured from addFilter is what becomes selectedFilter and what the listener receives.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedView != null)
                    selectedView.setBackgroundColor(Color.TRANSPARENT);
                selectedView = view;
                selectedFilter = id;
                view.setBackgroundColor(selectedColor);

                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(id);
                }
            }
        });

        if (image == null) {
            // With no bitmap yet, a loading drawable is shown through BitmapWorkerTask. The fourth
            // argument is 1000000 - id, for example 999997 for id 3, so distinct ids below 1000000
            // give distinct values.
            BitmapWorkerTask.loadImage(imageView, R.drawable.loading, true, 1000000 - id, Bitmap.Config.ARGB_8888);
        } else {
            imageView.setImageBitmap(image);
        }

        // A null name leaves the text from the item layout; setItemCount passes "" instead.
        if (name != null)
            textView.setText(name);

        container.addView(itemView);
    }

    /**
     * Установка изображения по контейнеру с заданым индексом
     * @param image Изображение
     * @param id Индекс
     */
    public void setImage( Bitmap image,  int id) {
        filterBitmaps.put(id, image);

         // The id is used as a child position, so setImage(bmp, 2) updates the third item added. A
         // position past the last child makes getChildAt return null, and findViewById then
         // throws.
         View itemView = container.getChildAt(id);

         ImageView imageView = (ImageView) itemView.findViewById(R.id.preview_image);
        imageView.setImageBitmap(image);
    }

    /**
     * Установка имени по контейнеру с заданым индексом
     * @param name Имя
     * @param id Индекс
     */
    public void setName( String name,  int id) {
        filterNames.put(id, name);

         // Uses the same position lookup as setImage, with the same requirement that ids match
         // child positions.
         View itemView = container.getChildAt(id);

         TextView textView = (TextView) itemView.findViewById(R.id.preview_name);
        textView.setText(name);
    }

    private void onCreate() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Passing this as the root attaches the panel layout to this view, and the preview
         // container is then found inside it.
         View view = inflater.inflate(R.layout.filter_preview_panel, this);

        container = (LinearLayout) view.findViewById(R.id.preview_container);
    }

    /**
     * Отображение панели
     * @param anim С анимацией
     */
    public void show(boolean anim) {
        // The view is made visible before the resize so the growth can be seen. The animation runs
        // from the current layout height to the stored height, which stays 0 until setHeight is
        // called.
        setVisibility(VISIBLE);

        if (anim) {
            ResizeAnimation resizeAnimation = new ResizeAnimation(this,
                    getLayoutParams().height, getLayoutParams().width,
                    height, getLayoutParams().width);
            resizeAnimation.setDuration(700);
            startAnimation(resizeAnimation);
        } else {
            // Without animation the stored height is applied at once, and requestLayout makes it
            // take effect.
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * Скрытие панели
     * @param anim С анимацией
     */
    public void hide(boolean anim) {
        if (anim) {
            // Shrinks the view to 0 over 700 ms; the listener sets GONE only when the animation
            // ends, so the view stays visible while it collapses.
            ResizeAnimation resizeAnimation = new ResizeAnimation(this,
                    getLayoutParams().height, getLayoutParams().width,
                    0, getLayoutParams().width);
            resizeAnimation.setDuration(700);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(resizeAnimation);
        } else {
            // The view is hidden at once, and its layout height is put back to the stored value
            // while it is gone.
            setVisibility(GONE);
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;

        // Creates placeholder items with ids 0 to itemCount-1, so each id equals its child
        // position; setItemCount(3) gives ids 0, 1 and 2. A second call appends more items that
        // reuse the same ids, and their map entries are overwritten.
        for (int i = 0; i < itemCount; i++) {
            addFilter(null, "", i);
        }
    }

    /**
     * Установка колбэка обработки выбора
     * @param onItemSelectedListener Колбэк
     */
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Выбираем заданное view (снимаем предыдущее логически и визуально)
     * @param index Индекс, если null то не происходит установки
     */
    public void selectView( Integer index) {
        // null clears the highlight and the selected id; selectedView keeps its value.
        if (index == null) {
            if (selectedView != null)
                selectedView.setBackgroundColor(Color.TRANSPARENT);
            selectedFilter = -1;
        } else {
            // The index is a child position. performClick runs the item's click handler, so the
            // highlight, selectedFilter and the listener callback change together; the listener
            // also fires for selections made from code.
            container.getChildAt(index).performClick();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores references to the live maps together with the selected id; the bitmaps and names
        // are only written out later, in SavedState.writeToParcel.
        SavedState ss = new SavedState(superState);
        ss.filterBitmaps = filterBitmaps;
        ss.filterNames = filterNames;
        ss.selectedFilter = selectedFilter;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

         SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // count is the position the item just received. It equals the child index only if the
        // container was empty before the restore, and when the id matches the saved selection,
        // selectView highlights that child and notifies the listener.
        int count = 0;
        for ( Integer id : ss.filterBitmaps.keySet()) {
            addFilter(ss.filterBitmaps.get(id), ss.filterNames.get(id), id);
            if (id == ss.selectedFilter) {
                selectView(count);
            }

            count++;
        }
    }

    /**
     * Receives the id that was given to addFilter for the clicked item.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int id);
    }

    /**
     * writeToParcel and the Parcel constructor must use the same order: the bitmap map, then the
     * name map, then the selected id.
     */
    static class SavedState extends BaseSavedState {
        Map<Integer, Bitmap> filterBitmaps;
        Map<Integer, String> filterNames;
        int selectedFilter;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState( Parcel in) {
            super(in);
            // Reads the maps with this class's class loader, which is used to unparcel the Bitmap
            // values.
            filterBitmaps =  in.readHashMap(FilterPreviewPanel.SavedState.class.getClassLoader());
            filterNames =  in.readHashMap(FilterPreviewPanel.SavedState.class.getClassLoader());
            selectedFilter =  in.readInt();
        }

        @Override
        public void writeToParcel( Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeMap(filterBitmaps);
            out.writeMap(filterNames);
            out.writeInt(selectedFilter);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<FilterPreviewPanel.SavedState> CREATOR =
                new Parcelable.Creator<FilterPreviewPanel.SavedState>() {
                    public FilterPreviewPanel.SavedState createFromParcel( Parcel in) {
                        return new FilterPreviewPanel.SavedState(in);
                    }

                    public FilterPreviewPanel.SavedState[] newArray(int size) {
                        return new FilterPreviewPanel.SavedState[size];
                    }
                };
    }
}
