/*
 * Checks that StatusImage falls back to the unknown_error asset picture for a status that has no
 * asset folder. Pictures are compared only by their top-left pixel.
 */
package vn.com.selrivan.android.bijintokei.hokkaido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusImageTest {
  @Test
  public void statusThatNamesNoFolderGetsAnUnknownErrorPicture() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    int unknown = BitmapFactory.decodeStream(context.getAssets()
        .open("status_images/unknown_error/unknown_error.png")).getPixel(0, 0);
    StatusImage statusImage = new StatusImage(context);
    assertEquals(unknown, statusImage.getImageForStatus("none").getPixel(0, 0));
    // A status that has its own folder must get a different picture, so the fallback is not simply
    // returned for everything.
    assertNotEquals(unknown, statusImage.getImageForStatus("downloading").getPixel(0, 0));
  }
}
