/*
 * Drives WatchActivity through its screens under Robolectric: the first-run form, the splash, and
 * the main screen with its image, menu bar and ad. The main looper is advanced by hand while the
 * real worker thread downloads from the ImageServer stub in real time, so waits move both clocks
 * together. Shown pictures are told apart only by their top-left pixel, and stopAll tears down the
 * activity and the server after each test.
 */
package vn.com.selrivan.android.bijintokei.hokkaido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import imageserver.ImageServer;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import vn.com.selrivan.android.bijintokei.btimage.BtImageFile;

/** What a user does, from WatchActivity's start, with the worker thread running in real time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchActivityTest {
  private ActivityController<WatchActivity> controller;
  private ImageServer server;

  @Before
  public void pauseFrames() {
    ShadowChoreographer.setPaused(true);
  }

  @After
  public void stopAll() {
    // Skips the teardown when a test has already destroyed the activity itself.
    if (controller != null && !controller.get().isDestroyed()) {
      controller.pause().stop().destroy();
    }
    if (server != null) {
      server.stop();
    }
  }

  /** Starts the stub image server where, and with the credentials that, the app's settings name. */
  private void startServer() throws Exception {
    android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
    server = new ImageServer(Integer.parseInt(res.getString(R.string.btimage_download_url_auth_port)),
        res.getString(R.string.btimage_download_url_auth_user),
        res.getString(R.string.btimage_download_url_auth_password));
  }

  private static void run(long millis) {
    // Advances the paused main looper's clock by millis and runs every message that falls due,
    // with no real time passing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Runs the main looper in step with the wall clock until the condition holds (20 s at most). */
  private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
    // The sleep gives the worker thread real time; the idle then runs what it posted to the main
    // thread, together with that span's ticks.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
      run(100);
    }
    return condition.getAsBoolean();
  }

  /** Starts the app, agrees on the first-run form and lets the splash pass. */
  private WatchActivity startToMain() {
    controller = Robolectric.buildActivity(WatchActivity.class).setup();
    controller.get().findViewById(R.id.btnOK).performClick();
    run(1000);
    return controller.get();
  }

  private Bitmap shown() {
    ImageView imgView = controller.get().findViewById(R.id.imgView);
    // Null while the main layout is not shown or the view holds no bitmap.
    return imgView != null && imgView.getDrawable() instanceof BitmapDrawable
        ? ((BitmapDrawable) imgView.getDrawable()).getBitmap() : null;
  }

  private static int assetColour(String status) throws Exception {
    String folder = "status_images/" + status;
    // Uses whichever file the status folder lists first.
    String file = RuntimeEnvironment.getApplication().getAssets().list(folder)[0];
    return BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets()
        .open(folder + "/" + file)).getPixel(0, 0);
  }

  private boolean showsStatus(String status) {
    try {
      return shown() != null && shown().getPixel(0, 0) == assetColour(status);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Whether the shown image is the cached image of this minute or the one before. */
  private boolean showsDownloadedImage() {
    Calendar c = Calendar.getInstance();
    // Checks this minute and the one before, since the minute may turn between the download and
    // the check.
    for (int i = 0; i < 2; i++, c.add(Calendar.MINUTE, -1)) {
      File file = controller.get().getFileStreamPath(BtImageFile.imageFileName(c));
      if (shown() != null && file.exists()
          && BitmapFactory.decodeFile(file.getPath()).getPixel(0, 0) == shown().getPixel(0, 0)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void firstRunCancelFinishes() {
    // On a fresh start the first-run form is shown, and Cancel must finish the activity.
    WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
    assertNotNull(activity.findViewById(R.id.txtUCLA));
    activity.findViewById(R.id.btnCancel).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void firstRunOkGoesThroughSplashToMainWithAdAndIsNotAskedAgain() {
    controller = Robolectric.buildActivity(WatchActivity.class).setup();
    WatchActivity activity = controller.get();
    activity.findViewById(R.id.btnOK).performClick();
    // Right after OK the splash is up, so neither the form nor the image view exists yet.
    assertNull(activity.findViewById(R.id.txtUCLA));
    assertNull(activity.findViewById(R.id.imgView));
    run(1000);
    assertNotNull(activity.findViewById(R.id.imgView));
    LinearLayout admob = activity.findViewById(R.id.admob);
    assertTrue(admob.getChildAt(0) instanceof AdView);
    controller.pause().stop().destroy();

    // The second launch skips the form, so the OK has been remembered.
    controller = Robolectric.buildActivity(WatchActivity.class).setup();
    assertNull(controller.get().findViewById(R.id.txtUCLA));
    run(1000);
    assertNotNull(controller.get().findViewById(R.id.imgView));
  }

  @Test
  public void showsTheDownloadedImageScaledToTheScreenWithTheMenuBelowIt() throws Exception {
    startServer();
    WatchActivity activity = startToMain();
    assertTrue(runUntil(this::showsDownloadedImage));
    // 320x470 asked of the server, fitted into 320x422
    assertEquals(287, shown().getWidth());
    assertEquals(422, shown().getHeight());

    activity.findViewById(R.id.layoutMain).performClick();
    View menuBar = activity.findViewById(R.id.layoutMenuBar);
    assertEquals(View.VISIBLE, menuBar.getVisibility());
    int[] rules = ((RelativeLayout.LayoutParams) menuBar.getLayoutParams()).getRules();
    // With an image shown, the menu bar is placed directly below it.
    assertEquals(R.id.imgView, rules[RelativeLayout.BELOW]);
  }

  @Test
  public void showsTheStatusPictureUntilTheImageComes() throws Exception {
    startToMain();
    // With no server yet, the first pass fails to connect and its status picture shows; once the
    // server starts, a later pass replaces it with the image.
    assertTrue(runUntil(() -> showsStatus("error_connecting")));
    startServer();
    assertTrue(runUntil(this::showsDownloadedImage));
  }

  @Test
  public void menuBarOpensAtTheBottomWithoutImageShowsTheTimeAndCloses() throws Exception {
    WatchActivity activity = startToMain();
    activity.findViewById(R.id.layoutMain).performClick();
    View menuBar = activity.findViewById(R.id.layoutMenuBar);
    assertEquals(View.VISIBLE, menuBar.getVisibility());
    int[] rules = ((RelativeLayout.LayoutParams) menuBar.getLayoutParams()).getRules();
    // Without an image, the menu bar is anchored to the bottom of the parent.
    assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);

    // One second lets the clock label get at least one update.
    run(1000);
    TextView label = activity.findViewById(R.id.txtCurrentTime);
    assertTrue(label.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

    activity.findViewById(R.id.btnClose).performClick();
    // Close hides the bar with INVISIBLE, not GONE.
    assertEquals(View.INVISIBLE, menuBar.getVisibility());
  }

  @Test
  public void saveWritesTheShownImageToTheDownloadFolder() throws Exception {
    WatchActivity activity = startToMain();
    // Any shown picture will do, even a status picture, so saving does not depend on a download.
    assertTrue(runUntil(() -> shown() != null));
    activity.findViewById(R.id.layoutMain).performClick();
    activity.findViewById(R.id.btnSave).performClick();

    // Exactly one file is written, named bijintokei plus four digits, and the media scanner is
    // given exactly that path.
    String[] saved = new File(Environment.getExternalStorageDirectory(), "download").list();
    assertEquals(1, saved.length);
    assertTrue(saved[0].matches("bijintokei\\d{4}\\.jpg"));
    assertEquals(Collections.singleton(new File(Environment.getExternalStorageDirectory(),
        "download/" + saved[0]).getPath()), ShadowMediaScannerConnection.getSavedPaths());
    // A successful save closes the menu bar.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutMenuBar).getVisibility());
  }

  @Test
  public void saveThatFailsShowsWhyAndKeepsTheMenu() throws Exception {
    WatchActivity activity = startToMain();
    assertTrue(runUntil(() -> shown() != null));
    // A plain file where the download folder should be makes the write fail
    assertTrue(new File(Environment.getExternalStorageDirectory(), "download").createNewFile());
    activity.findViewById(R.id.layoutMain).performClick();
    activity.findViewById(R.id.btnSave).performClick();

    assertNotNull(ShadowToast.getTextOfLatestToast());
    // The failure is reported by a toast, and the bar stays open.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMenuBar).getVisibility());
  }

  @Test
  public void leavingStopsTheClockAndComingBackStartsItAgain() throws Exception {
    // Leaving during the splash starts nothing until the user comes back
    controller = Robolectric.buildActivity(WatchActivity.class).setup();
    controller.get().findViewById(R.id.btnOK).performClick();
    controller.pause().stop();
    // Two seconds pass while stopped, well beyond the splash's one, yet no main layout appears.
    run(2000);
    assertNull(controller.get().findViewById(R.id.imgView));
    controller.restart().resume();
    run(1000);
    assertTrue(runUntil(() -> shown() != null));
    // Without a server each tick shows a new status picture; a resume shows one at once
    Bitmap first = shown();
    // These are identity checks: each tick must put a new Bitmap object into the view.
    assertTrue(runUntil(() -> shown() != first));
    Bitmap second = shown();
    controller.pause().resume();
    run(1900);
    assertNotSame(second, shown());

    controller.pause().stop();
    run(2000); // a swap that a tick before the stop posted
    Bitmap last = shown();
    TextView label = controller.get().findViewById(R.id.txtCurrentTime);
    // Blanking the label shows whether any clock update still runs while stopped.
    label.setText("");
    run(10000);
    // Ten seconds later, the same Bitmap and the still empty label show that the stopped activity
    // neither swaps images nor ticks.
    assertSame(last, shown());
    assertEquals("", label.getText().toString());

    controller.restart().resume();
    // A restart after the main screen goes through the splash again.
    assertNull(controller.get().findViewById(R.id.imgView));
    run(1000);
    assertNotNull(controller.get().findViewById(R.id.imgView));
    assertTrue(runUntil(() -> shown() != null));
  }
}
