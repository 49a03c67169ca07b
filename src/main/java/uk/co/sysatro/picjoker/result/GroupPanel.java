/*
 * Shows the group list as a horizontal strip of rows inside a layout inflated from group_panel,
 * and tells a listener which group the user picks. setGroupList replaces the PanelGroupAdapter and
 * hands it to the list view. The adapter binds each row lazily, loading a missing group config and
 * its icon asynchronously, and it remembers the selected position, which setSelectedGroup updates
 * and scrolls to. Selections from the list reach the OnGroupSelectedListener given to
 * setOnGroupSelected. startGroupActivity maps a group's workflow name to the editing activity that
 * opens on a picture path.
 */
package uk.co.sysatro.picjoker.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import java.io.InputStream;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.decorate.DecorateActivity;
import uk.co.sysatro.picjoker.group.GroupAdapter;
import uk.co.sysatro.picjoker.group.NewGroupsActivity;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesActivity;
import uk.co.sysatro.picjoker.photocorrection.CorrectionActivity;
import uk.co.sysatro.picjoker.photocorrection.FiltersActivity;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.GroupList;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;

public class GroupPanel extends RelativeLayout {

	/**
	 * Null until setGroupList is called, and refresh builds no adapter while it stays null.
	 */
	private GroupList groupList;
	
	private PanelGroupAdapter adapter;
	
	private HorizontalVariableListView horizontalListView;
	
	private ImageButton buttonNext;
	
	private OnGroupSelectedListener onGroupSelected;
		
	public GroupPanel(Context context) {
		super(context);
		init();
	}
	
