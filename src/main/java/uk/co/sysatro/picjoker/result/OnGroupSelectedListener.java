/*
 * Callback through which GroupPanel reports the chosen group and its row position.
 */
package uk.co.sysatro.picjoker.result;

import uk.co.sysatro.picjoker.resources.GroupConfig;

public interface OnGroupSelectedListener {

	void onGroupSelected(GroupConfig groupConfig, int position);
}
