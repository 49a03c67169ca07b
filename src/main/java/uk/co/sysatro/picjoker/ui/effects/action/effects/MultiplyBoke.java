/*
 * Builds picture effects that darken a photo by multiplying it with a bundled texture, in some
 * cases after a contrast and brightness adjustment. The two static factories create one effect per
 * entry of a gallery table. On its first applyAction each effect builds a colour filter and a
 * multiply overlay filter, caches the texture as a file, and then lets the inherited action run
 * the filters in the order they were added.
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
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.action.GalleryData;
import uk.co.sysatro.picjoker.ui.effects.filters.BitmapFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.ColorFilter;

public class MultiplyBoke extends PictureEffect {

	private static GalleryData[] gd = new GalleryData[]{
			new GalleryData("magic", R.drawable.tinsel_yellow_gray),
			new GalleryData("forrest", R.drawable.tinsel_green_screen),
			new GalleryData("fun", R.drawable.tinsel_gray_screen),
			new GalleryData("copper", R.drawable.copper),
			new GalleryData("deep", R.drawable.deep),
			new GalleryData("fish", R.drawable.fish),
			new GalleryData("golden", R.drawable.golden),
			new GalleryData("moon", R.drawable.moon),
			new GalleryData("rain", R.drawable.rain)
	};

	private static GalleryData[] gdGurnge = new GalleryData[]{
			new GalleryData("painter", R.drawable.painter_grunge),
			new GalleryData("remember", R.drawable.remember_grunge),
			new GalleryData("silent", R.drawable.silent_grunge),
			new GalleryData("vintage", R.drawable.vintage_grunge),
			new GalleryData("wall", R.drawable.wall_grunge)
	};

	/**
	 * Read only when the filters are first built, so setting it after the first applyAction does
	 * not change the existing filter.
	 */
	private int contrast;
	private float brightness;

	private final String MULTIPLY_BOKE = "MULTIPLY_BODE";

	protected MultiplyBoke(Context context, int resourceId, String name,
			String galleryName) {
		super(context, resourceId, name, galleryName);
	}

	@Override
	public synchronized Bitmap applyAction(Bitmap source) {
		// A non-null bFilter marks the filter chain as built, so the setup below runs once per
		// instance. The method is synchronized, so two threads cannot both add the filters.
		if (null == bFilter) {
			ColorFilter f = new ColorFilter(new ColorMatrix());
			f.setContrast(contrast);
			f.setBrightness(brightness);
			addFilter(f);

			File effectFile = new File(Actions.getPath(context, MULTIPLY_BOKE, resourceId));
			// The decoded texture is written once to the path Actions gives for this key and
			// resource id, and later calls reuse the file instead of decoding the resource again.
			if (!effectFile.exists()) {
				effectFile = new File(Actions.saveEffectsPictures(
						BitmapFactory.decodeResource(context.getResources(),
								resourceId), MULTIPLY_BOKE, context, resourceId));
			}
			BitmapFilter bmpF = new BitmapFilter(effectFile.getPath(),
					PorterDuff.Mode.MULTIPLY);
			bmpF.setScaleMode(scale);
			addFilter(bmpF);
			bFilter = bmpF;

			bFilter.setHasAlpha(false);
		}

		return super.applyAction(source);
	}

	public static ArrayList<MultiplyBoke> generateBoke(Context context) {
		ArrayList<MultiplyBoke> result = new ArrayList<MultiplyBoke>();

		for (GalleryData g : gd) {
			MultiplyBoke act = new MultiplyBoke(context, g.id, g.name,
					Actions.galleryNames[1]);
			act.setContrast(40);
			// Brightness 33.333336 gives a scale of 0.66666664 and a per-channel offset of (-0.5 *
			// 0.66666664 + 0.5) * 255, about 42.5. Contrast 40 scales each colour by 1.4.
			act.setBrightness(33.333336f);
			result.add(act);
		}
		return result;

	}

	public static ArrayList<MultiplyBoke> generateGrange(Context context) {
		ArrayList<MultiplyBoke> result = new ArrayList<MultiplyBoke>();

		for (GalleryData g : gdGurnge) {
			MultiplyBoke act = new MultiplyBoke(context, g.id, g.name,
					Actions.galleryNames[2]);
			// These get no contrast or brightness, so both stay 0 and the colour matrix stays the
			// identity. ColorFilter.filter then leaves the picture as it is, and only the multiply
			// overlay changes it.
			act.setScale(BitmapFilter.Scale.SCALE_AUTO);
			result.add(act);
		}
		return result;

	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

}
