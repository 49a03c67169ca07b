package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Binds Porter Duff modes with Shader.
 * When applies draws on image with selected mode.
 */
public class ShaderFilter extends Filter{
	private PorterDuff.Mode mode;
	private Shader shader;
	
	/**
	 * Creates new filter instance
	 * @param shader instance
	 * @param mode Porter Duff mode
	 */
	public ShaderFilter(Shader shader,PorterDuff.Mode mode) {
		this.shader = shader;
		this.mode = mode; 
	}

	@Override
	public Bitmap filter(Bitmap src) {
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(mode)); 
		p.setShader(shader);
		// Drawing happens on an ARGB_8888 mutable copy, so src is left as it is and the result
		// always has an alpha channel.
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(result);
		// The rectangle covers the whole source, so the mode blends the shader over every pixel.
		c.drawRect(0, 0, src.getWidth(), src.getHeight(), p);
		return result;
	}

	@Override
	public boolean wasApplied() {
		// Always reports applied, because filter() has no failure path.
		return true;
	}

	@Override
	public void recycleFilter() {
	}


}
