/*
 * Adapts an action to the filter interface: filtering applies the action, and the applied state
 * and release calls are passed through to it. The constructor turns off the action's source
 * copying.
 */
package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;

import uk.co.sysatro.picjoker.ui.effects.action.Action;

public class ActionFilter extends Filter {
	
	private Action action;
	
	public ActionFilter(Action action) {
		this.action = action;
		this.action.setCopySource(false);
	}

	@Override
	protected Bitmap filter(Bitmap src) {
		return action.applyAction(src);
	}

	@Override
	public boolean wasApplied() {
		return action.wasApplied();
	}

	@Override
	public void recycleFilter() {
		action.release();
	}
}
