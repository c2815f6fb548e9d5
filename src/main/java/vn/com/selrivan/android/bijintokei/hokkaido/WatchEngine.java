package vn.com.selrivan.android.bijintokei.hokkaido;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

import vn.com.selrivan.android.bijintokei.btimage.BtImageManager;

/**
 * The core of the clock calls images from the URL to switch among the image.
 *
 */
public class WatchEngine {
  private static final String TAG = "WatchEngine";

  private long delayTime;
  
  private WatchActivity activity;

  private BtImageManager imageManager;

  private Handler taskHandler;
  private Runnable updateImageTask;

  private String lastDisplayTime = "";

  private boolean hasError = false;

  /**
   * Constructor: Initialize the object and setup the updateImageTask.
   * 
   * @param activity
   *          The current hosting activity
   */
  public WatchEngine(WatchActivity activity) {
    this.activity = activity;
    // The first tick comes 1 s after construction. Later delays come from getNextDelayTime.
    delayTime = 1000;
    imageManager = new BtImageManager(activity,
        activity.getCurrentDisplayMetric().widthPixels,
        activity.getCurrentDisplayMetric().heightPixels);

    this.initialize();
  }

  /**
   * Initial the `updateImageTask` object
   */
  private void initUpdateImageTask() {
    updateImageTask = new Runnable() {
      @Override
      public void run() {
        forceLoadCurrentImage();
        // forceLoadCurrentImage has just set delayTime, so the next tick lands at the next minute
        // boundary, or 3 s after an error.
        taskHandler.postDelayed(this, delayTime);
      }
    };
  }

  /**
   * Starting the `updateImageTask`
   */
  public void initialize() {
    taskHandler = new Handler();
    initUpdateImageTask();
    taskHandler.removeCallbacks(updateImageTask);
    taskHandler.postDelayed(updateImageTask, delayTime);
  }

  /**
   * Stop the `updateImageTask`
   */
  public void stopWorking() {
    Log.d(TAG, "WatchEngine stop working");
    imageManager.stopWorking();
    taskHandler.removeCallbacks(updateImageTask);
  }

  /**
   * Download an image of current time (hour and minute).
   * 
   * @param hour
   *          Current hour, 24-hour format
   * 
   * @param minute
   *          Current minute
   * @return 	Downloaded image (if success) or a placeholder image (if failed)
   *          chosen by its status (see {@link StatusImage}).
   */
  public Bitmap fetchImage(int hour, int minute)
  {
    Bitmap bitmap = null;

    // Try to get image bitmap
    
    Log.d(TAG, String.format("Fetching current image [%d:%d]...", hour, minute));
    // Returns a Bitmap on success, or a status String naming a StatusImage status.
    Object result = imageManager.getImageOfTime(hour, minute);

    // Image available
    if (result instanceof Bitmap) {
      bitmap = (Bitmap) result;
      hasError = false;
    }
    // Cannot fetch image
    else {
      if (result instanceof String) {
        Log.e(TAG, String.format("Error status: %s", result));
        StatusImage statusImage = new StatusImage(this.activity);
        bitmap = statusImage.getImageForStatus((String) result);
      }
      else {
        Log.e(TAG, "Type of result is incorrect (Expected: String or Bitmap)");
      }

      // This stays true even when a status image is shown, so a retry follows in 3 s.
      hasError = true;
    }
    
    return bitmap;
  }
  
  /**
   * Returns the time left until the next minute starts, or 3 seconds
   * after an error.
   * 
   * @return Time must to wait (miliseconds)
   */
  private long getNextDelayTime() {
    long result = 0;
    // Didn't get new display
    if (hasError) {
      // try to refresh again in 3 seconds
      result = 3000;
    }
    else {
      result = System.currentTimeMillis();
      final long serverImageDelayTime = 60 * 1000;
      // For example, if now is 12:34:45.300, 45300 ms have passed in this minute, so the wait is
      // 14700 ms.
      result = serverImageDelayTime - (result % serverImageDelayTime);
    }
    return result;
  }

  /**
   * Load image of current time and display it
   */
  public void forceLoadCurrentImage() {
    Calendar c = Calendar.getInstance();

    int currentHour = c.get(Calendar.HOUR_OF_DAY);
    int currentMinute = c.get(Calendar.MINUTE);
    // Builds HHmm with zero padding: 9:05 becomes "0905". It serves as both the change key and the
    // saved image name.
    String currentTime = String.format("%s%s", currentHour < 10 ? "0"
        + Integer.toString(currentHour) : Integer.toString(currentHour),
        currentMinute < 10 ? "0" + Integer.toString(currentMinute)
            : Integer.toString(currentMinute));

    // Fetches only when the minute differs from the last successful display. Ticks within the same
    // minute do nothing.
    if (!currentTime.equals(lastDisplayTime)) {
      Bitmap bitmap = fetchImage(currentHour, currentMinute);
      
      // Got an image
      if(null != bitmap) {
        activity.setCurrentImage(bitmap, currentTime);
      }
      
      // Only remember the time on success, so a failed fetch is retried
      if (!hasError) {
        lastDisplayTime = currentTime;
      }
    }
    
    // This is recomputed on every call, including calls that fetched nothing.
    delayTime = getNextDelayTime();
  }
}