	public GroupPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GroupPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.group_panel, this);
		ImageView imageView = (ImageView)findViewById(R.id.continue_editing);
		// The int alpha runs from 0 to 255, so 150 leaves the image about 59% opaque.
		imageView.setAlpha(150);
		
		// This adapter is built before any group list is set. The list view gets an adapter only
		// from refresh, once setGroupList supplies a list.
		adapter = new PanelGroupAdapter(groupList);
		
		horizontalListView = (HorizontalVariableListView) findViewById(R.id.action_bar);
		// Row clicks only record the selected view inside the adapter (see getView). The listener
		// is told through this item-selected callback, with a position that indexes the adapter.
		horizontalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
				GroupConfig groupConfig = (GroupConfig) adapter.getItem(position);
				onGroupSelected.onGroupSelected(groupConfig, position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		refresh();
	}
	
	/**
	 * Moves to the following row and notifies the listener, and does nothing on the last row. For
	 * example, with 3 rows, position 2 stays put.
	 */
	private void nextGroup() {
		int selectedPosition = adapter.getSelectedPosition();
		if (selectedPosition < adapter.getCount() - 1) {
			setSelectedGroup(++selectedPosition);
			onGroupSelected.onGroupSelected((GroupConfig) adapter.getItem(selectedPosition), selectedPosition);
		}
	}
	
	private void refresh() {
		if (groupList != null) {
			// A new adapter is made each time, so the selected position goes back to 0 and every
			// row is bound again.
			adapter = new PanelGroupAdapter(groupList);
			horizontalListView.setAdapter(adapter);
		}
	}
	
	/**
	 * The adapter's stored position is set first, so that a row bound later for this position
	 * marks itself selected. The scroll then uses the width of the most recently inflated row.
	 */
	public void setSelectedGroup(int position) {
		adapter.setSelectedPosition(position);
		horizontalListView.setSelection(position);
		int width = adapter.getItemWidth();
		horizontalListView.scrollToViewAtPosition(position, width);
		
		// Rows carry their position as their tag. The lookup finds a row only if one is bound to
		// that position right now; otherwise getView marks the row when it is bound.
		final View view = horizontalListView.findViewWithTag(position);
		if (view != null) {
			adapter.selectView(view);
		}
	}
	
	public void setGroupList(GroupList groupList) {
		this.groupList = groupList;
		refresh();
	}
	
	public void setOnGroupSelected(OnGroupSelectedListener onGroupSelected) {
		this.onGroupSelected = onGroupSelected;
	}
	
	public static void startGroupActivity(GroupConfig item, Activity activity, String pictureProcessed) {
		Intent intent = null;
		try {
			// valueOf throws IllegalArgumentException for a workflow name that matches no
			// constant. That case is logged below, and no activity starts.
			GroupConfig.Workflow workflow = GroupConfig.Workflow.valueOf(item.getWorkflow());
			switch (workflow) {
			case montage:
				// Montage receives the group under "group" and the picture under both the result
				// key and "source_path". The other workflows use "group_config" and "source_path".
				intent = new Intent(activity, GalleriesActivity.class);
				intent.putExtra("group", item);
				intent.putExtra(ResultActivity.PICTURE_PROCESSED, pictureProcessed);
				intent.putExtra("source_path", pictureProcessed);
				activity.startActivity(intent);
				break;
			case decorate:
				intent = new Intent(activity, DecorateActivity.class);
				intent.putExtra("group_config", item);
				intent.putExtra("source_path", pictureProcessed);
				activity.startActivity(intent);
				break;
			case correction:
				intent = new Intent(activity, CorrectionActivity.class);
				intent.putExtra("group_config", item);
				intent.putExtra("source_path", pictureProcessed);
				activity.startActivity(intent);
				break;
			case crop:
				intent = new Intent(activity, CropActivity.class);
				intent.putExtra("group_config", item);
				intent.putExtra("source_path", pictureProcessed);
				activity.startActivity(intent);
				break;	
			case filters:
				intent = new Intent(activity, FiltersActivity.class);
				intent.putExtra("group_config", item);
				intent.putExtra("source_path", pictureProcessed);
				activity.startActivity(intent);
				break;
			}
		} catch (IllegalArgumentException e) {
			Log.e(NewGroupsActivity.class.getName(), "Unknown workflow");
		}
		
	}
	
	/**
	 * Adds to GroupAdapter the selected row and position, so that binding a row again can restore
	 * the mark, and the width of the rows it inflates.
	 */
	class PanelGroupAdapter extends GroupAdapter {
		
		private View selectedView;
		
		private int selectedPosition = 0;
		
		private int itemWidth;
		
		private Typeface robotoTypeface;
		
		PanelGroupAdapter(GroupList groupList) {
			super(groupList, GroupPanel.this.getContext());
			
			this.robotoTypeface = Typeface.createFromAsset(GroupPanel.this.getContext().getAssets(), "fonts/roboto/Roboto-Regular.ttf");
		}
		
		@Override
		public int getCount() {		
			// Reports one row fewer than the base adapter, so the base's last item is never shown
			// in the strip.
			return super.getCount() - 1;
		}
		
	    @Override
	    public View getView(final int position, View view, ViewGroup parent) {
	    	// Only freshly inflated rows get the click handler and the width. Recycled views keep
	    	// what they were given.
	    	if (view == null) {
	    		view = inflater.inflate(R.layout.group_panel_item, parent, false);
	    		view.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				selectView(v);
	    			}
	    		});
	    		// With fewer than 4 rows, the rows share the panel width and the last one takes
	    		// the remainder. For example, a 1000 px panel with 3 rows gives 333, 333 and 1000
	    		// − 666 = 334. With 4 or more rows, the layout's own width applies.
	    		if (getCount() < 4) {
		    		if (position == getCount() - 1) {
		    			view.getLayoutParams().width = GroupPanel.this.getWidth() - ((GroupPanel.this.getWidth() / getCount()) * (getCount() - 1));
		    		} else {
		    			view.getLayoutParams().width = GroupPanel.this.getWidth() / getCount();
		    		}
	    		}
	    		
	    		// Taken from the last inflated row, and used by setSelectedGroup to scroll.
	    		itemWidth = view.getLayoutParams().width;
	    	}

	        // The tag holds the position the row shows. A row already bound to this position is
	        // returned unchanged, which skips reloading its config and icon.
	        if (view.getTag() == null || !view.getTag().equals(position)) {
	        	view.setTag(position);
	            GroupConfig groupConfig = (GroupConfig) getItem(position);
	            
                final View rowView = view;
	            // A null config means the group is not loaded yet. Its config is loaded, and the
	            // row is bound only if the callback reports 1, the config then exists and the row
	            // still shows this position.
	            if (groupConfig == null) {
	                resourceProvider.loadResourceAsync(AResourceProvider.getGroupConfigPath(groupList.getGroups().get(position).getName()), groupList, new ResourceLoadCallback() {
						@Override
						public void handle(int result, String resourceName) {
							if (result == STATUS_OK) {
				                GroupConfig groupConfig = resourceProvider.getGroup(groupList.getGroups().get(position).getName(), groupList);
				                if (groupConfig != null && rowView.getTag().equals(position)) {
				                    initView(rowView, groupConfig, position);
				                }
							}
						}
	                });
	            } else {
					initView(view, groupConfig, position);
	            }
	            
	            // Binding the stored position again restores that row as selectedView.
	            if (selectedPosition == position) {
	            	selectView(view);
	            }
	        }

	        return view;
	    }
	    
		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}
		
	    public void selectView(View view) {
	    	this.selectedView = view;
	 		// The tag is the Integer set in getView, so a view has to be bound before it can be
	 		// selected.
	 		this.selectedPosition = (Integer) view.getTag();
	    }
	    
	    private void initView(final View view, GroupConfig groupConfig, final int position) {
	        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
	        icon.setAlpha(175);
	        TextView name = (TextView) view.findViewById(R.id.name);
	        // A null stream means the icon is not yet available locally. It is fetched first, and
	        // it is drawn only if the row still shows this position when the load finishes.
	        InputStream resource = resourceProvider.getResourceAsStream(groupConfig.getIcon(), groupConfig);
	        if (resource == null) {
	            resourceProvider.loadResourceAsync(groupConfig.getIcon(), groupConfig, new ResourceLoadCallback() {
					@Override
					public void handle(int result, String resourceName) {
						if (result == STATUS_OK && view.getTag().equals(position)) {
				        	BitmapWorkerTask.loadImage(icon, resourceName, true, 1000000 - position, Bitmap.Config.ARGB_8888);
						}
					}
	            }, -position);
	        } else {
	        	BitmapWorkerTask.loadImage(icon, resource, resourceProvider.getResourcePath(groupConfig.getIcon(), groupConfig), true,
	        			1000000 - position, Bitmap.Config.ARGB_8888);
	        }
	        
	        name.setTypeface(robotoTypeface);
	        name.setText(groupConfig.getDisplayName());
	    }

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}

		public int getItemWidth() {
			return itemWidth;
		}
	    
	}
	
}
