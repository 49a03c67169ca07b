package uk.co.sysatro.picjoker.source;

import android.graphics.Bitmap;

/*
 * Interface for all classes that can receive a modified picture. 
 */
public interface PictureListener {

	/**
	 * Receives the modified picture as a bitmap along with its file path.
	 */
	public void onReceivePicture(Bitmap bitmap, String path);

}
