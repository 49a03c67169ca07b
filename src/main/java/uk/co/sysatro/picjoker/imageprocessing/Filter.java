/*
 * Operation that Layer.build runs on a layer after blending its children.
 */
package uk.co.sysatro.picjoker.imageprocessing;

public interface Filter {

	void apply(Layer layer);
	
}
