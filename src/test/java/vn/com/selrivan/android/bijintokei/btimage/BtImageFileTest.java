/*
 * Tests BtImageFile against a real FileManager in the app's private files under Robolectric. It
 * covers the sweep the constructor makes, the time window that deleteOldImages keeps, and the zip
 * entry names that importImage refuses. Each test creates files, runs one operation and compares
 * the sorted file list with what should remain.
 */
package vn.com.selrivan.android.bijintokei.btimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.com.selrivan.android.bijintokei.util.FileManager;

@RunWith(RobolectricTestRunner.class)
public class BtImageFileTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final FileManager fileManager = new FileManager(context);

  /**
   * Each file holds one byte; only its name matters here.
   */
  private void create(String... names) throws Exception {
    for (String name : names) {
      fileManager.save(new ByteArrayInputStream(new byte[] { 1 }), name);
    }
  }

  private String[] files() {
    String[] names = fileManager.fileList();
    // fileList gives no fixed order, so the names are sorted before assertArrayEquals compares
    // them.
    Arrays.sort(names);
    return names;
  }

  private static Calendar at(int hour, int minute) {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    return c;
  }

  @Test
  public void startUpSweepKeepsOnlyImagesNamedForAMinute() throws Exception {
    // Only the four-digit HHMM name of a real minute survives: 2460 is no valid time, 905 has
    // three digits, and the last has no image name at all.
    create("0905.jpg", "2460.jpg", "905.jpg", "3f2a-download");
    BtImageFile imageFile = new BtImageFile(fileManager);
    assertArrayEquals(new String[] { "0905.jpg" }, files());
    assertTrue(imageFile.exist(9, 5));
  }

  @Test
  public void deleteOldImagesKeepsTheCacheWindowAlsoPastMidnight() throws Exception {
    create("1159.jpg", "1203.jpg", "1204.jpg", "1215.jpg");
    // Both ends of the window 12:04 to 12:15 are kept; 1159 and 1203 fall before it.
    new BtImageFile(fileManager).deleteOldImages(at(12, 4), at(12, 15));
    assertArrayEquals(new String[] { "1204.jpg", "1215.jpg" }, files());

    // The window 23:58 to 00:09 wraps past midnight, so 2358, 2359, 0000 and 0009 stay while 1200
    // and 2350 go.
    create("1200.jpg", "2350.jpg", "2358.jpg", "2359.jpg", "0000.jpg", "0009.jpg");
    new BtImageFile(fileManager).deleteOldImages(at(23, 58), at(0, 9));
    assertArrayEquals(new String[] { "0000.jpg", "0009.jpg", "2358.jpg", "2359.jpg" }, files());
  }

  @Test
  public void importImageSkipsNamesWithAPathSeparatorOrDots() throws Exception {
    BtImageFile imageFile = new BtImageFile(fileManager);
    ZipOutputStream zip = new ZipOutputStream(context.openFileOutput("download", Context.MODE_PRIVATE));
    // Names that climb up with ../, sit in a subfolder behind either slash, or are only dots must
    // all be skipped.
    for (String name : new String[] { "../1200.jpg", "sub/1201.jpg", "sub\\1202.jpg", ".", "..", "1203.jpg" }) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(1);
      zip.closeEntry();
    }
    zip.close();
    imageFile.importImage("download");
    fileManager.delete("download");

    assertArrayEquals(new String[] { "1203.jpg" }, files());
    assertTrue(imageFile.exist(12, 3));
    // The ../ entry must not have been written beside the files folder.
    assertFalse(new File(context.getFilesDir().getParentFile(), "1200.jpg").exists());
  }
}
