package vn.com.selrivan.android.bijintokei.hokkaido;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import vn.com.selrivan.android.bijintokei.util.ImageSaver;
import vn.com.selrivan.android.bijintokei.util.StringUtil;

/**
 * Activity show in the screen.
 *
 */
public class WatchActivity extends Activity {
	private final String TAG = "WatchActivity";
	private final int SPLASH_DISPLAY_LENGTH = 1000;
	private final int IMAGE_FADING_TIME = 2000;
	private final int MENUBAR_FADING_TIME = 1000;
	private final int BUTTON_FADING_TIME = 500;

	private WatchEngine watchEngine;

	private DisplayMetrics currentDisplayMetric;

	private Bitmap currentImage;
	private String currentImageName;

	// Runs the splash delay and the menu's clock, so that onStop can cancel both
	private final Handler taskHandler = new Handler();

	// For debug
	private boolean debug = false;
	private Queue<String> notifies = new LinkedList<String>();

	/**
	 * Constructor
	 */
	public WatchActivity() {
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get size of current screen
		currentDisplayMetric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(currentDisplayMetric);

		startActivity();
	}

	/**
	 * Get the current screen's metric
	 *
	 * @return The DisplayMetrics object contain screen current properties
	 */
	public DisplayMetrics getCurrentDisplayMetric() {
		return currentDisplayMetric;
	}

	/**
	 * Decide to start activity by the user is running for the first time
	 */
	private void startActivity() {
		// The flag reads true until the user presses OK on the first-time form.
		if (getFirstTimeValue()) {
			startFistTime();
		}
		else {
			Log.d(TAG, "Inflate layout: splash_screen.xml");
			setContentView(R.layout.splash_screen);

			// The splash layout stays for SPLASH_DISPLAY_LENGTH ms (1 s), then the main layout
			// replaces it.
			taskHandler.postDelayed(new Runnable() {
				public void run() {
					startNormally();
				}
			}, SPLASH_DISPLAY_LENGTH);
		}
	}

	/**
	 * Run the user's first time
	 */
	private void startFistTime() {
		Log.d(TAG, "Running at first time ");

		Log.d(TAG, "Inflate layout: first_time.xml");
		setContentView(R.layout.first_time);

		initialFormFirstTime();
	}

