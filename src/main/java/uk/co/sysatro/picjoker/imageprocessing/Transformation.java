package uk.co.sysatro.picjoker.imageprocessing;

import java.util.List;

/**
 * Image transformation
 * 
 */
public interface Transformation {

	/**
	 * Apply transformation to the source images and save the result to dst. 
	 * 
	 * @return whether the result was saved
	 */
	public boolean apply(List<String> sources, String dst, ResourceProvider resourceProvider);
	
}
