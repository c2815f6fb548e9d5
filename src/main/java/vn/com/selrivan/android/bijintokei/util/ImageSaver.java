/*
 * Writes a Bitmap as a JPEG file on external storage, then asks the media scanner to index it.
 * saveImage gets a free path from getFilePath4Saving, which resolves the download folder under the
 * storage root and tries numbered file names until one does not exist. If encoding fails, the new
 * file is deleted and an IOException is raised, so no scan is requested.
 */
package vn.com.selrivan.android.bijintokei.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
	private String TAG = "ImageSaver";
	private String FILENAME_LEADER = "bijintokei";
	private String DOWNLOAD_FOLDER = "download";
	private String STORAGE_DESTINATION;
	private Bitmap.CompressFormat COMPRESS_FORMAT;
	private Context context;
	
	public ImageSaver(Context context) {
		STORAGE_DESTINATION = Environment.getExternalStorageDirectory().getPath();
		COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
		this.context = context;
	}
	
	/**
	 * Any format other than JPEG or PNG falls back to bmp; with the JPEG set in the constructor
	 * this returns jpg.
	 */
	private String getFileExtention() {
		String extension = "bmp";
		
		if (COMPRESS_FORMAT.equals(Bitmap.CompressFormat.JPEG))
			extension = "jpg";
		
		if (COMPRESS_FORMAT.equals(Bitmap.CompressFormat.PNG))
			extension = "png";
		
		return extension;
	}
	
	public String getFilePath4Saving(String hhmm) {
		String filePath = "";
		String destination = getDefaultLocation();
		int number = 0;
		
		// Try numbered names until one is not taken
		do {
			// With hhmm 0930 this tries bijintokei0930.jpg, then bijintokei0930-1.jpg,
			// bijintokei0930-2.jpg and so on, since number 0 gets no suffix.
			String fileName = getMixedFileName(hhmm, number++);
			filePath = String.format("%s/%s", destination, fileName);
		} while (new File(filePath).exists());
		
		Log.d(TAG, "File path for saving: " + filePath);
		
		return filePath;
	}
	
	private String getMixedFileName(String hhmm, int number) {
		String fileName = String.format("%s%s", FILENAME_LEADER, hhmm);
		String extension = getFileExtention();
		String result = String.format("%s.%s", fileName, extension);
		
		if (number > 0) {
			result = String.format("%s-%d.%s", fileName, number, extension);
		}
		
		return result;
	}
	
	private boolean MakeSureFolderIsExists(String destination, String folderName) {
		File folder = new File(destination + "/" + folderName);
		if (!folder.exists()) {
			boolean createFolderResult = folder.mkdir();
			Log.d(TAG, "Create folder " + destination + "/" + folderName + ": " + Boolean.toString(createFolderResult));
			return createFolderResult;
		}
		return true;
	}
	
	private String getDefaultLocation() {
		String destination = STORAGE_DESTINATION;
		// If the folder cannot be created, the storage root itself is returned, so files are then
		// saved there instead.
		if (MakeSureFolderIsExists(destination, DOWNLOAD_FOLDER)) {
			destination += "/" + DOWNLOAD_FOLDER;
		}
		return destination;
	}
	
	public void saveImage(Bitmap bitmap, String hhmm) throws IOException {
		Log.d(TAG, "Saving image: " + hhmm);
		// Get path for saving
		String filePathToSave = getFilePath4Saving(hhmm);
		
		File imageFile = new File(filePathToSave);
		FileOutputStream outstream = new FileOutputStream(imageFile);
		try {
			if (!bitmap.compress(COMPRESS_FORMAT, 100, outstream)) {
				// Removes the file the stream already created, so a failed encode leaves no empty
				// file behind.
				imageFile.delete();
				throw new IOException("Cannot encode the image for " + filePathToSave);
			}
			outstream.flush();
		} finally {
			outstream.close();
		}
		
		// Request media refresh for image to show up on phone
		requestMediaScannerRefesh(filePathToSave);
	}

	/**
	 * Asks the media scanner to scan the saved file, so the new image shows up.
	 */
	private void requestMediaScannerRefesh(String filePath) {
		// The null MIME types and callback leave type detection to the scanner and ask for no
		// completion notice.
		MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);
	}
}
