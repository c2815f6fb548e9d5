/*
 * Tests the first download pass that BtImageManager starts on its worker thread as soon as it is
 * constructed. The ImageServer stub runs on the port and for the user taken from the app's string
 * resources. Each test polls getStatus until the expected status comes. stop ends the worker and
 * then the server after every test, so the fixed port is free for the next one.
 */
package vn.com.selrivan.android.bijintokei.btimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import imageserver.ImageServer;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import vn.com.selrivan.android.bijintokei.hokkaido.R;

/** The worker's first pass, which runs as soon as the manager is built. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BtImageManagerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private ImageServer server;
  private BtImageManager manager;

  @After
  public void stop() {
    manager.stopWorking();
    if (server != null) {
      server.stop();
    }
  }

  /** Starts the stub image server where the app's settings name it, for their user. */
  private void startServer(String password) throws Exception {
    server = new ImageServer(
        Integer.parseInt(context.getString(R.string.btimage_download_url_auth_port)),
        context.getString(R.string.btimage_download_url_auth_user), password);
  }

  /** Whether the worker's status comes to the given one within 20 s. */
  private boolean reaches(String status) throws InterruptedException {
    // Checks every 100 ms. The check after the loop decides the result, so a status reached during
    // the last sleep still counts.
    for (int i = 0; i < 200 && !manager.getStatus().equals(status); i++) {
      Thread.sleep(100);
    }
    return manager.getStatus().equals(status);
  }

  @Test
  public void unreachableServerIsAnErrorConnecting() throws Exception {
    // No server is started, so nothing listens on the configured port.
    manager = new BtImageManager(context, 64, 48);
    assertTrue(reaches(BtImageManager.STATUS_ERROR_CONNECTING));
  }

  @Test
  public void answerThatIsNoZipIsAnErrorDownloading() throws Exception {
    // Other credentials: the server answers 401 with an empty body
    startServer("another password");
    manager = new BtImageManager(context, 64, 48);
    assertTrue(reaches(BtImageManager.STATUS_ERROR_DOWNLOADING));
  }

  @Test
  public void goodPassImportsTheImagesAndDeletesOldOnes() throws Exception {
    startServer(context.getString(R.string.btimage_download_url_auth_password));
    Calendar now = Calendar.getInstance();
    // A file named for five minutes ago lies outside the cache window, so the pass should delete
    // it. The loop below waits for that deletion.
    Calendar old = (Calendar) now.clone();
    old.add(Calendar.MINUTE, -5);
    File oldFile = context.getFileStreamPath(BtImageFile.imageFileName(old));
    oldFile.getParentFile().mkdirs();
    assertTrue(oldFile.createNewFile());

    manager = new BtImageManager(context, 64, 48);
    for (int i = 0; i < 200 && oldFile.exists(); i++) {
      Thread.sleep(100);
    }
    // Once the old file is gone, the pass must have ended with no error status.
    assertEquals(BtImageManager.STATUS_NONE, manager.getStatus());
    assertFalse(oldFile.exists());
    // The image for the current minute must come back at the 64x48 passed to the constructor.
    Bitmap image = (Bitmap) manager.getImageOfTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    assertEquals(64, image.getWidth());
    assertEquals(48, image.getHeight());
  }
}
