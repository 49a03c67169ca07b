/*
 * Transformation described by one layer tree: apply builds the tree against the sources, saves the
 * root layer to dst and disposes it.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Calendar;
import java.util.List;

import uk.co.sysatro.picjoker.imageprocessing.javaimpl.JLayer;

/**
 * {@link Transformation} that will be processed offline. Could take some time. 
 *
 */
@XStreamAlias("offline-transformation")
public class OfflineTransformation implements Transformation {

	/**
	 * XStream creates a JLayer for the layer element.
	 */
	@XStreamAlias(value = "layer", impl=JLayer.class)
	private Layer layer;
	
	public boolean apply(List<String> sources, String dst, ResourceProvider resourceProvider) {
		if (layer == null)
			throw new IllegalArgumentException("There are no layer");
		if (sources == null)
			throw new IllegalArgumentException("There are no one source image");
		System.out.println("Applying efffect");
		Calendar calendar = Calendar.getInstance();
		// Wrapping the provider lets backgrounds named $source-N$ resolve to entries of sources,
		// while other names go to resourceProvider.
		layer.build(new ResourceProviderWithSources(sources, resourceProvider));
		System.out.println("build " + (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()));
		calendar = Calendar.getInstance();
		layer.save(dst);
		System.out.println("Save " + (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()));
		layer.dispose();
		// Reached only when build and save return without throwing.
		return true;
	}

	public Layer getLayer() {
		return layer;
	}

	public void setLayer(Layer layer) {
		this.layer = layer;
	}

}
