package uk.co.sysatro.picjoker.source;

/*
 * Interface for the listener that will be notified about the bitmap image that has been 
 * received from source. 
 */
public interface SourceListener {
	
	/**
	 * Gets fired when it receives a picture.
	 */
	void onReceiveImage(String sourcePath, String sourceName);
	
}