	/**
	 * Show the main screen and start the watch engine
	 */
	private void startNormally() {
		Log.d(TAG, "Running nomarlly");

		Log.d(TAG, "Inflate layout: main.xml");
		setContentView(R.layout.main);

		configureSavingButtonEvents();
		configureShowCurrentTimeOnMenu();

		// Enable ADMOB advertising
		String admob_client_id = getResources().getString(R.string.admob_client_id);

		// Create the adView
		AdView adView = new AdView(this, AdSize.BANNER, admob_client_id);

		// Lookup the LinearLayout that holds the ad
		View layoutBitmapRegion = findViewById(R.id.layoutMain);
		// The admob view in main.xml must be a LinearLayout, or this cast fails.
		LinearLayout layout = (LinearLayout) findViewById(R.id.admob);
		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();
		adView.loadAd(request);

		// Show menu to save current image
		layoutBitmapRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu4Saving();
			}
		});

		startWathEngine();
	}

	/**
	 * Config events handlers for Close button and Save button.
	 */
	private void configureSavingButtonEvents() {
		final ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
		final ImageView btnSave = (ImageView) findViewById(R.id.btnSave);

		// The close button will hide
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runAnimation(btnClose, android.R.anim.fade_out, BUTTON_FADING_TIME);
				runAnimation(btnClose, android.R.anim.fade_in, BUTTON_FADING_TIME);
				hideMenu4Saving();
			}
		});

		final WatchActivity activity = this;

		// The save button will save current image and hide
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * Save the current image
				 */
				ImageSaver saver = new ImageSaver(activity);
				try {
					runAnimation(btnSave, android.R.anim.fade_out, BUTTON_FADING_TIME);
					runAnimation(btnSave, android.R.anim.fade_in, BUTTON_FADING_TIME);
					// currentImage is the scaled copy on screen, not the fetched original. Its
					// name is the HHmm time, such as "0905".
					saver.saveImage(currentImage, currentImageName);
					hideMenu4Saving();
				}
				catch (IOException e) {
					// On failure the menu stays open, because hideMenu4Saving is skipped.
					Toast
							.makeText(activity,
									e.getMessage(),
									Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Set the menu's position (real-time)
	 */
	private void configureMenuPosition() {
		View layoutMenuBar = findViewById(R.id.layoutMenuBar);
		ImageView imgMenuBar = (ImageView) findViewById(R.id.imgMenuBar);

		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layoutMenuBar.getLayoutParams();

		// Put the menu below the image if it fits on screen, else at the bottom
		if ((this.currentImage != null) && (this.currentImage.getHeight() + imgMenuBar.getHeight() <= currentDisplayMetric.heightPixels))
		{
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			p.addRule(RelativeLayout.BELOW, R.id.imgView);
		}
		else {
			p.addRule(RelativeLayout.BELOW, 0);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		layoutMenuBar.setLayoutParams(p);
	}

	/**
	 * Enable real-time clock on the Menu.
	 */
	private void configureShowCurrentTimeOnMenu() {
		final TextView txtCurrentTime = (TextView) findViewById(R.id.txtCurrentTime);

		Runnable task = new Runnable() {
			@Override
			public void run() {
				txtCurrentTime.setText(StringUtil
						.getCurrentTimeLabel());
				// Re-posts itself, so the label updates about once a second. The first update
				// comes 1 s after setup.
				taskHandler.postDelayed(this, 1000);
			}

		};
		taskHandler.removeCallbacks(task);
		taskHandler.postDelayed(task, 1000);
	}

	/**
	 * Show the Menu to save a image
	 */
	private void showMenu4Saving() {
		configureMenuPosition();

		View layoutMenuBar = findViewById(R.id.layoutMenuBar);

		// Only animates when hidden, so repeated taps on the image do not restart the fade.
		if (layoutMenuBar.getVisibility() != View.VISIBLE) {
			runAnimation(layoutMenuBar, android.R.anim.fade_out, MENUBAR_FADING_TIME);
			layoutMenuBar.setVisibility(RelativeLayout.VISIBLE);
			runAnimation(layoutMenuBar, android.R.anim.fade_in, MENUBAR_FADING_TIME);
		}
	}

	/**
	 * Hiden the Menu
	 */
	private void hideMenu4Saving() {
		View layoutMenuBar = findViewById(R.id.layoutMenuBar);

		runAnimation(layoutMenuBar, android.R.anim.fade_out, MENUBAR_FADING_TIME);
		// INVISIBLE keeps the bar's space in the layout, so views placed relative to it do not
		// move.
		layoutMenuBar.setVisibility(RelativeLayout.INVISIBLE);
	}

	/**
	 * Initial the form for the first time.
	 */
	private void initialFormFirstTime() {
		Button btnOK = (Button) findViewById(R.id.btnOK);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);

		final Activity activity = this;
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is stored false before startActivity, so that call takes the splash
				// branch.
				setFirstTimeValue(false);
				startActivity();
			}
		});
	}

	/**
	 * Active engine to update continuously
	 */
	protected void startWathEngine() {
		Log.d(TAG, "Watch engine starting...");
		watchEngine = new WatchEngine(this);
	}

	/**
	 * Get width size image
	 */
	private int getBitmapRegionWidth() {
		return currentDisplayMetric.widthPixels;
	}

	/**
	 * Get height available for the image (screen height less 48 pixels)
	 */
	private int getBitmapRegionHeight() {
		// The 48 is raw pixels, not density-scaled; an 800 px high screen leaves 752.
		return currentDisplayMetric.heightPixels - 48;
	}

	/**
	 * Process image to set to Watch and show it.
	 *
	 * @param bitmap
	 *            Image will show
	 */
	public void setCurrentImage(Bitmap bitmap, String name)
	{
		final ImageView imgView = (ImageView) findViewById(R.id.imgView);
		final int screenWidth = getBitmapRegionWidth();
		final int screenHeight = getBitmapRegionHeight();

		// Height comes before width, matching scaleToFitScreen's parameter order.
		final Bitmap showedBitmap = scaleToFitScreen(bitmap, screenHeight, screenWidth);
		// currentImage changes at once, so a Save during the fade stores the new image.
		currentImage = showedBitmap;
		currentImageName = name;

		runAnimation(imgView, android.R.anim.fade_out, IMAGE_FADING_TIME);
		// The swap happens 200 ms before the 2000 ms fade-out ends; the new image then fades in
		// over 2000 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Log.d(TAG, "Set current image to the holder");
				imgView.setImageBitmap(showedBitmap);
				runAnimation(imgView, android.R.anim.fade_in, IMAGE_FADING_TIME);

			}
		}, IMAGE_FADING_TIME - 200);
	}

	/**
	 * Run animation.
	 *
	 * @param target
	 *            Target View of animation
	 * @param effectId
	 *            Effect Id
	 * @param duration
	 *            Total duration
	 */
	public void runAnimation(View target, int effectId, int duration) {
		Log.d(TAG, String.format("Run animation : %s", this.getResources().getResourceName(effectId)));
		Animation animation = AnimationUtils.loadAnimation(this, effectId);
		animation.setDuration(duration);
		// Applies the first frame before the animation starts, so a fade-in begins fully
		// transparent.
		animation.setFillBefore(true);
		target.startAnimation(animation);
	}

	/**
	 * Scale image `bitmap` to fix on the screen that its metrics was specified
	 * `screenWidth`x`screenHeight`.
	 *
	 * @param bitmap
	 *            Input image
	 * @param screenHeight
	 *            Screen's height
	 * @param screenWidth
	 *            Screen's width
	 * @return Scaled image
	 */
	private Bitmap scaleToFitScreen(Bitmap bitmap, int screenHeight, int screenWidth)
	{
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// An exact match is returned unchanged, with no copy made.
		if ((bitmapWidth == screenWidth) && (bitmapHeight == screenHeight))
		{
			return bitmap;
		}

		float ratioWidth = (float) screenWidth / bitmapWidth;
		float ratioHeight = (float) screenHeight / bitmapHeight;
		// The smaller ratio makes both sides fit. For example, a 480x800 image in a 480x752 region
		// gives 1.0 and 0.94; the result is 0.94, which scales it to 451x752.
		float ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;

		Log.d(TAG, String.format("Device's screen solution: %dx%d", screenWidth, screenHeight));
		Log.d(TAG, String.format("Original bitmap size: %dx%d", bitmapWidth, bitmapHeight));
		Log.d(TAG, "Adjust ratio: " + ratio);

		// The ratio is 0 or less only when the region height is 0 or less, that is, a screen of 48
		// px or under. A ratio of 1 means one side already matches and the other fits.
		if ((ratio > 0) && (ratio != 1)) {
			// The int cast truncates, so a scaled side can come out one pixel short.
			int scaledWidth = (int) (bitmapWidth * ratio);
			int scaledHeight = (int) (bitmapHeight * ratio);

			Log.d(TAG, String.format("Scaled to size: %dx%d", scaledWidth, scaledHeight));

			bitmap = Bitmap.createScaledBitmap(bitmap,
					scaledWidth,
					scaledHeight,
					true);
		}

		return bitmap;
	}

	/**
	 * Store a boolean variable to the preferences storage
	 *
	 * @param firstTime
	 *            The value of the variable Indicate user is first time
	 */
	private void setFirstTimeValue(boolean firstTime) {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("FIRST_TIME", firstTime);
		editor.commit();
	}

	/**
	 * Get preference value named "FIRST_TIME"
	 *
	 * @return The value of preference (default True)
	 */
	private boolean getFirstTimeValue() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		// A missing key counts as the first run.
		boolean result = pref.getBoolean("FIRST_TIME", true);

		// Writes the key explicitly so it exists from then on; the value stays true.
		if (result == true) {
			// set value at first
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("FIRST_TIME", true);
			editor.commit();
		}

		return result;
	}

	/**
	 * Notify information to Toast
	 */
	private void debugNotify(String message) {
		if (debug) {
			Calendar c = Calendar.getInstance();
			String msg = String.format("%02d:%02d:%02d %s", c
					.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), c.get(Calendar.SECOND), message);
			notifies.offer(msg);
			// Keeps only the 10 most recent messages.
			while (notifies.size() > 10) {
				notifies.poll();
			}
			int duration = Toast.LENGTH_LONG;
			msg = StringUtil.join(notifies.toArray(new String[] {}), "\n");
			Log.d(TAG, "notify log: " + msg);
			Toast.makeText(this, msg, duration).show();
		}
	}

	// For debugging
	@Override
	public void onRestart() {
		debugNotify("onRestart");
		super.onRestart(); // Always call the superclass method first
		// Activity being restarted from stopped state
		startActivity();
	}

	@Override
	protected void onStart() {
		debugNotify("onStart");
		super.onStart();
		// The activity is about to become visible.
	}

	@Override
	protected void onResume() {
		debugNotify("onResume");
		super.onResume();
		// The activity has become visible (it is now "resumed").
		final ImageView imgView = (ImageView) findViewById(R.id.imgView);

		// watchEngine stays null until the splash delay ends, so the first onResume only logs.
		if ((watchEngine == null) || (imgView == null)) {
			Log.e(TAG, "Can't not find the main ImageView");
		}
		else {
			Log.d(TAG, "The main ImageView is founded");
			// This reloads only if the minute changed since the last successful display. It does
			// not re-post the periodic task.
			watchEngine.forceLoadCurrentImage();
		}
	}

	@Override
	protected void onPause() {
		debugNotify("onPause");
		super.onPause(); // Always call the superclass method first
		// Another activity is taking focus (this activity is about to be
		// "paused").
	}

	@Override
	public void onStop() {
		debugNotify("onStop");
		super.onStop(); // Always call the superclass method first
		// The activity is no longer visible (it is now "stopped")
		if (watchEngine != null) {
			// Stops both the image manager and the pending periodic update. Only a new engine,
			// built through onRestart, resumes updates.
			watchEngine.stopWorking();
		}
		// A pending splash and the menu's clock end here too; onRestart starts them again.
		taskHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy(); // Always call the superclass
		// The activity is about to be destroyed.
		debugNotify("onDestroy");
	}
}
