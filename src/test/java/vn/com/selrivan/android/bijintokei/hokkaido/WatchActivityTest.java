package vn.com.selrivan.android.bijintokei.hokkaido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {
  @Before
  public void pauseFrames() {
    ShadowChoreographer.setPaused(true);
  }

  private static void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void firstRunCancelFinishes() {
    WatchActivity activity = Robolectric.buildActivity(WatchActivity.class).setup().get();
    assertNotNull(activity.findViewById(R.id.txtUCLA));
    activity.findViewById(R.id.btnCancel).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void firstRunOkGoesThroughSplashToMainAndIsNotAskedAgain() {
    ActivityController<WatchActivity> controller = Robolectric.buildActivity(WatchActivity.class).setup();
    WatchActivity activity = controller.get();
    activity.findViewById(R.id.btnOK).performClick();
    assertNull(activity.findViewById(R.id.txtUCLA));
    assertNull(activity.findViewById(R.id.imgView));
    run(1000);
    assertNotNull(activity.findViewById(R.id.imgView));
    LinearLayout admob = activity.findViewById(R.id.admob);
    assertTrue(admob.getChildAt(0) instanceof AdView);
    controller.pause().stop().destroy();

    ActivityController<WatchActivity> later = Robolectric.buildActivity(WatchActivity.class).setup();
    assertNull(later.get().findViewById(R.id.txtUCLA));
    run(1000);
    assertNotNull(later.get().findViewById(R.id.imgView));
    later.pause().stop().destroy();
  }
}
