package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;
import android.util.Log;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;

/**
 * Base for bitmap filters: subclasses implement filter(), and callers go through applyFilter(),
 * which makes sure filter() gets a mutable bitmap.
 */
public abstract class Filter {
	
	/**
	 * Apply filter to bitmap synchronously
	 * @param src source bitmap
	 * @return result bitmap
	 */
	public Bitmap applyFilter(Bitmap src) {
		Bitmap bmp = src; 
		try {
			Log.d("Filter", "Apply " + this.toString());			
			// Done before filter() so subclasses can draw on the bitmap they receive.
			if (!bmp.isMutable()) bmp = BitmapManager.convertToMutable(bmp);		
			bmp = filter(bmp);
		}catch (NullPointerException e) {
			Log.w("FilterThread","Cannot get Bitmap");
		}
		// After a caught NullPointerException this is whatever was last assigned: null for null
		// input, or the unfiltered bitmap if filter() threw.
		return bmp;
	}
	
	/** 
	 * Apply filter to bitmap. Every Filter should override this method and do
	 * all filtering itself.
	 * @param src bitmap that must be filtered
	 * @return result bitmap
	 */
	protected abstract Bitmap filter(Bitmap src);
	/**
	 * Recycling filters data, plugins, and so on.
	 */
	public abstract void recycleFilter();
	/**
	 * Has filter been applied
	 * @return true - was applied, otherwise false
	 */
	public abstract boolean wasApplied();
	
	
	/**
	 * Runs the same steps as applyFilter() on its own thread. f only appears in the log message;
	 * filtering goes through the enclosing Filter's filter().
	 */
	private class FilterThread extends Thread {
			private Bitmap bmp;
			private Filter f;

			public FilterThread(Bitmap src, Filter f) {
				bmp = src;	
				this.f = f;
			}

			@Override
			public void run() {
				try {
					Log.d("Filter", "Apply " + f.toString());
					if (!bmp.isMutable()) bmp = BitmapManager.convertToMutable(bmp);				
					
					bmp = filter(bmp);
				}catch (NullPointerException e) {
					Log.w("FilterThread","Cannot get Bitmap");
				}
			}

			/**
			 * Returns the current bitmap, filtered once run() has finished
			 */
			public Bitmap getResult() {
				// bmp is not volatile, so read it only after join() on this thread.
				return bmp;
			}
		}
}
