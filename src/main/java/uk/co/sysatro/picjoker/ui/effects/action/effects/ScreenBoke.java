/*
 * Builds effects that lighten a photo by screen-blending a bundled light or bokeh texture over it.
 * On the first applyAction, when supported, it makes a copy of the texture with the opacity
 * written into its alpha offset, caches that copy as a file, and adds one SCREEN overlay filter
 * that the inherited action then runs. Instances come only from the two factories, because the
 * constructor is private.
 */
package uk.co.sysatro.picjoker.ui.effects.action.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;

import java.io.File;
import java.util.ArrayList;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.effects.action.Action;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.action.GalleryData;
import uk.co.sysatro.picjoker.ui.effects.filters.BitmapFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.ColorFilter;

public class ScreenBoke extends PictureEffect {
	private static GalleryData[] gdBoke = new GalleryData[] {
			new GalleryData("beguin", R.drawable.beguin),
			new GalleryData("blossom", R.drawable.blossom),
			new GalleryData("city", R.drawable.city),
			new GalleryData("cold_star", R.drawable.coldstars),
			new GalleryData("disco", R.drawable.disco),
			new GalleryData("happiness", R.drawable.happiness),
			new GalleryData("love", R.drawable.love),
			new GalleryData("luck", R.drawable.luck),
			new GalleryData("passion", R.drawable.passion),
			new GalleryData("star_way", R.drawable.starway),
			new GalleryData("street", R.drawable.street),
			new GalleryData("sweet_love", R.drawable.sweetlove),
			new GalleryData("sweet_night", R.drawable.sweetnight) };

	private final String SCREEN_BODE = "SCREEN_BODE";
	/**
	 * The "love" entry uses the same drawable as in gdBoke, so both effects pass the same key and
	 * resource id to Actions.getPath.
	 */
	private static GalleryData[] gdLights = new GalleryData[] {
			new GalleryData("desire", R.drawable.desire_light),
			new GalleryData("dreams", R.drawable.dreams_light),
			new GalleryData("ether", R.drawable.ether_light),
			new GalleryData("fly", R.drawable.fly_light),
			new GalleryData("love", R.drawable.love),
			new GalleryData("magic", R.drawable.magic_light),
			new GalleryData("night", R.drawable.night_light),
			new GalleryData("rain", R.drawable.rain_light),
			new GalleryData("snow", R.drawable.snow_light),
			new GalleryData("softlight", R.drawable.softlight_light),
			new GalleryData("sweet", R.drawable.sweet_light),
			new GalleryData("trinity", R.drawable.trinity_light) };

	/**
	 * Written into the alpha offset of the colour matrix, so each pixel's alpha gets 178 added
	 * before it is clamped to 255.
	 */
	private final static int DEFAULT_OPACITY = 178;
	private int opacity;

	private ScreenBoke(Context context, int resourceId, String name,
			String galleryName, int opacity) {
		super(context, resourceId, name, galleryName);
		this.opacity = opacity;
	}

	@Override
	public synchronized Bitmap applyAction(Bitmap source) {
		// Nothing is built while supports, which comes from the superclass, is false, and the
		// inherited action then runs without this overlay.
		if (supports && (null == bFilter)) {
			Action action = new Action();
			// The pre-processing action runs only when the cache file is missing, so the opacity
			// is baked into the saved texture. A file saved earlier is reused as it is, whatever
			// opacity this instance has.
			action.setCopySource(false);
			ColorFilter cf = new ColorFilter(new ColorMatrix());
			cf.setAlpha(opacity);
			action.addFilter(cf);

			File effectFile = new File(Actions.getPath(context, SCREEN_BODE,
					resourceId));
			if (!effectFile.exists()) {
				Bitmap bmp = action
						.applyAction(BitmapFactory.decodeResource(
								context.getResources(), resourceId));
				effectFile = new File(Actions.saveEffectsPictures(bmp,
						SCREEN_BODE, context, resourceId));
			}
			BitmapFilter bf = new BitmapFilter(effectFile.getPath(),
					PorterDuff.Mode.SCREEN);

			bf.setScaleMode(scale);
			// The stored texture is treated as having no alpha, because setHasAlpha(false) marks
			// the storage as JPEG.
			bf.setHasAlpha(false);
			bFilter = bf;
			addFilter(bf);
		}

		return super.applyAction(source);
	}

	public static ArrayList<ScreenBoke> generateBoke(Context context) {
		ArrayList<ScreenBoke> result = new ArrayList<ScreenBoke>();
		for (GalleryData g : gdBoke) {
			result.add(new ScreenBoke(context, g.id, g.name,
					Actions.galleryNames[1], DEFAULT_OPACITY));
		}
		return result;

	}

	public static ArrayList<ScreenBoke> generateLights(Context context) {
		ArrayList<ScreenBoke> result = new ArrayList<ScreenBoke>();
		for (GalleryData g : gdLights) {
			result.add(new ScreenBoke(context, g.id, g.name,
					Actions.galleryNames[0], DEFAULT_OPACITY));
		}
		return result;

	}
}
