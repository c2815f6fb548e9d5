/*
 * Keeps an in-memory index of the minute images ("HHMM.jpg") held in the file manager's storage,
 * and keeps storage and index in step. The constructor indexes existing files whose names match
 * one of the 1440 minute names and deletes all other files. importImage unpacks a downloaded zip
 * into storage and indexes each entry. deleteOldImages and delete remove files from both storage
 * and index. exist and getImageFileName answer from the index alone, without touching storage.
 */
package vn.com.selrivan.android.bijintokei.btimage;

import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import vn.com.selrivan.android.bijintokei.util.FileManager;
import vn.com.selrivan.android.bijintokei.util.StringUtil;

public class BtImageFile {
private static final String TAG = "BtImageFile";
private FileManager fileManager;
/**
 * Used as a set: only the keys are read, and every stored value is true.
 */
private Hashtable<String, Boolean> fileList;

public BtImageFile(FileManager fileManager) {
    this.fileManager = fileManager;
    fileList = new Hashtable<String, Boolean>();

    String[] fList = getCurrentFiles();
    List<String> currentFile = Arrays.asList(fList);
    for (int hour = 0; hour < 24; ++hour) {
        for (int minute = 0; minute < 60; ++minute) {
            String fileName = imageFileName(hour, minute);
            if (currentFile.contains(fileName)) {
                fileList.put(fileName, true);
            }
        }
    }

    // This also removes temporary downloads left by an earlier run, because their random names
    // never match a minute name.
    for (String fileName : currentFile) { //delete unrecognized files
        if (!fileList.containsKey(fileName)) {
            fileManager.delete(fileName);
        }
    }
}

public boolean exist(int hour, int minute) {
    String fileName = imageFileName(hour, minute);
    return fileList.containsKey(fileName);
}

public String getImageFileName(int hour, int minute) {
    String fileName = imageFileName(hour, minute);
    // Returns null for a minute that is not indexed, which lets the manager fall back to its
    // status string.
    return fileList.containsKey(fileName) ? fileName : null;
}

public static String imageFileName(int hour, int minute) {
    // Zero padding makes names sort in time order ("0905.jpg" < "1204.jpg"), and the range checks
    // in deleteOldImages depend on that.
    return String.format("%02d%02d.jpg", hour, minute);
}

public static String imageFileName(Calendar c) {
    return imageFileName(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
}

/**
 * Deletes names strictly between lowerLimit and olderThan. Normally c is later than olderThan: at
 * olderThan 12:04 and c 12:15, lowerLimit becomes "", so everything before "1204.jpg" is deleted,
 * and so is everything after "1215.jpg", which can only be left from the day before.
 */
public void deleteOldImages(Calendar olderThan, Calendar c) {
    int olderThanHour = olderThan.get(Calendar.HOUR_OF_DAY);
    int olderThanMinute = olderThan.get(Calendar.MINUTE);
    int cachedHour = c.get(Calendar.HOUR_OF_DAY);
    int cachedMinute = c.get(Calendar.MINUTE);
    Log.d(TAG, String.format("Delete image older than %02d:%02d (cached to %02d:%02d).",
            olderThanHour,
            olderThanMinute,
            cachedHour,
            cachedMinute
    ));

    String olderThanFileName = imageFileName(olderThanHour, olderThanMinute);
    String lowerLimit = imageFileName(cachedHour, cachedMinute);
    String upperLimit = null;
    // When the window wraps past midnight, for example with olderThan 23:55 and c 00:05, no swap
    // happens. Only names strictly between "0005.jpg" and "2355.jpg" are then deleted, which keeps
    // 23:55–23:59 and 00:00–00:05.
    if (lowerLimit.compareTo(olderThanFileName) > 0) {
        upperLimit = lowerLimit;
        lowerLimit = "";
    }
    Enumeration<String> fileNames = fileList.keys();
    while (fileNames.hasMoreElements()) {
        String fileName = fileNames.nextElement();
        if (((lowerLimit.compareTo(fileName) < 0) &&
                (fileName.compareTo(olderThanFileName) < 0))
                || ((upperLimit != null) && (fileName.compareTo(upperLimit) > 0))
                ) {
            delete(fileName);
        }
    }
}

public void delete(String filename) {
    // Removes the file from storage first, then its key from the index.
    fileManager.delete(filename);
    fileList.remove(filename);
}

public void importImage(String fileName) throws Exception {
    Log.d(TAG, "importImage from " + fileName);
    ZipFile zipFile = null;
    try {
        zipFile = new ZipFile(fileManager.getFileStreamPath(fileName));
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String imageFile = zipEntry.getName();
            // Rejects directories and any name with a path separator or a dot name, so each entry
            // is written as one file directly in storage.
            if (zipEntry.isDirectory() || !isPlainFileName(imageFile)) {
                Log.w(TAG, "Skip " + imageFile + " from " + fileName);
                continue;
            }
            Log.d(TAG, "Extract " + imageFile + " from " + fileName);
            fileManager.save(zipFile.getInputStream(zipEntry), imageFile);
            // Entries that are not minute names are indexed too, but exist never asks for them,
            // and the next constructor run deletes them.
            fileList.put(imageFile, true);
        }
    } catch (Exception e) {
        Log.e(TAG, String.format("Error importImage from %s: %s", fileName, e));
        // Rethrows after logging so the manager can set error_downloading. Entries extracted
        // before the failure stay saved and indexed.
        throw e;
    } finally {
        if (zipFile != null) {
            // Closes the zip on both the success path and the failure path. The zip file itself is
            // deleted by the manager.
            zipFile.close();
        }
    }
}

private static boolean isPlainFileName(String name) {
    return name != null && name.length() > 0
            && name.indexOf('/') < 0 && name.indexOf('\\') < 0
            && !name.equals(".") && !name.equals("..");
}

public String[] getCurrentFiles() {
    String[] fList = fileManager.fileList();
    Arrays.sort(fList);
    Log.d(TAG, String.format("Current files: %d\n%s", fList.length, StringUtil.join(fList, "\n")));
    return fList;
}
}
