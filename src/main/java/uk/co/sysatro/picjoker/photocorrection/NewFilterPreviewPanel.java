/*
 * Shows filter previews in a horizontal list and reports the effect the user taps. A tap marks the
 * item selected in the adapter, updates the matching row if it is on screen, and passes the item's
 * name to the listener. On save, the adapter's preview bitmaps, names and selected position are
 * written into a SavedState. On restore, they go back into the adapter at once, or wait in
 * savedState until setAdapter is called. The click handler uses both the adapter and the listener,
 * so both must be set before the user can tap an item.
 */
package uk.co.sysatro.picjoker.photocorrection;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import java.util.Map;

import uk.co.sysatro.picjoker.R;

public class NewFilterPreviewPanel extends LinearLayout{

	private HorizontalVariableListView horizontalListView;
	private FilterPreviewAdapter adapter;
	private OnEffectSelectedListener onEffectSelectedListener;
	/**
	 * Holds state restored before any adapter existed; setAdapter applies it once and then clears
	 * it.
	 */
	private SavedState savedState;

	public NewFilterPreviewPanel(final Context context) {
		super(context);
		init();
	}

	public NewFilterPreviewPanel(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NewFilterPreviewPanel(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.new_filters_preview_panel,this);
		horizontalListView = (HorizontalVariableListView) findViewById(R.id.action_bar);
		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
				// Selection is updated before the listener runs, so the listener already sees the
				// new position.
				setSelectedGallery(i);
				// Adapter items are effect names, so the item at the tapped position is cast to
				// String.
				onEffectSelectedListener.onEffectSelected((String) adapter.getItem(i));
			}
		});
	}

	public void setSelectedGallery(final int position) {
		// Tapping the item that is already selected does nothing, which avoids selecting the same
		// row again.
		if (adapter.getSelectedPosition() != position) {
			adapter.setSelectedPosition(position);
			horizontalListView.setSelection(position);

			adapter.getItemWidth();

			// Rows are tagged with their item. A row that is not laid out is not found, so only
			// the adapter's stored position changes.
			View v = horizontalListView.findViewWithTag(adapter.getItem(position));
			if (v != null) {
				adapter.selectView(v, position);
			}
		}
	}
	public OnEffectSelectedListener getOnEffectSelectedListener() {
		return onEffectSelectedListener;
	}

	public void setOnEffectSelectedListener(final OnEffectSelectedListener onEffectSelectedListener) {
		this.onEffectSelectedListener = onEffectSelectedListener;
	}

	public void setAdapter(final FilterPreviewAdapter adapter) {
		this.adapter = adapter;
		// Restoring before the list gets the adapter means its first layout already uses the
		// restored maps and selection.
		if (savedState != null) {
			restoreState(savedState);
			savedState = null;
		}
		horizontalListView.setAdapter(adapter);
	}


	public static interface OnEffectSelectedListener {
		public void onEffectSelected(String effectName);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// Without an adapter the maps stay null, which restoreState treats as nothing to restore.
		if (adapter != null) {
			ss.filterBitmaps = adapter.getEffectBitmaps();
			ss.filterNames = adapter.getEffectNames();
			ss.selectedFilter = adapter.getSelectedPosition();
		}
		return ss;
	}

	public void dispose(){
		horizontalListView.destroyDrawingCache();
	}
	@Override
	protected void onRestoreInstanceState(final Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		// Kept until an adapter exists if none is set yet; setAdapter picks it up later.
		savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		if (adapter != null) {
			restoreState(savedState);
			savedState = null;
		}
	}

	/**
	 * Saved entries are merged into the adapter's existing maps. Keys already present are
	 * overwritten. A state saved without an adapter holds no maps and restores nothing.
	 */
	public void restoreState(SavedState savedState) {
		if (savedState.filterBitmaps == null) {
			return;
		}
		adapter.getEffectBitmaps().putAll(savedState.filterBitmaps);
		adapter.getEffectNames().putAll(savedState.filterNames);
		adapter.setSelectedPosition(savedState.selectedFilter);
	}

	/**
	 * Fields are written and read in the same order (bitmap map, name map, selected index);
	 * changing one side breaks unparcelling.
	 */
	static class SavedState extends  BaseSavedState {

		Map<String, Bitmap> filterBitmaps;
		Map<String, String> filterNames;
		int selectedFilter;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// The class loader is passed so the map's Bitmap values can be rebuilt.
			filterBitmaps = in.readHashMap(SavedState.class.getClassLoader());
			filterNames = in.readHashMap(SavedState.class.getClassLoader());
			selectedFilter = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeMap(filterBitmaps);
			out.writeMap(filterNames);
			out.writeInt(selectedFilter);
		}

		//required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}
}
