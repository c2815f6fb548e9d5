/*
 * Builds WatchActivity with a live ImageServer stub and replays hand-given steps, printing the
 * screen state after each one rather than asserting anything. The main looper only moves when a
 * step moves it; waits pair it with real sleeps so the worker's download makes progress. The
 * finally block stops the server even when a step throws.
 */
package vn.com.selrivan.android.bijintokei.hokkaido;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import imageserver.ImageServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, run by hand (see README): starts the stub image server,
 * launches WatchActivity as the launcher would and does the steps of -Dsteps, one after another:
 * a view id to tap (btnOK, btnCancel, layoutMain, btnSave, btnClose), wait:N for N seconds, or
 * restart (the user leaves the app and comes back). After each step it prints what the screen
 * shows; at the end it saves target/watch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {
  private ActivityController<WatchActivity> controller;

  @Test
  public void start() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    ImageServer server = new ImageServer(
        Integer.parseInt(res.getString(R.string.btimage_download_url_auth_port)),
        res.getString(R.string.btimage_download_url_auth_user),
        res.getString(R.string.btimage_download_url_auth_password));
    try {
      ShadowChoreographer.setPaused(true);
      controller = Robolectric.buildActivity(WatchActivity.class).setup();
      print("start");
      // The steps are split on any run of whitespace, as in -Dsteps="btnOK wait:2.5 layoutMain". A
      // missing or blank property gives one empty string, which is skipped.
      for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
        if (step.isEmpty()) {
          continue;
        }
        if (step.startsWith("wait:")) {
          // Seconds may be fractional: wait:2.5 becomes 2500 ms, run as 25 slices of 100 ms.
          runFor(Duration.ofMillis((long) (Double.parseDouble(step.substring(5)) * 1000)));
        } else if (step.equals("restart")) {
          // Leaving and coming back happen with no looper time in between.
          controller.pause().stop();
          controller.restart().resume();
        } else {
          // Looks the name up by reflection on R.id. A name that is not there throws
          // NoSuchFieldException and ends the run.
          int id = R.id.class.getField(step).getInt(null);
          View view = controller.get().findViewById(id);
          // An id that exists but is not on the current layout is reported instead of failing the
          // run.
          if (view == null) {
            System.out.println("no view " + step + " on this screen");
          } else {
            view.performClick();
          }
        }
        // Runs the messages already due without advancing the clock, so a click's immediate
        // effects appear in the printout.
        shadowOf(Looper.getMainLooper()).idle();
        print(step);
      }
      saveWindow(new File("target/watch.png"));
      controller.pause().stop().destroy();
    } finally {
      server.stop();
    }
  }

  /** Runs the main looper in step with the wall clock, so the worker thread works meanwhile. */
  private void runFor(Duration time) throws InterruptedException {
    for (long done = 0; done < time.toMillis(); done += 100) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
  }

  private void print(String step) {
    WatchActivity activity = controller.get();
    StringBuilder out = new StringBuilder("== after " + step + "\n");
    // The screen is told by which view exists: txtUCLA means the first-run form, imgView the main
    // screen, and neither means the splash.
    String layout = activity.findViewById(R.id.txtUCLA) != null ? "first_time"
        : activity.findViewById(R.id.imgView) != null ? "main" : "splash_screen";
    out.append("layout: ").append(layout).append('\n');
    ImageView imgView = activity.findViewById(R.id.imgView);
    if (imgView != null) {
      out.append("image: ");
      if (imgView.getDrawable() instanceof BitmapDrawable) {
        Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
        out.append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
      } else {
        out.append("none");
      }
      View menuBar = activity.findViewById(R.id.layoutMenuBar);
      out.append("\nmenu bar: ").append(menuBar.getVisibility() == View.VISIBLE ? "visible" : "hidden")
          .append(", clock label \"")
          .append(((TextView) activity.findViewById(R.id.txtCurrentTime)).getText()).append("\"\n");
    }
    out.append("latest toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    // list() is null when the folder is missing, which prints as none; the names are sorted so the
    // printout is stable.
    String[] saved = new File(Environment.getExternalStorageDirectory(), "download").list();
    if (saved != null) {
      Arrays.sort(saved);
    }
    out.append("download folder: ").append(saved == null ? "none" : Arrays.toString(saved)).append('\n');
    out.append("finishing: ").append(activity.isFinishing());
    System.out.println(out);
  }

  private void saveWindow(File file) throws Exception {
    View decor = controller.get().getWindow().getDecorView();
    // Without a layout pass the decor could measure 0x0, and createBitmap throws for a zero size.
    runFor(Duration.ofMillis(100)); // a frame lays the window out
    // The host draws no frames, so a fade would stand at its first frame: the picture shows each
    // view as it stands once its fade is over.
    clearAnimations(decor);
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    // Draws the whole window into the bitmap; the quality argument has no effect for PNG.
    decor.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("window saved as " + file);
  }

  private void clearAnimations(View view) {
    // Walks the tree depth first, so that no child keeps a pending fade.
    view.clearAnimation();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        clearAnimations(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
