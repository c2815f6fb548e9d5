/*
 * Keeps a rolling cache of minute images on disk, starting at the current minute, and serves
 * either a decoded bitmap or a status string. The constructor reads the cache length and the
 * download settings from string resources, builds the file index and the downloader, and starts a
 * background thread. That thread runs prepareImageFiles every 10 seconds until stopWorking clears
 * its flag. Each pass downloads the missing images for the window and then prunes images outside
 * it. The worker thread writes status, and getImageOfTime reads it from the caller's thread.
 */
package vn.com.selrivan.android.bijintokei.btimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Calendar;

import vn.com.selrivan.android.bijintokei.hokkaido.R;
import vn.com.selrivan.android.bijintokei.util.FileManager;

public class BtImageManager {
private static final String TAG = "BtImageManager";
public static final String STATUS_NONE = "none";
public static final String STATUS_ERROR_CONNECTING = "error_connecting";
public static final String STATUS_ERROR_DOWNLOADING = "error_downloading";
public static final String STATUS_DOWNLOADING = "downloading";
/**
 * Starts as downloading, so a request made before the first pass finishes shows progress. The
 * other methods compare status to these constants with !=, which works because status is only ever
 * assigned these constant objects.
 */
private String status = STATUS_DOWNLOADING;
private static final int WORKING_THREAD_SLEEP_IN_MILLISEC = 10 * 1000;
private Thread workingThread;
/**
 * Volatile so the worker loop sees the write made by stopWorking on another thread.
 */
private volatile boolean threadRunning = false;
private Context context;
private String lastWorkTime;
private FileManager fileManager;
private BtImageFile btImageFile;
private BtImageDownloader btImageDownloader;
private int imageWidth;
private int imageHeight;
/**
 * Both the download window and the pruning window use this value; the constructor replaces the
 * default with the resource value.
 */
int minutesToBeCached = 10;

public BtImageManager(Context context, int imageWidth, int imageHeight) {
    this.context = context;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;

    Resources res = context.getResources();
    minutesToBeCached = Integer.parseInt(res.getString(R.string.btimage_minutes_to_be_cached));

    // The components must exist before the thread starts, because its first pass uses them at
    // once.
    createMemberComponents();
    startWorking();
}

public FileManager getFileManager() {
    return fileManager;
}

public int getImageWidth() {
    return imageWidth;
}

public int getImageHeight() {
    return imageHeight;
}

public String getStatus() {
    return status;
}

private void createMemberComponents() {
    fileManager = new FileManager(context);
    btImageFile = new BtImageFile(fileManager);

    createBtImageDownloader();
}

private void createBtImageDownloader() {
    Resources res = context.getResources();
    String url = res.getString(R.string.btimage_download_url);
    boolean auth = Boolean.parseBoolean(res.getString(R.string.btimage_download_url_auth));
    String authHost = res.getString(R.string.btimage_download_url_auth_host);
    int authPort = Integer.parseInt(res.getString(R.string.btimage_download_url_auth_port));
    String authUser = res.getString(R.string.btimage_download_url_auth_user);
    String authPassword = res.getString(R.string.btimage_download_url_auth_password);

    btImageDownloader = new BtImageDownloader(this, url, auth, authHost, authPort, authUser, authPassword);
}

private void startWorking() {
    Log.d(TAG, "startWorking");

    // An empty string never equals a minute string, so the first pass always does the work.
    resetLastWorkTime();

    threadRunning = true;
    workingThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (threadRunning) {
                prepareImageFiles();

                try {
                    // An interrupt is only logged and the loop goes on. The thread ends only
                    // through the flag, so it can run for up to one more sleep, or one more
                    // download, after stopWorking.
                    Thread.sleep(WORKING_THREAD_SLEEP_IN_MILLISEC);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Stop thread.");
        }
    });
    workingThread.start();
}

private void resetLastWorkTime() {
    lastWorkTime = "";
}

private void prepareImageFiles() {
    Calendar currentTime = Calendar.getInstance();
    String currentMinute = Integer.toString(currentTime.get(Calendar.MINUTE));
    Log.d(TAG, "Status: " + status + ", lastWorkTime: " + lastWorkTime + ", currentMinute: " + currentMinute);
    // After an error the work is retried on every 10-second pass; with status none it runs once
    // per new minute value. For example, passes at 12:04 are skipped until the minute becomes "5".
    if ((status != BtImageManager.STATUS_NONE) || (!lastWorkTime.equals(currentMinute))) {
        downloadImages(currentTime);
        deleteOldImages(currentTime);

        lastWorkTime = currentMinute;
    }
}

private void deleteOldImages(Calendar currentTime) {
    // Images before the previous minute are deleted. At 12:05 with 10 cached minutes, the files
    // kept run from 1204 through 1215.
    Calendar oneMinuteBefore = (Calendar) currentTime.clone();
    oneMinuteBefore.add(Calendar.MINUTE, -1);
    Calendar cachedTime = (Calendar) currentTime.clone();
    cachedTime.add(Calendar.MINUTE, minutesToBeCached);

    btImageFile.deleteOldImages(oneMinuteBefore, cachedTime);
}

private void downloadImages(Calendar c) {
    Calendar time = (Calendar) c.clone();
    // Reset so that the break check below sees only errors from this pass.
    status = STATUS_NONE;
    int i = 0;
    do {
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);
        if (!btImageFile.exist(hour, minute)) {
            downloadImages(hour, minute);
            // Stops at the first failure, and also after any download at position 2 or later. With
            // an empty cache at 12:05, a pass fetches 12:05, 12:06 and 12:07, and later passes
            // continue from there.
            if ((status != BtImageManager.STATUS_NONE) || i > 1) {
                break;
            }
        } else {
            Log.d(TAG, String.format("Image file for %02d:%02d exists.", hour, minute));
        }
        time.add(Calendar.MINUTE, 1);
    } while (++i <= minutesToBeCached);
}

private void downloadImages(int hour, int minute) {
    // Set before the blocking request so readers see downloading while it runs.
    status = STATUS_DOWNLOADING;
    String fileName = btImageDownloader.download(hour, minute);
    if (fileName != null) {
        importImage(fileName);
    } else {
        status = BtImageManager.STATUS_ERROR_CONNECTING;
    }
}

private void importImage(String fileName) {
    try {
        btImageFile.importImage(fileName);
        status = STATUS_NONE;
    } catch (Exception e) {
        status = BtImageManager.STATUS_ERROR_DOWNLOADING;
    } finally {
        // The temporary zip is deleted whether the import succeeds or fails.
        fileManager.delete(fileName);
    }
}

public void stopWorking() {
    threadRunning = false;
    workingThread = null;
    Log.d(TAG, "stopWorking");
}

public Object getImageOfTime(int hour, int minute) {
    Log.d(TAG, String.format("getImageOfTime(%d, %d).", hour, minute));
    Object result;
    String fileName = btImageFile.getImageFileName(hour, minute);
    if (fileName != null) {
        // The result is either a Bitmap or a status string, so callers must check its type.
        // BitmapFactory returns null for a file it cannot decode.
        result = BitmapFactory.decodeFile(context.getFileStreamPath(fileName).getAbsolutePath());
    } else {
        result = status;
    }
    return result;
}
}
