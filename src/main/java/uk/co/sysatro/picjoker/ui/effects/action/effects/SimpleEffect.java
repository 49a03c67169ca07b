/*
 * Builds grunge effects that paint a bundled texture straight over the photo. The first
 * applyAction caches the decoded texture as a file under its own key, wraps it in a BitmapFilter
 * with no blend mode and adds it, after which the inherited action runs it.
 */
package uk.co.sysatro.picjoker.ui.effects.action.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.action.GalleryData;
import uk.co.sysatro.picjoker.ui.effects.filters.BitmapFilter;

public class SimpleEffect extends PictureEffect {

	private static GalleryData[] gdGrange = new GalleryData[] {
			new GalleryData("blots", R.drawable.blots_grunge),
			new GalleryData("dots", R.drawable.dots_grunge),
			new GalleryData("qudra", R.drawable.qudra_grunge),
			new GalleryData("rock", R.drawable.rock_grunge),
			new GalleryData("sensitive", R.drawable.sensitive_grunge),
			new GalleryData("truth", R.drawable.truth_grunge),
			new GalleryData("winter", R.drawable.winter_grunge) };

	private static String SIMPLE_FILTER = "SIMPLE_FILTER";

	protected SimpleEffect(Context context, int resourceId, String name,
			String galleryName) {
		super(context, resourceId, name, galleryName);
	}

	@Override
	public synchronized Bitmap applyAction(Bitmap source) {

		// Runs once per instance; the bFilter assignment below marks the chain as built.
		if (null == bFilter) {

			BitmapFactory.Options op = new BitmapFactory.Options();

			File effectFile = new File(Actions.getPath(context, SIMPLE_FILTER,
					resourceId));
			if (!effectFile.exists()) {
				effectFile = new File(Actions.saveEffectsPictures(
						BitmapFactory.decodeResource(context.getResources(),
								resourceId, op), SIMPLE_FILTER, context,
						resourceId));
			}
			// A null mode leaves the Paint with its default transfer mode, so the texture is drawn
			// source-over the photo and not blended arithmetically.
			BitmapFilter bmpF = new BitmapFilter(effectFile.getPath(), null);
			bmpF.setScaleMode(scale);
			addFilter(bmpF);
			bFilter = bmpF;
		}

		return super.applyAction(source);
	}

	public static ArrayList<SimpleEffect> generateGrange(Context context) {
		ArrayList<SimpleEffect> result = new ArrayList<SimpleEffect>();

		for (GalleryData g : gdGrange) {
			SimpleEffect act = new SimpleEffect(context, g.id, g.name,
					Actions.galleryNames[2]);
			// SCALE_AUTO stretches the texture to the photo's exact width and height, without
			// keeping its aspect ratio.
			act.setScale(BitmapFilter.Scale.SCALE_AUTO);
			result.add(act);
		}
		return result;
	}
}
