/*
 * A LinearLayout that inflates group_button, sets Roboto Regular from the app's assets on its name
 * label and adopts the inflated root's layout params. A touch listener gives a pressed look by
 * adding top padding while the finger is down. init then fills in the label and icon for a
 * GroupConfig, decoding the icon at once or after an async download. Every constructor runs the
 * same setup, so the child views exist before init is called.
 */
package uk.co.sysatro.picjoker.group;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;

public class GroupButton extends LinearLayout {
    
    private View rootView;
    private Typeface robotoTypeface;
    private ImageView icon;
    private TextView name;
    
    public GroupButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }
 
    public GroupButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }
    
    public GroupButton(Context context) {
        super(context);
        onCreate();
    }
    
    /**
     * The layout is inflated with attachToRoot false so the root keeps its own layout params; this
     * view copies them before adding the root as a child.
     */
    private void onCreate() {
        robotoTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto/Roboto-Regular.ttf");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.group_button, this, false);
        icon = (ImageView) rootView.findViewById(R.id.group_icon);
        name = (TextView) rootView.findViewById(R.id.group_name);
        name.setTypeface(robotoTypeface);
        setLayoutParams(rootView.getLayoutParams());
        
        // Pressing shifts the content down with top padding, and ACTION_UP or ACTION_CANCEL
        // removes it. Returning false leaves the event to other handlers such as a click listener.
        this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                	Resources r = getResources();
	        			// 5dp converted to pixels, e.g. 10 px at density 2.0; the int cast
	        			// truncates any fraction.
	        			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
	                    
	        			GroupButton.this.setPadding(0, (int)px, 0, 0);
	                }
	                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	                	GroupButton.this.setPadding(0, 0, 0, 0);
	                }	
				return false;
			}
		});
        
        addView(rootView);
    }
    
    /**
     * A stream already held by the provider is decoded at once. Otherwise the callback, on
     * STATUS_OK, asks the provider again for the stream and path instead of using the resourcePath
     * it was handed.
     */
    public void init(final GroupConfig groupConfig) {
    	name.setText(groupConfig.getDisplayName());
    	
    	final AResourceProvider resourceProvider = new AResourceProvider(getContext());
    	
		final InputStream is = resourceProvider.getResourceAsStream(groupConfig.getIcon(), groupConfig);
		if(is!=null){ 			
			BitmapWorkerTask.loadImage(icon, is, resourceProvider.getResourcePath(groupConfig.getIcon(), groupConfig), true, 1000000, Bitmap.Config.ARGB_8888);
		}
		else 
		{
			resourceProvider.loadResourceAsync(groupConfig.getIcon(), groupConfig, new ResourceLoadCallback() {
				public void handle(int status, String resourcePath) {
					if (status == STATUS_OK) {
						BitmapWorkerTask.loadImage(icon, resourceProvider.getResourceAsStream(groupConfig.getIcon(), groupConfig), 
								resourceProvider.getResourcePath(groupConfig.getIcon(), groupConfig), true, 1000000, Bitmap.Config.ARGB_8888);
					}
			
				}
			});
		}
    }

    /**
     * Recolors the group_button layer list: layer 1 takes start and layer 0 takes end. Both layers
     * are cast to GradientDrawable, so the drawable resource must keep that structure or a
     * ClassCastException follows.
     */
    private Drawable getBackground(int start, int end) {
        LayerDrawable layerDrawable = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.group_button);
        ((GradientDrawable) layerDrawable.getDrawable(1)).setColor(start);
        ((GradientDrawable) layerDrawable.getDrawable(0)).setColor(end);
        return layerDrawable;
        
    }
    /**
     * Same for group_button_pressed, where only layer 0 is recolored, with end.
     */
    private Drawable getBackgroundPressed(int end) {
        LayerDrawable layerDrawable = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.group_button_pressed);
        ((GradientDrawable) layerDrawable.getDrawable(0)).setColor(end);
        return layerDrawable;
        
    }
}
