/*
 * Image drawer that decodes its picture from a file path on each getPicture call and recycles that
 * bitmap once it is drawn.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Parcel;

import uk.co.sysatro.picjoker.ui.drawing.DefaultImageDrawer;

public class LayerDrawer extends DefaultImageDrawer {

	private String path;
	private Bitmap bmp;
	
	public LayerDrawer(String path, RectF rect) {
		super(path, rect);
		this.path = path;
	}

	public LayerDrawer(String path) {
		super(path);
		this.path = path;
	}

	@Override
	public Bitmap getPicture() {
		bmp = BitmapFactory.decodeFile(path);
		return bmp;
	}

	public LayerDrawer(Parcel in) {
		super(in);
		path = getBitmapManager().getbStorage().getPath();
	}

	@Override
	public void draw(Canvas canvas, RectF rect, float angle) {
		// Recycling right after drawing frees the decoded pixels. It uses the bitmap from the
		// latest getPicture, which must have run first.
		super.draw(canvas, rect, angle);
		bmp.recycle();
	}
	
}
