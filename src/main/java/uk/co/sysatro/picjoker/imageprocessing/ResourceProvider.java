/*
 * Maps a resource name used in effect XML to a file path.
 */
package uk.co.sysatro.picjoker.imageprocessing;

public interface ResourceProvider {

	String getResource(String name);
	
}
