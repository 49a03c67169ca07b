package uk.co.sysatro.picjoker.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.ACRA;

import uk.co.sysatro.picjoker.ButtonFragment;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.result.save.MemorySaver;

/*
 * Base class for all classes that load source bitmaps. 
 */
public abstract class PhotoSource extends ButtonFragment {	
	
	//constants for generating intents
	public static final String ACTION_LOADING = "loading";
	public static final String FINISH_LOADING = "finish_loading";
	protected static final String PROGRESS = "progress_loading";
	public static final String PICTURE_LOADED = "picture_loaded";	
	public static final String SOURCE_BITMAP = "source_bitmap";
	public static final String SOURCE_NAME = "sourceName";
    public static final String SOURCE_IMAGE_PATH = "source_image_path";
    public static final String SOURCE_ID = "source_id";
    
    public static final String CAMERA_SOURCE = "camera";
    public static final String GALLERY_SOURCE = "gallery";
    public static final String FACEBOOK_SOURCE = "facebook";
        
    /**
     * Set in onAttach, replaced by each load, and null after a failed load.
     */
    protected String sourceTempFile = "";
    
	//other constants
	public static final int MAX_IMAGE_SIZE = 1200;
	
	/********Platform methods*******/

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The files dir is preferred; the external cache is only the fallback.
    	File saveLocation = activity.getFilesDir();
		if (saveLocation == null) {
			saveLocation = activity.getExternalCacheDir();
		}
    	sourceTempFile = saveLocation.getAbsolutePath() + "/temp_source.jpg";
    }
	
	/**
	 * Handles processing of the result from other activity. This methods handle the processing and puts it in
	 * another thread with progress bar. Fires intent when it finishes. 
	 */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	// onPreExecute runs on the main thread and keeps the application context, so background
    	// work holds no activity.
    	AsyncTask<Void, Void, Void> loadResult = new AsyncTask<Void, Void, Void>() {
    		private Context context;
    		@Override
            protected void onPreExecute() {
            	super.onPreExecute();
            	//set up progress dialog
            	context = getActivity().getApplicationContext();
            	Intent loading = new Intent(ACTION_LOADING);
            	loading.setPackage(context.getPackageName());
            	// Sent both globally, limited to this package, and locally; SourceActivity listens
            	// on the local one.
            	context.sendBroadcast(loading);
            	LocalBroadcastManager.getInstance(context).sendBroadcast(loading);
            }
    		
    		@Override
    		protected Void doInBackground(Void... params) {
    			try {
                	// processResult returns null for cancels and intermediate steps such as the
                	// friend picker. In that case nothing is compressed.
                	sourceTempFile = processResult(requestCode, resultCode, data, context);
                	if (sourceTempFile != null) {
                		//provide scale down file
                		sourceTempFile = compressImage(sourceTempFile, context);
                	}				
    			} catch (Throwable e) {
                	ACRA.getErrorReporter().handleSilentException(e);
                	AsyncUtil.displayToastMessage(R.string.get_source_error);
                	sourceTempFile = null;
                }
    					
    			return null;
    		}
    		
    		@Override
        	protected void onPostExecute(Void result) {
        		Intent pd = new Intent(PhotoSource.PROGRESS);
        		context.sendBroadcast(pd);
        		Intent finishedLoadingIntent = new Intent(FINISH_LOADING);
        		finishedLoadingIntent.setPackage(context.getPackageName());
        		finishedLoadingIntent.putExtra(SOURCE_NAME, getSourceName());
        		// A missing SOURCE_IMAGE_PATH extra tells receivers the load failed.
        		// SourceActivity then hides the loading widget.
        		if (sourceTempFile != null) {
        			finishedLoadingIntent.putExtra(SOURCE_IMAGE_PATH, sourceTempFile);
        		}
        		else {
        			Log.e(getClass().getName(), "Bitmap is null");
        		}
            	//broadcast load complete
            	context.sendBroadcast(finishedLoadingIntent);
            	LocalBroadcastManager.getInstance(context).sendBroadcast(finishedLoadingIntent);
    		}
    	};
    	//execute
    	AsyncUtil.startAsyncTask(loadResult, new Void[0]);	
    }
    
    /**
     * Method for compressing the original photo so it can be processed on the device without running out of 
     * memory or taking too long. 
     * @param sourceTempFile
     * @param context
     * @return path of the new image on the device
     */
    public static String compressImage(String sourceTempFile, Context context) {
    	//re load bitmap scaled
    	String path = null;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPreferredConfig = Bitmap.Config.RGB_565;
    	// The first decode reads only the dimensions, without allocating pixels.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(sourceTempFile, options);
    	// Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        options.inJustDecodeBounds = false;
        //image media type
        File compressImgFile = CameraSource.getOutputMediaFile(CameraSource.MEDIA_TYPE_IMAGE, context);
        // A sample size of 1 means no scaling. The file is copied unchanged, skipped if it is
        // already at the target path.
        if (options.inSampleSize > 1) {
        	Bitmap srcBitmap = BitmapFactory.decodeFile(sourceTempFile, options);
        	try {
				FileOutputStream out = new FileOutputStream(compressImgFile);
				srcBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (IOException e) {
				// Any failure here returns a null path.
				return path;
			} catch (NullPointerException e) {
				return path;
			}
            srcBitmap.recycle();
        } else {
        	//copy only if the paths differ
        	if (!compressImgFile.getPath().equals(sourceTempFile)) {
	        	try {
					MemorySaver.copy(new File(sourceTempFile), compressImgFile);
				} catch (IOException e) {
					return path;
				}
		        
        	}
        }
        
        path = compressImgFile.getPath();
    	
    	return path;
    }	
    
    /**
     * This method calculates inSampleSize value needed to load and scale down images.
     * @param width
     * @param height
     * @param reqWidth
     * @param reqHeight
     * @return inSampleSize value
     */
    protected static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
    	
    	// Never below 1. Because of rounding the result can exceed MAX_IMAGE_SIZE: 1700x1000 gives
    	// round(1.42) = 1, so 1700 px stays. Sizes reported as -1 after a failed decode also give
    	// 1.
    	int inSampleSize = 1;
        // Raw height and width of image
        final int rawWidth = width;
        final int rawHeight = height;

        if (rawHeight > reqHeight || rawWidth > reqWidth) {
        	// The longer side sets the factor.
        	if (rawHeight > rawWidth) {
        		inSampleSize = Math.round((float) rawHeight / (float) reqHeight); 
        	} else {
        		inSampleSize = Math.round((float) rawWidth / (float) reqWidth); 
        	}
        }

        return inSampleSize;
    }

    /**
     * Process the onActivityResult and return the path of the image procured from the source.
     * @return image path
     */
    
    protected abstract String processResult(int requestCode, int resultCode, Intent data, Context context) throws IOException;
    
    public abstract String getSourceName();
    
}
