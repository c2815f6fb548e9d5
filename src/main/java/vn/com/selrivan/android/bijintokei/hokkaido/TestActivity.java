/*
 * Activity that only performs the platform's default creation step and sets no content view of its
 * own.
 */
package vn.com.selrivan.android.bijintokei.hokkaido;

import android.app.Activity;
import android.os.Bundle;

import vn.com.selrivan.android.bijintokei.btimage.BtImageManager;

public class TestActivity extends Activity {
  public static final String TAG = "TestActivity";

  private BtImageManager btImageManager;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
