/*
 * Base of a layer tree read from XML: each layer has a position, size, background resource, blend
 * mode, child layers and filters. build resolves the background through the ResourceProvider and
 * lets the subclass build it. It then builds each child recursively, blends it onto this layer and
 * disposes it before the next, and finally runs the filters in order. Subclasses supply blending,
 * saving and disposal; elapsed times are printed to standard output.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Calendar;
import java.util.List;

/**
 * This class represents base layer interface for some image
 * processing tools like Photoshop, Gimp and etc.
 * layer may contains sub-layers and set of filters which
 * will be executed on the target layer.
 *
 */
public abstract class Layer {

	@XStreamAlias("x")
	@XStreamAsAttribute
	protected int x;
	
	@XStreamAlias("y")
	@XStreamAsAttribute
	protected int y;
	
	@XStreamAlias("width")
	@XStreamAsAttribute
	protected int width = 1;

	@XStreamAlias("height")
	@XStreamAsAttribute
	protected int height = 1;
	
	@XStreamAlias("background")
	@XStreamAsAttribute
	protected String background;

	@XStreamAlias("opacity")
	@XStreamAsAttribute
	protected double opacity;
	
	@XStreamAlias("blend-mode")
	@XStreamAsAttribute
	protected String blendMode = "normal";
	
	protected List<? extends Layer> layers;
	protected List<? extends Filter> filters;

	public void build(ResourceProvider rProvider) {
		Calendar calendar;
		if (background != null)  {
			calendar = Calendar.getInstance();
			// The name is overwritten by the resolved path, which buildBackground and subclasses
			// then read.
			background = rProvider.getResource(background);
			System.out.println("Resource " + background);
		}
		calendar = Calendar.getInstance();
		buildBackground();
		System.out.println("Background " + (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()));
		if (layers != null) {
			for (Layer layer : layers) {
				System.out.println("Berfore layer blend");
				layer.build(rProvider);
				calendar = Calendar.getInstance();
				// Each child's resources are disposed before the next child builds.
				overlay(layer);
				layer.dispose();
				System.out.println("Overlay " + blendMode + " " + (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()));
			}
		}
		if (filters != null) {
			for (Filter filter : filters) {
				calendar = Calendar.getInstance();
				// Filters see this layer with all children already blended in.
				filter.apply(this);
				System.out.println("Filter " + filter.getClass().getName() + " " + (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Does nothing here; ALayer creates its drawer in it.
	 */
	protected void buildBackground() {
		//Subclass specific
	}

	@SuppressWarnings("all")
	private void overlay(Layer layer) {
		// The child's own blend mode picks the method, and this layer is always the base.
		switch(BLEND_MODE.valueOf(layer.blendMode)) {
		case normal: blendNormal(this, layer);
			break;
		case multiply: blendMultiply(this, layer);
			break;
		default: blendNormal(this, layer);
		}
	}

	protected abstract void blendNormal(Layer baseLayer, Layer overlayLayer);
	
	protected abstract void blendMultiply(Layer baseLayer, Layer overlayLayer);

	public void dispose() {
	}
	
	public abstract void save(String dst);

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public double getOpacity() {
		return opacity;
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
	}

	public String getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
	}

	public List<? extends Layer> getLayers() {
		return layers;
	}

	public void setLayers(List<? extends Layer> layers) {
		this.layers = layers;
	}

	public List<? extends Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<? extends Filter> filters) {
		this.filters = filters;
	}
	
	private enum BLEND_MODE {
		normal,
		multiply
	}
}
