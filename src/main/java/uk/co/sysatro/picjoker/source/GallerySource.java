/*
 * Lets the user pick an image through a chooser for ACTION_PICK and turns the returned URI into a
 * local file path. URIs from the gallery3d providers are copied to a local file through
 * loadRemote. Other URIs are resolved through the MediaStore DATA column. If that path's EXIF
 * orientation tag is set, the image is re-encoded with the rotation applied into temp_source.jpg.
 * When the query returns no cursor, the URI is copied with loadRemote. PhotoSource receives the
 * path, compresses it and broadcasts it.
 */
package uk.co.sysatro.picjoker.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
 * Source fragment that provides picture on device. 
 */
public class GallerySource extends PhotoSource {
	
	/**
	 * processResult never checks the request code, so any OK result that has data is handled as a
	 * gallery pick.
	 */
	private static final int GALLERY_REQUEST = 2;
	private File file;
	public static GallerySource newInstance(int imageButtonId) {
		GallerySource gallerySrcFrg = new GallerySource();
		Bundle args = new Bundle();
        args.putInt("button_id", imageButtonId);
        gallerySrcFrg.setArguments(args);
        return gallerySrcFrg;
    }

	@Override
	protected View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            intent.setType("image/*");
	            startActivityForResult(
	    				Intent.createChooser(intent, "Select Picture"),
	    				GALLERY_REQUEST);
				
			}
		};
	}	
	
	@Override
	protected String processResult(int requestCode, int resultCode, Intent data, Context context) throws IOException {
		String path = null;
		if ((resultCode == Activity.RESULT_OK) && (data != null)) {
			Uri selectedImage = data.getData();
            // The DATA column gives the file path. DISPLAY_NAME is only checked for presence, to
            // decide whether a copy happens.
            String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
			// The query uses the URI as returned, before the rewrite below. The rewritten URI is
			// used only for the prefix test and for loadRemote.
			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			
			//if someone uses Android's built in Gallery the uri is handled differently
			if (selectedImage.toString().startsWith("content://com.android.gallery3d")) {
				selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
			}
			if (cursor != null) {
				
                // Only the first row is read.
                cursor.moveToFirst();

    			//data is a path
    			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    			// For these providers the content is always copied and the DATA column is ignored.
    			if(selectedImage.toString().startsWith("content://com.google.android.gallery3d") || selectedImage.toString().startsWith("content://com.sec.android.gallery3d")) {
    				//gallery content has to be copied locally
    				int nameIndex =cursor.getColumnIndex(filePathColumn[1]);
    				cursor.close();
    				// If the DISPLAY_NAME column is missing, nothing is copied and the method
    				// returns null, so no image is delivered.
    				if (nameIndex != -1) {
    					// The copy always uses the same file name, so each pick overwrites the
    					// previous copy.
    					return loadRemote("image_file_name.jpg", selectedImage);
    				}
    				
    			} else {
        			//photo
                	path = cursor.getString(columnIndex);
                	// Without a file path the content is copied locally, as for the galleries above.
                	if (path == null) {
                		cursor.close();
                		return loadRemote("image_file_name.jpg", selectedImage);
                	}
                	//check for orientation
                	ExifInterface exif = new ExifInterface(path);
                	String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                	Matrix matrix = new Matrix();
                	System.gc();
                	// Only an orientation tag other than normal causes a rewrite. A missing (undefined) or
                	// normal tag returns the original file path. Other tag values keep an identity
                	// matrix but are still re-encoded.
                	if (orientation != null && !orientation.equals(ExifInterface.ORIENTATION_NORMAL+"") && !orientation.equals(ExifInterface.ORIENTATION_UNDEFINED+"")) {
                		// getAttribute returns text, so each constant is turned into a string with
                		// +"" before comparing.
                		if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_90+"")) {
                			matrix.postRotate(90);
                		}
                		else if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_180+"")) {
                			matrix.postRotate(180);
                		}
                		else if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_270+"")) {
                			matrix.postRotate(270);
                		}
                		// A null bitmap makes getWidth throw. The catch below rethrows that error
                		// with the path attached as the message.
                		Bitmap pic = CameraSource.loadBitmap(path, context);
    	                Bitmap rotated;
						try {
							rotated = Bitmap.createBitmap(pic,0,0,pic.getWidth(), pic.getHeight(), matrix, true);
						} catch (NullPointerException e) {
							throw new RuntimeException(path, e);
						}
						// Same choice of directory as PhotoSource.onAttach: the files directory,
						// or the external cache if it is null.
						File saveLocation = getActivity().getFilesDir();
						if (saveLocation == null) {
							saveLocation = getActivity().getExternalCacheDir();
						}
	    	            // This writes the inherited field. PhotoSource's background task replaces
	    	            // it with whatever processResult returns.
	    	            sourceTempFile = saveLocation.getAbsolutePath() + "/temp_source.jpg";
	    	            OutputStream out = new FileOutputStream(sourceTempFile);
	    	            // The rotation is stored in the pixels themselves, as a JPEG at quality
	    	            // 100.
	    	            rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    	            out.close();
	    	            path = sourceTempFile;
	    	            // Both bitmaps are freed once the file is written, and the method returns
	    	            // the new path.
	    	            pic.recycle();
	    	            rotated.recycle();
                	}                   	
                    cursor.close();
    			}
            } else {
            	// With no cursor a content URI is read through the resolver and any other is opened
            	// as a URL, so only schemes java.net.URL accepts can load.
            	if (selectedImage != null && selectedImage.toString().length() > 0) {
            		return loadRemote("image_file_name.jpg", selectedImage);
            	}
            }	
		}
		// A null result makes PhotoSource broadcast a finish with no image path.
		return path;
	}
	
	@Override
	public String getSourceName() {
		return GALLERY_SOURCE;
	}
	
	@Override
	public String getFragmentTag() {
		return GALLERY_SOURCE;
	}
	
	/**
	 * Copies the content at the URI into fileName, in a hidden folder on external storage when it
	 * is mounted and in the cache directory otherwise, and returns the file's path.
	 */
	private String loadRemote(String fileName, Uri uri) throws IOException {
        File dir;
        String fullPath = null;

        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory()
                    + "/.OCFL311");
        } else {
            dir = getActivity().getCacheDir();
        }
        if (!dir.exists()) {
            // Creates any missing parent folders before the file is opened.
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        fullPath = file.getPath();

        InputStream is;
        // Content URIs are read through the content resolver. Any other URI is opened as a
        // java.net.URL.
        if (uri.toString().startsWith("content://")) {
        	is = getActivity().getContentResolver().openInputStream(uri);
        } else {
        	URL url = new URL(uri.toString());
            is = url.openStream();
        }
        
        OutputStream os = new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies up to 1024 bytes per pass until read returns -1 at end of stream.
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        os.close();
        is.close();

        return fullPath;
    }
		
}
