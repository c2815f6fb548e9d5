/*
 * Wraps the Context's app-private file storage: save copies an input stream into a private file,
 * and the other methods delete, list or resolve files in that store. deleteAll and fileListStr
 * read names through fileList at call time.
 */
package vn.com.selrivan.android.bijintokei.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileManager {
	private static final String TAG = "FileManager";
	
	private Context context;
	
	public FileManager(Context context) {
		this.context = context;
	}
	
	public void delete(String filename) {
		context.deleteFile(filename);
		Log.d(TAG, "Delete " + filename);
	}
	
	public void deleteAll() {
		for (String fileName : fileList()) {
			context.deleteFile(fileName);
		}
	}
	
	public void save(InputStream in, String fileName)
			throws IOException {
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		
		try {
			byte[] bytes = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read returns -1; only out is closed here, so the
			// caller still closes in.
			while ((len = in.read(bytes)) > 0) {
				out.write(bytes, 0, len);
			}
		} finally {
			out.close();
		}
	}
	
	public String[] fileList() {
		return context.fileList();
	}
	
	public String fileListStr() {
		return fileListStr(", ");
	}
	
	public String fileListStr(String separator) {
		return StringUtil.join(fileList(), separator);
	}
	
	public File getFileStreamPath(String name) {
		return context.getFileStreamPath(name);
	}
}
