/*
 * Supplies the source path held at a given position.
 */
package uk.co.sysatro.picjoker.imageprocessing;

public interface SourceKeeper {
	
	String getSource(int pos);
	
}
