/*
 * Picks a random bitmap from the app's assets to stand for a download status. A status string is
 * matched to a Status constant, and that constant selects an assets folder. The folder is listed
 * and one of its files is decoded. A failed read is logged and yields null.
 */
package vn.com.selrivan.android.bijintokei.hokkaido;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class StatusImage {
  private static final String TAG = "StatusImage";

  private Context context = null;

  private enum Status {
    downloading,
    error_connecting,
    error_downloading,
    unknown_error
  };
  
  private Hashtable<Status, String> _statusFolders;
  
  public StatusImage(Context context) {
    this.context = context;
    
    _statusFolders = new Hashtable<Status, String>();
    _statusFolders.put(Status.downloading, "status_images/downloading");
    _statusFolders.put(Status.error_connecting, "status_images/error_connecting");
    _statusFolders.put(Status.error_downloading, "status_images/error_downloading");
    _statusFolders.put(Status.unknown_error, "status_images/unknown_error");
  }
  
  public Bitmap getImageForStatus(String statusString)
  {
    Log.d(TAG + ".getImageForStatus", "Get a random image for the specified status: " + statusString);
    Bitmap bmp = null;
    int id;
    
    Status statusCode = getStatusCode(statusString);
    
    String[] fileList = getFileList(statusCode);
    
    // Turns a random value in [0,1) into an index below the file count; with 4 files, 0.73 gives
    // floor(2.92) = 2.
    id = (int) Math.floor(Math.random() * fileList.length);
    
    String filePath = _statusFolders.get(statusCode) + "/" + fileList[id];
    
    try
    {
      InputStream in = context.getAssets().open(filePath);
      bmp = BitmapFactory.decodeStream(in);
      in.close();
    }
    catch (IOException e)
    {
      Log.e(TAG + ".getImageForStatus", e.getMessage());
    }

    return bmp;
  }
  
  private Status getStatusCode(String statusString)
  {
    Status result = null;

    try
    {
      // Any string that is not exactly a constant name, including null, throws here and falls back
      // to unknown_error.
      result = Enum.valueOf(Status.class, statusString);
    }
    catch (Exception ex)
    {
      result = Status.unknown_error;
    }
    
    return result;
  }
  
  private String[] getFileList(Status status)
  {
    String[] fileList = new String[] { };

    try
    {
      // Names come back relative to the folder, which is why the caller prefixes the folder path.
      fileList = context.getAssets().list(_statusFolders.get(status));
    }
    catch (IOException e)
    {
      Log.e(TAG + ".getFileList", e.getMessage());
    }

    return fileList;
  }
}
