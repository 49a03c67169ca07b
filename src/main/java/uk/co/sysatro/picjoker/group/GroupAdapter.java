/*
 * Backs the groups grid: each row shows a group's example image, built from the group list that
 * the resource provider holds. getView asks for a row's config, and when the provider doesn't have
 * it yet, an async load starts whose callback fills the row in later, provided the recycled row
 * still carries the same position tag. Each image comes either from a stream the provider already
 * has or from the file path handed to a load callback. A connection toast is shown at most once
 * per adapter, guarded by a flag that failing callbacks set.
 */
package uk.co.sysatro.picjoker.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.GroupList;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;

public class GroupAdapter extends BaseAdapter {

	private Context			context;
	protected GroupList		groupList;
	protected LayoutInflater	inflater;
	protected AResourceProvider resourceProvider;
	
	/**
	 * Set by the first failed load in getView, so later failures in this adapter stay silent.
	 */
	private boolean			isWifiErrorMessageShowed = false;

	public GroupAdapter(GroupList groupList, Context context) {
		this.groupList = groupList;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		resourceProvider = new AResourceProvider(context);
	}

	public int getCount() {
		return groupList.getGroups().size();
	}

	/**
	 * Looks up the provider's config by the row's group name and returns null when it isn't loaded
	 * yet; NewGroupsActivity treats that null as a connection problem.
	 */
	public Object getItem(int position) {

		final String groupName = groupList.getGroups().get(position).getName(); 
		
		final GroupConfig group = resourceProvider.getGroup(groupName, groupList);
		return group;
	}
	
	/**
	 * Same lookup as getItem(int), but a null result also starts an async load of the group's
	 * config whose outcome goes to callback. The caller still gets null now and must render later
	 * from the callback.
	 */
	protected GroupConfig getItem(final int position, final ResourceLoadCallback callback) {
		
		final GroupConfig group = (GroupConfig) getItem(position);		
		
		if (group == null) {
			
			final String groupName = groupList.getGroups().get(position).getName();

			// The config path is derived from the group name, so on STATUS_OK the callback can
			// look the group up again by that name.
			resourceProvider.loadResourceAsync(AResourceProvider.getGroupConfigPath(groupName), groupList,
				callback,
				-position);
			
		}
		
		return group;
	}

	public long getItemId(int position) {
		return position;
	}
		
	
	public View getView(final int position, View rowView, ViewGroup parent) {
		
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.group_item1, null);
		}
		
		final View groupView = rowView;
		// A recycled row takes its new position, so a load started for the old one leaves it alone.
		groupView.setTag(position);

		// The callback fires only when the config wasn't already loaded; when it was, the image is
		// set right below instead.
		GroupConfig group = getItem(position, new ResourceLoadCallback() { 
			public void handle(int status, String resourcePath) {
				if (status == STATUS_OK) {
					final String groupName = groupList.getGroups().get(position).getName();
					final GroupConfig loadedGroup = resourceProvider.getGroup(groupName, groupList);
					
					// The Integer tag is compared with the boxed position: a row reused from
					// position 3 to 7 carries 7, so the late load for 3 is dropped.
					if (loadedGroup != null && groupView.getTag().equals(position))
					{
						initExampleImage(groupView, loadedGroup);
					}
				} else {
					if (isWifiErrorMessageShowed == false) {
						Toast.makeText(context, R.string.connection_problem, Toast.LENGTH_SHORT).show();
						isWifiErrorMessageShowed = true;
					}
				}
			}
		 });
		
		if (group != null) {
			initExampleImage(groupView, group);
		}		
		
		return groupView;
	}
	
	/**
	 * Builds a two-state drawable: the example image for the not-pressed state and, if the config
	 * names one, examplePress for the pressed state. Each image is decoded from the provider's
	 * stream when one exists; otherwise an async load's callback decodes the downloaded file and
	 * adds the state to the drawable, which is already attached to the view by then.
	 */
	public void initExampleImage(View groupView, GroupConfig group) {
		
		if(groupView == null) {
			return;
		}
		
	    ImageView image = (ImageView) groupView.findViewById(R.id.image);
	    
	    final StateListDrawable drawable = new StateListDrawable();
	    
	    InputStream is = resourceProvider.getResourceAsStream(group.getExample(), group);
		if(is == null){ 
			resourceProvider.loadResourceAsync(group.getExample(), group, new ResourceLoadCallback() {
				public void handle(int status, String resourcePath) {
					if (status == STATUS_OK) {
						drawable.addState(new int[] {-android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(resourcePath)));
					}
				}
			});
		}else{
			// The stream is decoded, then closed, and a failure to close is ignored.
			drawable.addState(new int[] {-android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is)));
			try {
				is.close();
			} catch (IOException e) {
			}
		}	
		
		// A null or empty examplePress leaves only the not-pressed state, so the image doesn't
		// change on press.
		if(group.getExamplePress() != null && group.getExamplePress().length() > 0)
		{					
			is = resourceProvider.getResourceAsStream(group.getExamplePress(), group);
			if(is == null){ 
				resourceProvider.loadResourceAsync(group.getExamplePress(), group, new ResourceLoadCallback() {
					public void handle(int status, String resourcePath) {
						if (status == STATUS_OK) {
							drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(resourcePath)));
						}
					}
				});
			}else{
				drawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is)));
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		image.setImageDrawable(drawable);
	}
	
	/**
	 * Fills the name, icon and example views for one group. Each image view is cleared first so a
	 * reused row shows nothing stale while BitmapWorkerTask decodes, from the provider's stream if
	 * present or from the downloaded path otherwise.
	 */
	public void initView(View groupView, GroupConfig group) {
		if(group != null && groupView != null) {
			ImageView example = (ImageView) groupView.findViewById(R.id.example);
			ImageView icon = (ImageView) groupView.findViewById(R.id.icon);
			TextView name = (TextView) groupView.findViewById(R.id.name);
			name.setText(group.getDisplayName());
			
			
			icon.setImageDrawable(null);
			InputStream is = resourceProvider.getResourceAsStream(group.getIcon(), group);
			if(is == null){
				resourceProvider.loadResourceAsync(group.getIcon(), group, new ResourceLoadCallback() {
					public void handle(int status, String resourcePath) {
							if (status == STATUS_OK) 
								BitmapWorkerTask.loadImage(icon, resourcePath, true, 1000000, Bitmap.Config.ARGB_8888);
						
						}
					
				});
			}else{
				// The resource path is passed with the stream, and the remaining arguments are the
				// same as in the async branch.
				BitmapWorkerTask.loadImage(icon, is, resourceProvider.getResourcePath(group.getIcon(), group), true, 1000000, Bitmap.Config.ARGB_8888);
			}	
		

			example.setImageDrawable(null);
			is = resourceProvider.getResourceAsStream(group.getExample(), group);
			if(is == null){
				resourceProvider.loadResourceAsync(group.getExample(), group, new ResourceLoadCallback() {
					public void handle(int status, String resourcePath) {
							if (status == STATUS_OK) 
								BitmapWorkerTask.loadImage(example, resourcePath, true, 1000000, Bitmap.Config.ARGB_8888);
					}
				});
			}else{
				BitmapWorkerTask.loadImage(example, is, resourceProvider.getResourcePath(group.getExample(), group), true, 1000000, Bitmap.Config.ARGB_8888);
			}
		}
	}
}
