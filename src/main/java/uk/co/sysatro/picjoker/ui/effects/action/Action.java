package uk.co.sysatro.picjoker.ui.effects.action;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.ui.effects.filters.Filter;

/**
 * An action class is used to execute
 * several image filters one after the other.
 *
 *
 */
public class Action implements Cloneable {

	private ArrayList<Filter> filters;
	private OnFilterChanged fChanged;
	public String name;
	
	private float scale = 1;
	
	private boolean copySource = true;

    String actionId;

    public Action(){
		filters = new ArrayList<>();

        actionId = UUID.randomUUID().toString();
	}
	
	public void setCopySource(boolean copySource) {
		this.copySource = copySource;
	}
	
	public void setOnFilterChange(OnFilterChanged onChanged) {
		fChanged = onChanged;
	}
	/**
	 * Called when list of filters of this action was changed
	 */
	protected void updateChanges() {
		if (fChanged != null)
			fChanged.filterChanged();
	}

	/**
	 * Synchronized with release, so filters on this instance cannot be recycled during an
	 * application. If no filter was applied, the source is returned as it is, without a copy.
	 */
	public synchronized Bitmap applyAction(Bitmap source) {
		if (wasApplied()) {
            if("10".equals(name)){
                Log.i("Action", "Applying action");
            }
			Bitmap result;
			if (copySource) {
				// Copying gives the filters a mutable ARGB_8888 bitmap and leaves the caller's
				// bitmap unchanged. At scale 0.5, a 1000x800 source becomes 500x400. Without
				// copySource, the filters work on the source itself.
				if (scale == 1) {
					result = source.copy(Bitmap.Config.ARGB_8888, true);
				} else {
					result = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scale), (int) (source.getHeight() * scale), true);
				}
			} else {
				result = source;
			}
			// Filters run in insertion order, and each one receives the output of the one before.
			for (Filter f : filters) {
				result = f.applyFilter(result);
			}
			// Filters are recycled after every application.
			release();
			source = result;
		}
		return source;
	}

	public void addFilter(Filter filter) {
		filters.add(filter);
	}
	public void removeFilter(Filter filter) {
		filters.remove(filter);
	}

	public void removeFilters() {
		filters.clear();
	}

	/**
	 * Returns the live list, so changes made by the caller alter this action's filter chain.
	 */
	public ArrayList<Filter> getFilters() {
		return filters;
	}

	public boolean wasApplied() {
		boolean result = false;

		for (Filter f : filters) {
			if (f.wasApplied()) {
				result = true;
				break;
			}
		}

		return result;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Recycles all filters.
	 */
	public synchronized void release() {
		for (Filter f : filters) {
			f.recycleFilter();
		}
		PicJokerUtils.logHeap(getClass() + "On filter release");
	}

    /**
     * Defines operations to be done when
     * one of the action filters is changed.
     */
    public interface OnFilterChanged {
        /**
         * Invoked when one of the filters is changed
         */
        void filterChanged();

    }
}
