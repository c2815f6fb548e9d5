/*
 * Checks how ImageSaver picks a path in the external download folder when names are already taken.
 */
package vn.com.selrivan.android.bijintokei.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {
  @Test
  public void takenNamesGetTheNextNumber() throws Exception {
    ImageSaver saver = new ImageSaver(RuntimeEnvironment.getApplication());
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    saver.saveImage(bitmap, "1230");
    saver.saveImage(bitmap, "1230");
    File folder = new File(Environment.getExternalStorageDirectory(), "download");
    // After two saves for 12:30, the next free path is bijintokei1230-2.jpg. A time with no saved
    // file, such as 0000, still gets the plain name.
    assertEquals(new File(folder, "bijintokei1230-2.jpg").getPath(), saver.getFilePath4Saving("1230"));
    assertEquals(new File(folder, "bijintokei0000.jpg").getPath(), saver.getFilePath4Saving("0000"));
  }
}
