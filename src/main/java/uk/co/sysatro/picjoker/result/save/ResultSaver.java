/*
 * Base class for the result-saving buttons. It holds the shared argument keys, tags and broadcast
 * names, plus two helpers: one stamps a picture file in place and one announces a post by
 * broadcast.
 */
package uk.co.sysatro.picjoker.result.save;

import android.content.Intent;

import java.util.Arrays;

import uk.co.sysatro.picjoker.ButtonFragment;
import uk.co.sysatro.picjoker.imageprocessing.ResourceProvider;
import uk.co.sysatro.picjoker.imageprocessing.Stamp;
import uk.co.sysatro.picjoker.resources.AResourceProvider;

public abstract class ResultSaver extends ButtonFragment {
	/**
	 * SAVER_MEMORY and SAVER_FACEBOOK equal the tags those savers return from getFragmentTag.
	 */
	public static final String SAVER_MEMORY = "memory_saver";
	public static final String SAVER_FACEBOOK = "facebook_saver";
	public static final String SAVER_NEW_JOKE = "new_joker_save";
	public static final String SAVER_SHARE = "memory_share";

	public static final String ACTION_POST = "post";

	public static final String POST_TYPE = "post_type";
	protected static final String IMAGE_URI = "image_uri";

	/**
	 * These differ from Activity.RESULT_OK, which is -1.
	 */
	protected static final int RESULT_OK = 1;
	protected static final int RESULT_FAILED = 2;

	protected void addStamp(String path) {
		ResourceProvider res = new AResourceProvider(getActivity());
		Stamp stamp = new Stamp(res);
		// The same path is both input and output, so the stamp replaces the file's content.
		stamp.apply(Arrays.asList(path), path, res);

	}
	
	protected void sendPostIntent(String postType){
		Intent i = new Intent(ACTION_POST);
		i.putExtra(POST_TYPE, postType);
		getActivity().sendBroadcast(i);
	}
}
