/*
 * Runs a camera screen that takes a picture once the phone has been held still for a set time.
 * MyTimer ticks every 250 ms and raises stage, while accelerometer readings that jump by more than
 * SHAKE_THRESHOLD reset it; two ticks after stage reaches threshold, shot() asks the camera for a
 * picture. The picture callback stores the image in bitmap_take and the screen switches to review,
 * where save, share, back or a shake ends it, each by relaunching the activity. Touch handling,
 * drawing and ticks all read the shared mode flags bIntro, bShot and bSetting, plus stage and
 * threshold. Settings persist as strings in one preferences file.
 */
package com.dalmeno.stablecamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/* ********************************************************************
 * StableCamera class
 *   camera screen of the StableCamera app
 * ********************************************************************/
public class StableCamera extends Activity {

	/* ****************************************************************
	 *  class constants/variables
	 * ****************************************************************/
	private LinearLayout layoutDemo = null;										// drawing layout
	/**
	 * Usable drawing size; calParameter later subtracts the banner height from screenHeight, so
	 * most layout math works on the height that remains.
	 */
	private int screenWidth, screenHeight;										// display size
	/**
	 * Full display size, kept before the banner height is removed; review mode stretches the
	 * captured picture to exactly this size.
	 */
	private int width_disp, height_disp;
	/**
	 * Pixel size of the bitmap in bitmap_take, refreshed by both the preview callback and the
	 * picture callback before any drawing uses it.
	 */
	private int width_take, height_take;										// picture size
	/**
	 * Bounds with the display's aspect ratio whose product is about MAX_PIC_SIZE; decodeUri
	 * compares halved image sides against them.
	 */
	private int maxW, maxH;														// protect max size of picture

	/**
	 * Banner height in pixels, converted from ADVIEW_HEIGHT dp with the display density.
	 */
	private int adview_height;													// ad view container height

	/**
	 * Side of every square icon, one seventh of the usable height; all button positions and touch
	 * boxes derive from it.
	 */
	private int iconWidth, iconHeight;											// camera icons size

	private int vibrateX,vibrateY;
	private int soundX,soundY;
	private int filterX,filterY;
	private int timerX,timerY;
	private int cameraSwitchX,cameraSwitchY;
	private int autoSaveX,autoSaveY;
	private int resolutionX,resolutionY;
	private int showIntroX,showIntroY;
	private int shotX,shotY;
	private int openFileX,openFileY;
	private int settingX,settingY;
	private int lightX,lightY;
	private int saveX,saveY;
	private int shareX,shareY;
	private int deleteX,deleteY;

	private int timerTextX,timerTextY;

	/**
	 * centerStartAlpha drives the fading large start or pause icon: a pause toggle sets it to 255
	 * and each live tick lowers it by 90.
	 */
	private int centerStartX,centerStartY,centerStartAlpha;
	private int digX,digY;
	private int accTextX,accTextY,accTextSize;

	/**
	 * Geometry of the vertical progress bar near the left edge; its base is lineY and it grows
	 * upward by up to lineHeight.
	 */
	private int lineX,lineY,lineHeight;
	private int lineTextWidth,lineTextWidth2,lineTextDiff;
	private int startX,startY;

	private int smallShotX,smallShotY;
	private int smallShotWidth,smallShotHeight;

	private int introX,introY;
	private int skipX,skipY,skipW,skipH;
	private int prevX,prevY,prevW,prevH;
	private int nextX,nextY,nextW,nextH;

	/**
	 * Icons are decoded and scaled once in calParameter, so onDraw draws them without scaling; the
	 * intro pages are instead decoded on each draw.
	 */
	private Bitmap bitmapAutoSave;
	private Bitmap bitmapPreviewPhoto;
	private Bitmap bitmapStart;
	private Bitmap bitmapPause;
	private Bitmap bitmapCenterStart;
	private Bitmap bitmapCenterPause;
	private Bitmap bitmapOpenCamera;
	private Bitmap bitmapShot;
	private Bitmap bitmapSmallShot;
	private Bitmap bitmapSetting;
	private Bitmap bitmapBack;
	private Bitmap bitmapVibrateOn;
	private Bitmap bitmapVibrateOff;
	private Bitmap bitmapSoundOn;
	private Bitmap bitmapSoundOff;
	private Bitmap bitmapCameraSwitch;
	private Bitmap bitmapLightOn;
	private Bitmap bitmapLightOff;
	private Bitmap bitmapHigh;
	private Bitmap bitmapLow;
	private Bitmap bitmapOpenFile;
	private Bitmap bitmapSmile;
	private Bitmap bitmapDig1;
	private Bitmap bitmapDig2;
	private Bitmap bitmapDig3;
	private Bitmap bitmapNoFilter;
	private Bitmap bitmapAqua;
	private Bitmap bitmapBlackBoard;
	private Bitmap bitmapMono;
	private Bitmap bitmapNegative;
	private Bitmap bitmapPosterize;
	private Bitmap bitmapSepia;
	private Bitmap bitmapSolarize;
	private Bitmap bitmapWhiteBoard;
	private Bitmap bitmapNoTimer;
	private Bitmap bitmapSec2;
	private Bitmap bitmapSec5;
	private Bitmap bitmapSec10;
	private Bitmap bitmapShowIntro;
	private Bitmap bitmapSave;
	private Bitmap bitmapShare;

	private DemoView demoView;

	/**
	 * Mode flags: touch and draw handlers test bIntro, then bShot, then bSetting, and the live
	 * countdown runs only when all three are false.
	 */
	private boolean bSetting = false;
	private boolean bVibrate;
	private boolean bSound;
	private boolean bAutoSave;
	/**
	 * When true, ticks leave stage unchanged; stored under PREF_PAUSE so the state survives a
	 * relaunch.
	 */
	private boolean bPause;
	private boolean bLight = false;
	private boolean bFrontCamera = false;
	/**
	 * Index 0 to 8 into the color effects that setFilter cycles; reset to 0 at each launch because
	 * it is never stored.
	 */
	private int filterInd;
	/**
	 * 0, 1 or 2, stored under PREF_TIMER; calThreshold maps it to a tick count.
	 */
	private int timerInd;
	/**
	 * Index into the sorted pictureSizeWidth and pictureSizeHeight arrays; -1 from preferences
	 * until surfaceChanged substitutes its default index.
	 */
	private int pictureSizeInd;
	private boolean bIntro = false;
	/**
	 * Intro page shown, 0 to 3; the next button advancing it to 4 ends the intro.
	 */
	private int introStage = 0;

	/**
	 * The open camera, opened and released by the Preview surface callbacks; it is also released
	 * and nulled before every relaunch so the new instance can open it.
	 */
	private Camera camera = null;
	private Preview preview;

	private FrameLayout frameLayout;
	/**
	 * Supported picture sizes sorted largest first by width plus height; the width, height and
	 * label arrays always share indexes.
	 */
	private int[] pictureSizeWidth;
	private int[] pictureSizeHeight;
	private String[] pictureSizeStr;
	/**
	 * Number of supported picture sizes; a selected index below half of it draws the
	 * high-resolution icon.
	 */
	private int pictureSizeNum;
	/**
	 * Size that surfaceChanged picks as the default picture size.
	 */
	private int highWidth, highHeight;
	/**
	 * Supported preview sizes in the order the camera reports them, searched by setPreviewSize.
	 */
	private int[] previewSizeWidth;
	private int[] previewSizeHeight;

	private MediaPlayer mpSound = null;
	private Vibrator vibrator;

	/**
	 * Cached camera parameters, read in surfaceChanged or lazily by the light and filter buttons,
	 * edited in place and applied with setParameters.
	 */
	private Camera.Parameters cameraParameters = null;
	private List<String> supportColorEffects = null;

	/**
	 * True while a takePicture call is pending; shot() returns early while it is set and the
	 * picture callback clears it.
	 */
	private boolean bShotCheck = false;
	private File folder = null;
	/**
	 * Name for the next save(), set just before it by savePhoto or by the shake handler in review.
	 */
	private String filename;

	private Random rnd = new Random();
	/**
	 * Latest image: the preview callback replaces it on each frame until a shot starts, then the
	 * picture callback replaces it with the captured JPEG; review draws it, and save and share
	 * write it.
	 */
	private Bitmap bitmap_take = null;

	private boolean bShot = false;
	private boolean bShotShakeCheck = false;									// check if user performed shake during shot
	private boolean bShotShakeDone = false;										// make sure user reset the device

	/**
	 * Created once in onCreate; onResume starts it and onPause cancels it.
	 */
	private MyTimer mt;

	private float realAccX,realAccY,realAccZ;									// current acceleration values
	private float lastAccX = 0.0f;												// last read acceleration values
	private float lastAccY = 0.0f;												// last read acceleration values
	private float lastAccZ = 0.0f;												// last read acceleration values
	/**
	 * False until the first reading, which only primes the lastAcc values so the first comparison
	 * is not made against zero.
	 */
	private boolean bCheck = false;												// check accReady
	private float maxShake = 0.0f;												// maximum shake effect

	/**
	 * Change of any single axis between two consecutive readings, in m/s², that counts as a shake.
	 */
	private static final float SHAKE_THRESHOLD = 2.0f;							// threshold to record shake

	private static final int TICK_INTERVAL = 250;								// 1 tick interval
	private static final int VIBRATE_TIME = 100;										// vibrate interval

	private static final int ADVIEW_HEIGHT = 50; 								// admob layout container height

	/**
	 * Ticks of stillness counted so far; it runs from 0 up to threshold + 1, and the tick after
	 * that fires the shot.
	 */
	private int stage = 0;														// current playing stage
	/**
	 * Ticks required before the shot, set by calThreshold from timerInd.
	 */
	private int threshold;														// threshold to take picture

	private static final int CAMERA_PERMISSION = 1;
	private static final int LOCATION_PERMISSION = 2;
	private static final int WRITE_PERMISSION = 3;
	private static final int AUDIO_PERMISSION = 4;

	private static final int BUTTON_SELECT_ALPHA = 255;								// button alpha to show selected
	private static final int BUTTON_ALPHA = 144;									// button alpha (shot, save, open, setting)
	private static final int BUTTON_ALPHA2 = 211;									// button alpha (small shot)

	private static final int GRAY_RED = 221;										// gray rgb
	private static final int GRAY_GREEN = 221;
	private static final int GRAY_BLUE = 221;

	private static final int GRADIENT_START_RED = 3;								// gradient color red
	private static final int GRADIENT_START_GREEN = 110;							// gradient color green
	private static final int GRADIENT_START_BLUE = 184;							// gradient color blue
	private static final int GRADIENT_END_RED = 230;							// gradient color red
	private static final int GRADIENT_END_GREEN = 0;							// gradient color green
	private static final int GRADIENT_END_BLUE = 18;							// gradient color blue

	/**
	 * Pixel count limit used for candidate picture and preview sizes and for maxW times maxH.
	 */
	private static final int MAX_PIC_SIZE = 8000000;							// max picture cell size (width x height)

	/**
	 * Preferences file; every value in it is stored as a string. PREF and PREF_RESIND have package
	 * access, unlike the other keys.
	 */
	static final String PREF = "DALMENO_STABLECAMERA";
	private static final String PREF_TIMER = "STABLECAMERA_TIMER";
	private static final String PREF_SOUND = "STABLECAMERA_SOUND";
	private static final String PREF_VIBRATE = "STABLECAMERA_VIBRATE";
	private static final String PREF_FRONTCAMERA = "STABLECAMERA_FRONTCAMERA";
	private static final String PREF_RESOLUTION = "STABLECAMERA_RESOLUTION";
	private static final String PREF_INTRODUCTION = "STABLECAMERA_INTRODUCTION";
	private static final String PREF_PAUSE = "STABLECAMERA_PAUSE";
	private static final String PREF_AUTOSAVE = "STABLECAMERA_AUTOSAVE";
	/**
	 * Set to 0 just before showPicture is started from the open-file button.
	 */
	static final String PREF_RESIND = "STABLECAMERA_RESIND";

	private InterstitialAd interstitial;
	private Spinner spinner_source;
	/**
	 * Counts resumes of this instance; the interstitial is offered on the 2nd, 7th, 12th resume
	 * and so on, and each relaunch starts a new count.
	 */
	private int adCnt = 0;

	/*
	 *  onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen and a screen kept on, so the display does not dim during a long still
		// countdown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

		setContentView(R.layout.activity_shake_camera);

		// Asks for camera and storage together when either one is missing;
		// onRequestPermissionsResult then relaunches or finishes the activity.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
									!= PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE }, CAMERA_PERMISSION);
		}

		// getPref sets timerInd, threshold, the toggles and folder before the layout, the
		// callbacks and the timer read them.
		getPref();

		// calParameter needs the window metrics and fills every position and icon bitmap that
		// onDraw and the touch handler read.
		calParameter();

		// Receives the JPEG bytes from takePicture after shot(); it ends the pending capture and
		// hands over to shot2.
		pic_callback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] _data, Camera _camera) {
				// The previous preview frame or picture is recycled first, freeing its memory
				// before the larger capture is decoded.
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}

				// RGB_565 uses two bytes per pixel instead of four; the purgeable and shareable
				// options let older platforms reclaim the pixel memory.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				try {
					// Set by reflection so the code still runs where the field does not exist; any
					// exception there is ignored.
					BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
				} catch (Exception e) {
				}
				bitmap_take = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);

				// A decode that returns null leaves at once, so shot2 does not run for this
				// capture.
				if (bitmap_take == null) {
					return;
				}

				width_take = bitmap_take.getWidth();
				height_take = bitmap_take.getHeight();

				// Pictures from the front camera are mirrored horizontally, the same way the
				// preview callback mirrors its frames.
				if (bFrontCamera) {
					Matrix mtx = new Matrix();
					mtx.preScale(-1f, 1f);
					bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0, width_take, height_take, mtx, false);
				}

				// shot2 plays the shutter sound and then either saves at once or leaves the
				// picture in review.
				shot2();

				bShotCheck = false;
			}
		};

		// The custom view that draws all controls and handles every touch is added to the
		// DrawLayout container.
		layoutDemo = (LinearLayout) findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// One spinner is created here and reused by every resolution dialog.
		spinner_source = new Spinner(this);

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest2);
		// Closing an interstitial loads the next one and relaunches the activity through
		// restart().
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
				restart();
			}
		});

		// The Preview surface is created only with camera permission; without it, the permission
		// result relaunches or finishes the activity.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
									== PackageManager.PERMISSION_GRANTED) {
			preview = new Preview(this);
			frameLayout = (FrameLayout) findViewById(R.id.preview);
			frameLayout.addView(preview);
		}

		demoView.invalidate();

		// 86400000 ms is 24 hours of 250 ms ticks (345600 ticks). The ticks drive the countdown,
		// the shake-to-save check and the redraws, so demoView and pic_callback must exist before
		// onResume starts the timer.
		mt = new MyTimer(86400000, TICK_INTERVAL);

		// With the intro enabled, a dialog offers it: OK keeps the intro pages on screen, while
		// Cancel turns them off by storing false and shows the hint once.
		if (bIntro) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage(getString(R.string.showIntro));
			dlg.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
			dlg.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						bIntro = false;

						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						if (sp_test.getString(PREF_INTRODUCTION, "true").equals("true")) {
							sp_test.edit().putString(PREF_INTRODUCTION, "false").commit();
							Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG).show();
						}

						demoView.invalidate();
					}
				});
			dlg.show();
		}
	}

	@Override
	public void onResume() {
		// adCnt % 5 == 2 is true on the 2nd, 7th and 12th resume, so interstitials appear on every
		// fifth resume after the second.
		adCnt++;
		if (adCnt % 5 == 2) {
			displayInterstitial();
		}
		demoView.invalidate();
		super.onResume();
		if (mt != null) {
			// Registering and starting here pairs with the unregister and cancel in onPause, so
			// sensor readings and ticks stop while the screen is hidden.
			mt.sm.registerListener(mt, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
			mt.start();
		}
	}

	@Override
	public void onDestroy() {
		if (mt != null) {
			mt.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops and releases the current clip so no sound keeps playing after the screen leaves.
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}
		if (mt != null) {
			mt.cancel();
			mt.sm.unregisterListener(mt);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mt != null) {
			mt.cancel();
		}
	}

	// decode an image, halving it until it fits within maxW x maxH
	private Bitmap decodeUri(Uri _uri) throws FileNotFoundException {
		// The first pass reads only the image bounds, without allocating pixels.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(_uri), null, bounds);

		int w = bounds.outWidth;
		int h = bounds.outHeight;
		int sample = 1;
		// Each round halves both sides and doubles sample only while the halved width and height
		// are still at least maxW and maxH. With maxW 3770 and maxH 2121, 16000x12000 goes to
		// 8000x6000 (sample 2), then to 4000x3000 (sample 4), then stops at a width of 2000, so
		// the image is decoded at one quarter size.
		while (true) {
			w /= 2;
			if (w < maxW) {
				break;
			}
			h /= 2;
			if (h < maxH) {
				break;
			}
			sample *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
		} catch (Exception e) {
		}
		// A second stream is opened for the real decode because the first one was consumed reading
		// the bounds.
		return BitmapFactory.decodeStream(getContentResolver().openInputStream(_uri), null, options);
	}

	private void getPref() {
		SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
		// The color effect always starts at none, since the chosen index is not stored.
		filterInd = 0;
		// Values are stored as strings. parseInt throws on anything non-numeric, and this
		// code only ever writes 0, 1 or 2 here.
		timerInd = Integer.parseInt(sp.getString(PREF_TIMER, "1"));
		// threshold is recomputed right after timerInd is read because the countdown depends on
		// both.
		calThreshold();
		if (sp.getString(PREF_SOUND, "true").equals("true")) {
			bSound = true;
		} else {
			bSound = false;
		}
		if (sp.getString(PREF_VIBRATE, "true").equals("true")) {
			bVibrate = true;
		} else {
			bVibrate = false;
		}
		// The front camera is the default when nothing is stored; surfaceCreated stores false if
		// opening it fails.
		if (sp.getString(PREF_FRONTCAMERA, "true").equals("true")) {
			bFrontCamera = true;
		} else {
			bFrontCamera = false;
		}
		// -1 means no resolution has been chosen; surfaceChanged replaces it with the index of its
		// default picture size.
		pictureSizeInd = Integer.parseInt(sp.getString(PREF_RESOLUTION, "-1"));
		// The intro is on until it is skipped, paged past or cancelled, which stores "false".
		if (sp.getString(PREF_INTRODUCTION, "true").equals("true")) {
			bIntro = true;
		} else {
			bIntro = false;
		}
		if (sp.getString(PREF_PAUSE, "false").equals("true")) {
			bPause = true;
		} else {
			bPause = false;
		}
		if (sp.getString(PREF_AUTOSAVE, "false").equals("true")) {
			bAutoSave = true;
		} else {
			bAutoSave = false;
		}

		// folder must be set before save, share or the open-file button use it.
		createFolder();
	}

	private void calParameter() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Kept before the banner height is subtracted below; review drawing scales to these
		// values.
		width_disp = screenWidth;
		height_disp = screenHeight;

		// maxH = sqrt(MAX_PIC_SIZE * height / width), so maxW * maxH is about MAX_PIC_SIZE at the
		// display's aspect ratio. On a 1920x1080 display maxH = sqrt(4500000) = 2121 and maxW =
		// 2121 * 1920 / 1080 = 3770.
		maxH = (int)(Math.sqrt((float)MAX_PIC_SIZE * (float)height_disp / (float)width_disp));
		maxW = maxH * screenWidth / screenHeight;

		adview_height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			ADVIEW_HEIGHT, getResources().getDisplayMetrics());

		// From here on screenHeight is the height left after the banner; at 1080 pixels high and
		// density 3, 50 dp is 150, leaving 930.
		screenHeight = screenHeight - adview_height;

		introX = 0;
		introY = 0;

		// Intro buttons share the bottom ninth of the right third: skip, prev and next, each one
		// ninth of the width and height. At 1920x930 they start at x 1280, 1493 and 1706, at y
		// 826, and measure 213x103.
		skipX = screenWidth*6/9;
		skipY = screenHeight*8/9;
		prevX = screenWidth*7/9;
		prevY = screenHeight*8/9;
		nextX = screenWidth*8/9;
		nextY = screenHeight*8/9;
		skipW = screenWidth/9;
		skipH = screenHeight/9;
		prevW = screenWidth/9;
		prevH = screenHeight/9;
		nextW = screenWidth/9;
		nextH = screenHeight/9;

		// Icons are square and one seventh of the usable height, 132 pixels at a height of 930.
		iconWidth = screenHeight/7;
		iconHeight = iconWidth;
		// Settings icons sit on sixths of the width in two rows: vibrate, timer, camera switch,
		// resolution and auto save two icon heights down; sound, filter, light and intro three
		// icon heights above the bottom.
		vibrateX = screenWidth/6 - iconWidth/2;
		vibrateY = iconHeight*2;
		timerX = screenWidth/6*2 - iconWidth/2;
		timerY = iconHeight*2;
		cameraSwitchX = screenWidth/6*3 - iconWidth/2;
		cameraSwitchY = iconHeight*2;
		autoSaveX = screenWidth/6*5 - iconWidth/2;
		autoSaveY = iconHeight*2;
		soundX = screenWidth/6 - iconWidth/2;
		soundY = screenHeight - iconHeight*3;
		filterX = screenWidth/6*2 - iconWidth/2;
		filterY = screenHeight - iconHeight*3;
		lightX = screenWidth/6*3 - iconWidth/2;
		lightY = screenHeight - iconHeight*3;
		resolutionX = screenWidth/6*4 - iconWidth/2;
		resolutionY = iconHeight*2;
		showIntroX = screenWidth/6*4 - iconWidth/2;
		showIntroY = screenHeight - iconHeight*3;
		// The right column sits 1.25 icons from the right edge. Setting and delete share the top
		// slot and open file and save share the bottom slot, because the live and review modes
		// draw different buttons there; shot sits three icons down and share at mid height.
		shotX = screenWidth - iconWidth*5/4;
		shotY = iconHeight*3;
		openFileX = screenWidth - iconWidth*5/4;
		openFileY = screenHeight - iconHeight*3/2;
		settingX = screenWidth - iconWidth*5/4;
		settingY = iconHeight/2;
		saveX = screenWidth - iconWidth*5/4;
		saveY = screenHeight - iconHeight*3/2;
		shareX = screenWidth - iconWidth*5/4;
		shareY = screenHeight/2 - iconHeight/2;
		deleteX = screenWidth - iconWidth*5/4;
		deleteY = iconHeight/2;
		digX = screenWidth - iconWidth*5/4;
		digY = shotY - iconHeight;
		timerTextX = screenWidth/2 - iconWidth/2;
		timerTextY = screenHeight/2 - iconHeight/2;
		// The large centre icon is drawn at twice the icon size, so its corner is offset by a
		// whole icon in each direction.
		centerStartX = screenWidth/2 - iconWidth;
		centerStartY = screenHeight/2 - iconHeight;
		centerStartAlpha = 0;
		accTextX = screenWidth/2;
		accTextY = screenHeight/2;
		accTextSize = screenWidth/20;

		lineTextWidth = iconWidth/3;
		lineTextWidth2 = iconWidth * 7/16;
		lineTextDiff = (lineTextWidth2 - lineTextWidth)/2;
		lineHeight = screenHeight - lineTextWidth*3 - iconHeight;

		lineX = iconWidth/4 + lineTextWidth;
		// The bar's base adds adview_height back: 150 + 930 - 22 - 132 = 926, and the start or
		// pause icon is drawn half an icon left of the bar at that height.
		lineY = adview_height + screenHeight - lineTextWidth/2 - iconHeight;
		startX = lineX - iconWidth/2;
		startY = lineY;
		smallShotX = iconWidth/4;
		smallShotY = adview_height + lineTextWidth/2;
		smallShotWidth = lineTextWidth * 2;
		smallShotHeight = smallShotWidth;

		// Each icon is decoded in RGB_565 and then replaced by a copy scaled to the size it is
		// drawn at.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		bitmapAutoSave = BitmapFactory.decodeResource(getResources(), R.drawable.auto_save, options);
		bitmapAutoSave = Bitmap.createScaledBitmap(bitmapAutoSave, iconWidth, iconHeight, true);
		bitmapPreviewPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.preview_photo, options);
		bitmapPreviewPhoto = Bitmap.createScaledBitmap(bitmapPreviewPhoto, iconWidth, iconHeight, true);
		bitmapStart = BitmapFactory.decodeResource(getResources(), R.drawable.start, options);
		bitmapStart = Bitmap.createScaledBitmap(bitmapStart, iconWidth, iconHeight, true);
		bitmapPause = BitmapFactory.decodeResource(getResources(), R.drawable.pause, options);
		bitmapPause = Bitmap.createScaledBitmap(bitmapPause, iconWidth, iconHeight, true);
		bitmapCenterStart = BitmapFactory.decodeResource(getResources(), R.drawable.start, options);
		bitmapCenterStart = Bitmap.createScaledBitmap(bitmapCenterStart, iconWidth*2, iconHeight*2, true);
		bitmapCenterPause = BitmapFactory.decodeResource(getResources(), R.drawable.pause, options);
		bitmapCenterPause = Bitmap.createScaledBitmap(bitmapCenterPause, iconWidth*2, iconHeight*2, true);
		bitmapOpenCamera = BitmapFactory.decodeResource(getResources(), R.drawable.return_shooting, options);
		bitmapOpenCamera = Bitmap.createScaledBitmap(bitmapOpenCamera, iconWidth, iconHeight, true);
		bitmapShot = BitmapFactory.decodeResource(getResources(), R.drawable.shooting, options);
		bitmapShot = Bitmap.createScaledBitmap(bitmapShot, iconWidth, iconHeight, true);
		bitmapSmallShot = BitmapFactory.decodeResource(getResources(), R.drawable.shooting, options);
		bitmapSmallShot = Bitmap.createScaledBitmap(bitmapSmallShot, smallShotWidth, smallShotHeight, true);
		bitmapSetting = BitmapFactory.decodeResource(getResources(), R.drawable.setting, options);
		bitmapSetting = Bitmap.createScaledBitmap(bitmapSetting, iconWidth, iconHeight, true);
		bitmapBack = BitmapFactory.decodeResource(getResources(), R.drawable.back, options);
		bitmapBack = Bitmap.createScaledBitmap(bitmapBack, iconWidth, iconHeight, true);
		bitmapVibrateOn = BitmapFactory.decodeResource(getResources(), R.drawable.shock_on, options);
		bitmapVibrateOn = Bitmap.createScaledBitmap(bitmapVibrateOn, iconWidth, iconHeight, true);
		bitmapVibrateOff = BitmapFactory.decodeResource(getResources(), R.drawable.shock_off, options);
		bitmapVibrateOff = Bitmap.createScaledBitmap(bitmapVibrateOff, iconWidth, iconHeight, true);
		bitmapSoundOn = BitmapFactory.decodeResource(getResources(), R.drawable.sound_on, options);
		bitmapSoundOn = Bitmap.createScaledBitmap(bitmapSoundOn, iconWidth, iconHeight, true);
		bitmapSoundOff = BitmapFactory.decodeResource(getResources(), R.drawable.sound_off, options);
		bitmapSoundOff = Bitmap.createScaledBitmap(bitmapSoundOff, iconWidth, iconHeight, true);
		bitmapCameraSwitch = BitmapFactory.decodeResource(getResources(), R.drawable.camera_switch, options);
		bitmapCameraSwitch = Bitmap.createScaledBitmap(bitmapCameraSwitch, iconWidth, iconHeight, true);
		bitmapOpenFile = BitmapFactory.decodeResource(getResources(), R.drawable.selectphoto, options);
		bitmapOpenFile = Bitmap.createScaledBitmap(bitmapOpenFile, iconWidth, iconHeight, true);
		bitmapLightOn = BitmapFactory.decodeResource(getResources(), R.drawable.light, options);
		bitmapLightOn = Bitmap.createScaledBitmap(bitmapLightOn, iconWidth, iconHeight, true);
		bitmapLightOff = BitmapFactory.decodeResource(getResources(), R.drawable.light_off, options);
		bitmapLightOff = Bitmap.createScaledBitmap(bitmapLightOff, iconWidth, iconHeight, true);
		bitmapHigh = BitmapFactory.decodeResource(getResources(), R.drawable.high, options);
		bitmapHigh = Bitmap.createScaledBitmap(bitmapHigh, iconWidth, iconHeight, true);
		bitmapLow = BitmapFactory.decodeResource(getResources(), R.drawable.low, options);
		bitmapLow = Bitmap.createScaledBitmap(bitmapLow, iconWidth, iconHeight, true);
		bitmapSmile = BitmapFactory.decodeResource(getResources(), R.drawable.smile, options);
		bitmapSmile = Bitmap.createScaledBitmap(bitmapSmile, iconWidth*2, iconHeight*2, true);
		bitmapDig1 = BitmapFactory.decodeResource(getResources(), R.drawable.dig1, options);
		bitmapDig1 = Bitmap.createScaledBitmap(bitmapDig1, iconWidth*2, iconHeight*2, true);
		bitmapDig2 = BitmapFactory.decodeResource(getResources(), R.drawable.dig2, options);
		bitmapDig2 = Bitmap.createScaledBitmap(bitmapDig2, iconWidth*2, iconHeight*2, true);
		bitmapDig3 = BitmapFactory.decodeResource(getResources(), R.drawable.dig3, options);
		bitmapDig3 = Bitmap.createScaledBitmap(bitmapDig3, iconWidth*2, iconHeight*2, true);
		bitmapNoFilter = BitmapFactory.decodeResource(getResources(), R.drawable.no_filter, options);
		bitmapNoFilter = Bitmap.createScaledBitmap(bitmapNoFilter, iconWidth, iconHeight, true);
		bitmapAqua = BitmapFactory.decodeResource(getResources(), R.drawable.aqua, options);
		bitmapAqua = Bitmap.createScaledBitmap(bitmapAqua, iconWidth, iconHeight, true);
		bitmapBlackBoard = BitmapFactory.decodeResource(getResources(), R.drawable.black_board, options);
		bitmapBlackBoard = Bitmap.createScaledBitmap(bitmapBlackBoard, iconWidth, iconHeight, true);
		bitmapMono = BitmapFactory.decodeResource(getResources(), R.drawable.mono, options);
		bitmapMono = Bitmap.createScaledBitmap(bitmapMono, iconWidth, iconHeight, true);
		bitmapNegative = BitmapFactory.decodeResource(getResources(), R.drawable.negative, options);
		bitmapNegative = Bitmap.createScaledBitmap(bitmapNegative, iconWidth, iconHeight, true);
		bitmapPosterize = BitmapFactory.decodeResource(getResources(), R.drawable.posterize, options);
		bitmapPosterize = Bitmap.createScaledBitmap(bitmapPosterize, iconWidth, iconHeight, true);
		bitmapSepia = BitmapFactory.decodeResource(getResources(), R.drawable.sepia, options);
		bitmapSepia = Bitmap.createScaledBitmap(bitmapSepia, iconWidth, iconHeight, true);
		bitmapSolarize = BitmapFactory.decodeResource(getResources(), R.drawable.solarize, options);
		bitmapSolarize = Bitmap.createScaledBitmap(bitmapSolarize, iconWidth, iconHeight, true);
		bitmapWhiteBoard = BitmapFactory.decodeResource(getResources(), R.drawable.white_board, options);
		bitmapWhiteBoard = Bitmap.createScaledBitmap(bitmapWhiteBoard, iconWidth, iconHeight, true);
		bitmapNoTimer = BitmapFactory.decodeResource(getResources(), R.drawable.time_off, options);
		bitmapNoTimer = Bitmap.createScaledBitmap(bitmapNoTimer, iconWidth, iconHeight, true);
		bitmapSec2 = BitmapFactory.decodeResource(getResources(), R.drawable.sec2, options);
		bitmapSec2 = Bitmap.createScaledBitmap(bitmapSec2, iconWidth, iconHeight, true);
		bitmapSec5 = BitmapFactory.decodeResource(getResources(), R.drawable.sec5, options);
		bitmapSec5 = Bitmap.createScaledBitmap(bitmapSec5, iconWidth, iconHeight, true);
		bitmapSec10 = BitmapFactory.decodeResource(getResources(), R.drawable.sec10, options);
		bitmapSec10 = Bitmap.createScaledBitmap(bitmapSec10, iconWidth, iconHeight, true);
		bitmapShowIntro = BitmapFactory.decodeResource(getResources(), R.drawable.intro, options);
		bitmapShowIntro = Bitmap.createScaledBitmap(bitmapShowIntro, iconWidth, iconHeight, true);
		bitmapSave = BitmapFactory.decodeResource(getResources(), R.drawable.save, options);
		bitmapSave = Bitmap.createScaledBitmap(bitmapSave, iconWidth, iconHeight, true);
		bitmapShare = BitmapFactory.decodeResource(getResources(), R.drawable.share_file, options);
		bitmapShare = Bitmap.createScaledBitmap(bitmapShare, iconWidth, iconHeight, true);
	}

	private void calThreshold() {
		// Maps timerInd to a count of 250 ms ticks, with any other value falling back to 8. The
		// shot fires on tick threshold + 2, so 16 gives 18 ticks or 4.5 s.
		switch (timerInd) {
			case 0:
				threshold = 8;		// 8 ticks = 2sec
				break;
			case 1:
				threshold = 16;		// 16 ticks = 4sec
				break;
			case 2:
				threshold = 24;		// 24 ticks = 6sec
				break;
			default:
				threshold = 8;
				break;
		}
	}

	private void createFolder() {
		// Uses a StableCamera folder on external storage when that directory exists, and otherwise
		// a relative StableCamera path.
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory(),
				"StableCamera");
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} else {
			folder = new File("StableCamera");
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
	}

	/**
	 * Custom view that draws every control for the current mode and turns touches into actions on
	 * the activity's state.
	 */
	private class DemoView extends View {
		public DemoView(Context context) {
			super(context);
		}
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			super.onTouchEvent(event);

			// Any touch in any mode restarts a countdown that has not yet passed threshold.
			if (stage <= threshold) {
				stage = 0;
			}

			// Only the down event acts. The first matching branch wins, so priority runs intro,
			// review, setting button, settings panel, open file, shot and finally the pause
			// toggle.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (bIntro) {
					// Touch boxes include both edges: x from skipX to skipX + skipW, y likewise.
					if (x >= skipX && x <= (skipX + skipW) &&
						y >= skipY && y <= (skipY + skipH)) {
						bIntro = false;
						playSound(1);
						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						if (sp_test.getString(PREF_INTRODUCTION, "true").equals("true")) {
							sp_test.edit().putString(PREF_INTRODUCTION, "false").commit();
							Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG).show();
						}
						demoView.invalidate();
					} else if (x >= prevX && x <= (prevX + prevW) &&
						y >= prevY && y <= (prevY + prevH)) {
						// Prev stops at page 0.
						if (introStage > 0) {
							introStage--;
						}
						playSound(1);
						demoView.invalidate();
					} else if (x >= nextX && x <= (nextX + nextW) &&
						y >= nextY && y <= (nextY + nextH)) {
						// Next advances the page; reaching page 4 ends the intro and, the first
						// time only, stores false and shows the hint toast.
						introStage++;
						playSound(1);
						if (introStage == 4) {
							bIntro = false;
							SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
							if (sp_test.getString(PREF_INTRODUCTION, "true").equals("true")) {
								sp_test.edit().putString(PREF_INTRODUCTION, "false").commit();
								Toast.makeText(getApplicationContext(), getString(R.string.intro_msg), Toast.LENGTH_LONG).show();
							}
						}
						demoView.invalidate();
					}
				} else if (bShot) {
					// Review mode: the right column offers save, share and back, while a shake is
					// handled by the sensor listener and the timer.
					if (x >= saveX && x <= (saveX + iconWidth) && y >= saveY && y <= (saveY + iconHeight)) {	// ---------------------- save
						playSound(1);
						savePhoto();
					} else if (x >= shareX && x <= (shareX + iconWidth) && y >= shareY && y <= (shareY + iconHeight)) {	// ---------------------- share
						playSound(1);
						try {
							// Share writes a fixed-name JPEG that each share replaces, then hands
							// a FileProvider content URI to a chooser with read permission
							// granted. The authority must match a provider declared as the package
							// name plus .provider; any exception, including a missing picture,
							// ends in the error toast.
							File file = new File(folder.toString(), "StableCameraShare.jpg");
							FileOutputStream fos = new FileOutputStream(file);
							try {
								bitmap_take.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
							} finally {
								fos.close();
							}
							Toast.makeText(getApplicationContext(), getString(R.string.savefile) + "StableCameraShare.jpg", Toast.LENGTH_LONG).show();

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
							Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setType("image/jpeg");
							startActivity(Intent.createChooser(intent, getString(R.string.share_choose)));
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
						}
					} else if (x >= deleteX && x <= (deleteX + iconWidth) && y >= deleteY && y <= (deleteY + iconHeight)) {	// ---------------------- delete
						// Back discards the picture by relaunching the activity without saving.
						playSound(1);
						restart();
					}
				} else if (x >= settingX && x <= (settingX + iconWidth) && y >= settingY && y <= (settingY + iconHeight)) {	// ---------------------- setting
					// Outside review this top-right slot opens or closes the settings panel; the
					// countdown restarts either way.
					bSetting = !bSetting;
					stage = 0;

					playSound(1);
				} else if (bSetting) {
					// Each toggle in the panel flips its flag, redraws, stores the new value as a
					// string and confirms it with a toast.
					if (x >= soundX && x <= (soundX + iconWidth) && y >= soundY && y <= (soundY + iconHeight)) {	// ---------------------- sound
						bSound = !bSound;
						demoView.invalidate();

						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						sp_test.edit().putString(PREF_SOUND, (bSound ? "true" : "false")).commit();

						playSound(1);

						if (bSound) {
							Toast.makeText(getApplicationContext(), getString(R.string.sound_on), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.sound_off), Toast.LENGTH_SHORT).show();
						}
					} else if (x >= vibrateX && x <= (vibrateX + iconWidth) && y >= vibrateY && y <= (vibrateY + iconHeight)) {	// ---------------------- vibrate
						bVibrate = !bVibrate;
						demoView.invalidate();

						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						sp_test.edit().putString(PREF_VIBRATE, (bVibrate ? "true" : "false")).commit();

						playSound(1);

						if (bVibrate) {
							Toast.makeText(getApplicationContext(), getString(R.string.vibrate_on), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.vibrate_off), Toast.LENGTH_SHORT).show();
						}
					} else if (x >= autoSaveX && x <= (autoSaveX + iconWidth) && y >= autoSaveY && y <= (autoSaveY + iconHeight)) {	// ---------------------- auto save
						bAutoSave = !bAutoSave;
						demoView.invalidate();

						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						sp_test.edit().putString(PREF_AUTOSAVE, (bAutoSave ? "true" : "false")).commit();

						playSound(1);

						if (bAutoSave) {
							Toast.makeText(getApplicationContext(), getString(R.string.autosave_on), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.autosave_off), Toast.LENGTH_SHORT).show();
						}
					} else if (x >= filterX && x <= (filterX + iconWidth) && y >= filterY && y <= (filterY + iconHeight)) {	// ---------------------- filter
						setFilter();
						demoView.invalidate();

						playSound(1);
					} else if (x >= timerX && x <= (timerX + iconWidth) && y >= timerY && y <= (timerY + iconHeight)) {	// ---------------------- timer
						// Timer cycles 0, 1, 2, 0 and recomputes threshold at once, so the next
						// countdown uses the new length.
						timerInd++;
						if (timerInd == 3) {
							timerInd = 0;
						}
						calThreshold();
						demoView.invalidate();

						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						sp_test.edit().putString(PREF_TIMER, String.valueOf(timerInd)).commit();

						playSound(1);

						switch (timerInd) {
							case 0:
								Toast.makeText(getApplicationContext(), getString(R.string.sec2), Toast.LENGTH_SHORT).show();
								break;
							case 1:
								Toast.makeText(getApplicationContext(), getString(R.string.sec5), Toast.LENGTH_SHORT).show();
								break;
							case 2:
								Toast.makeText(getApplicationContext(), getString(R.string.sec10), Toast.LENGTH_SHORT).show();
								break;
							default:
								Toast.makeText(getApplicationContext(), getString(R.string.sec2), Toast.LENGTH_SHORT).show();
								break;
						}
					} else if (x >= cameraSwitchX && x <= (cameraSwitchX + iconWidth) && y >= cameraSwitchY && y <= (cameraSwitchY + iconHeight)) {	// ---------------------- camera switch
						// Switching needs a second camera; the open camera is released before the
						// relaunch so the new instance can open the other one.
						playSound(1);

						if (Camera.getNumberOfCameras() <= 1) {
							Toast.makeText(getApplicationContext(), getString(R.string.camera_one), Toast.LENGTH_SHORT).show();
						} else {
							bFrontCamera = !bFrontCamera;

							SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
							sp_test.edit().putString(PREF_FRONTCAMERA, (bFrontCamera ? "true" : "false")).commit();

							if (camera != null) {
								camera.setPreviewCallback(null);
								camera.release();
								camera = null;
							}

							Intent intent = getIntent();
							finish();
							startActivity(intent);
						}
					} else if (x >= lightX && x <= (lightX + iconWidth) && y >= lightY && y <= (lightY + iconHeight)) {	// ---------------------- light
						// The torch works only when FLASH_MODE_TORCH is among the supported flash
						// modes; otherwise a toast reports that the light is unavailable.
						demoView.invalidate();

						playSound(1);

						if (cameraParameters == null && camera != null) {
							cameraParameters = camera.getParameters();
						}
						if (cameraParameters == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
						} else {
							List<String> flashModes = cameraParameters.getSupportedFlashModes();
							if (flashModes == null) {
								Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
							} else if (!flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
								Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
							} else {
								bLight = !bLight;
								if (bLight) {
									cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
									Toast.makeText(getApplicationContext(), getString(R.string.flash_on), Toast.LENGTH_SHORT).show();
								} else {
									cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									Toast.makeText(getApplicationContext(), getString(R.string.flash_off), Toast.LENGTH_SHORT).show();
								}
								try {
									camera.setParameters(cameraParameters);
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), getString(R.string.flash_disable), Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else if (x >= resolutionX && x <= (resolutionX + iconWidth) && y >= resolutionY && y <= (resolutionY + iconHeight)) {	// ---------------------- resolution
						// The dialog lists pictureSizeStr in sorted order, so the selected
						// position is directly an index into the picture size arrays.
						playSound(1);

						AlertDialog.Builder dlg = new AlertDialog.Builder(StableCamera.this);
						dlg.setMessage(getString(R.string.set_picture_size) + "\n" +
							getString(R.string.resolution_high) + "\n" +
							getString(R.string.resolution_low));
						setSpinnerSource(pictureSizeStr, pictureSizeInd);
						// A view can have only one parent, so the reused spinner is detached from
						// the previous dialog before it is set on the new one.
						if (spinner_source.getParent() != null) {
							((ViewGroup) spinner_source.getParent()).removeView(spinner_source);
						}
						dlg.setView(spinner_source);
						dlg.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The preview is stopped while both sizes change;
									// setPreviewSize reads the new pictureSizeInd, so it must be
									// assigned first.
									pictureSizeInd = spinner_source.getSelectedItemPosition();
									if (cameraParameters != null) {
										camera.stopPreview();
										setPreviewSize();
										cameraParameters.setPictureSize(pictureSizeWidth[pictureSizeInd],
											pictureSizeHeight[pictureSizeInd]);
										camera.setParameters(cameraParameters);
										camera.startPreview();
									}
									// The choice is stored even when no camera is open, so
									// surfaceChanged applies it on the next start.
									SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
									sp_test.edit().putString(PREF_RESOLUTION, String.valueOf(pictureSizeInd)).commit();
								}
							});
						dlg.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
						dlg.show();
					} else if (x >= showIntroX && x <= (showIntroX + iconWidth) && y >= showIntroY && y <= (showIntroY + iconHeight)) {	// ---------------------- show explanation
						// Restarts the intro at page 0; bSetting stays true, but intro drawing and
						// touches take priority over the panel.
						playSound(1);
						bIntro = true;
						introStage = 0;
						demoView.invalidate();
					} else {		// ---------------------- others
						// A touch on no panel icon closes the panel.
						bSetting = false;
						stage = 0;

						playSound(1);
					}
				} else if (x >= openFileX && x <= (openFileX + iconWidth) && y >= openFileY && y <= (openFileY + iconHeight)) {	// ---------------------- open file
					// Lists the folder sorted by path and takes the last non-directory whose name
					// starts with StableCamera; a null listing means the folder cannot be read.
					demoView.invalidate();

					playSound(1);

					Toast.makeText(getApplicationContext(), getString(R.string.open_file), Toast.LENGTH_SHORT).show();

					File[] files = folder.listFiles();		//check memory card inner files
					if (files != null) {
						Arrays.sort(files);
						int flag;
						for (flag = files.length - 1; flag >= 0; flag--) {
							if (!files[flag].isDirectory() && files[flag].getName().startsWith("StableCamera")) {
								break;
							}
						}
						if (flag < 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.no_file), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.file_path)
								+ files[flag].getAbsolutePath(), Toast.LENGTH_LONG).show();

							// PREF_RESIND is set to 0 before showPicture starts.
							SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
							sp_test.edit().putString(PREF_RESIND, String.valueOf(0)).commit();

							Intent i = new Intent();
							i.setClass(StableCamera.this, showPicture.class);
							startActivity(i);
						}
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.no_memory_card), Toast.LENGTH_SHORT).show();
					}
				} else if (x >= shotX && x <= (shotX + iconWidth) && y >= shotY && y <= (shotY + iconHeight)) {	// ---------------------- shot
					// A manual shot skips whatever remains of the countdown.
					shot();
					stage = 0;
				} else {		// ---------------------- others
					// Any other touch toggles pause, shows the large icon at full alpha so it can
					// fade out over the next ticks, and stores the new state.
					if (stage <= threshold) {
						stage = 0;
					}
					bPause = !bPause;
					centerStartAlpha = 255;

					SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
					sp_test.edit().putString(PREF_PAUSE, (bPause ? "true" : "false")).commit();

					playSound(1);
				}

				demoView.invalidate();
			}
			return true;
		}

		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		// onDraw (main view)
		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// A new Paint each draw; the branches below change its alpha, colour and stroke width
			// as they draw.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

			Bitmap bitmap = null;

			Bitmap bitmapSkip = null;
			Bitmap bitmapPrev = null;
			Bitmap bitmapNext = null;

			// Intro pages are decoded and scaled to the usable size on every draw; page 0 and any
			// page above 3 use the first image.
			if (bIntro) {
				if (screenWidth <= 0 || screenHeight <= 0) {
					return;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				switch (introStage) {
					case 1:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.explanation_camera_setting, options);
						// Scaling is skipped when the decode failed or produced an empty bitmap.
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
					case 2:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.explanation_share, options);
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
					case 3:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.explanation_looking, options);
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
					default:
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.explanation01, options);
						if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
							bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
						}
						break;
				}

				bitmapSkip = BitmapFactory.decodeResource(getResources(), R.drawable.skip, options);
				bitmapSkip = Bitmap.createScaledBitmap(bitmapSkip, skipW, skipH, true);
				bitmapPrev = BitmapFactory.decodeResource(getResources(), R.drawable.prev, options);
				bitmapPrev = Bitmap.createScaledBitmap(bitmapPrev, prevW, prevH, true);
				bitmapNext = BitmapFactory.decodeResource(getResources(), R.drawable.next, options);
				bitmapNext = Bitmap.createScaledBitmap(bitmapNext, nextW, nextH, true);

				// Nothing is drawn for this page if its image failed to decode.
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, introX, introY, paint);
					canvas.drawBitmap(bitmapSkip, skipX, skipY, paint);
					canvas.drawBitmap(bitmapPrev, prevX, prevY, paint);
					canvas.drawBitmap(bitmapNext, nextX, nextY, paint);
				}
			} else if (bShot) {
				paint.setAlpha(255);
				if (bitmap_take != null) {
					// Stretches the picture over the whole display; 4000x3000 on 1920x1080 scales
					// by 0.48 and 0.36, and the reverse scale afterwards lets the buttons draw at
					// normal size.
					canvas.scale((float) width_disp / width_take, (float) height_disp / height_take);
					canvas.drawBitmap(bitmap_take, 0, 0, paint);
					canvas.scale((float) width_take / width_disp, (float) height_take / height_disp);
				}

				paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapSave, saveX, saveY, paint);
				canvas.drawBitmap(bitmapShare, shareX, shareY, paint);
				canvas.drawBitmap(bitmapBack, deleteX, deleteY, paint);
			} else if (bSetting) {
				// Settings icons draw at full alpha, and the back icon takes the top-right slot.
				paint.setAlpha(BUTTON_SELECT_ALPHA);

				canvas.drawBitmap(bitmapBack, settingX, settingY, paint);

				if (bSound) {
					canvas.drawBitmap(bitmapSoundOn, soundX, soundY, paint);
				} else {
					canvas.drawBitmap(bitmapSoundOff, soundX, soundY, paint);
				}
				if (bVibrate) {
					canvas.drawBitmap(bitmapVibrateOn, vibrateX, vibrateY, paint);
				} else {
					canvas.drawBitmap(bitmapVibrateOff, vibrateX, vibrateY, paint);
				}
				if (bAutoSave) {
					canvas.drawBitmap(bitmapAutoSave, autoSaveX, autoSaveY, paint);
				} else {
					canvas.drawBitmap(bitmapPreviewPhoto, autoSaveX, autoSaveY, paint);
				}

				// The filter icon follows filterInd; values outside 1 to 8 show the no-filter
				// icon.
				switch (filterInd) {
					case 1:
						canvas.drawBitmap(bitmapAqua, filterX, filterY, paint);
						break;
					case 2:
						canvas.drawBitmap(bitmapBlackBoard, filterX, filterY, paint);
						break;
					case 3:
						canvas.drawBitmap(bitmapMono, filterX, filterY, paint);
						break;
					case 4:
						canvas.drawBitmap(bitmapNegative, filterX, filterY, paint);
						break;
					case 5:
						canvas.drawBitmap(bitmapPosterize, filterX, filterY, paint);
						break;
					case 6:
						canvas.drawBitmap(bitmapSepia, filterX, filterY, paint);
						break;
					case 7:
						canvas.drawBitmap(bitmapSolarize, filterX, filterY, paint);
						break;
					case 8:
						canvas.drawBitmap(bitmapWhiteBoard, filterX, filterY, paint);
						break;
					default:
						canvas.drawBitmap(bitmapNoFilter, filterX, filterY, paint);
						break;
				}

				switch (timerInd) {
					case 0:
						canvas.drawBitmap(bitmapSec2, timerX, timerY, paint);
						break;
					case 1:
						canvas.drawBitmap(bitmapSec5, timerX, timerY, paint);
						break;
					case 2:
						canvas.drawBitmap(bitmapSec10, timerX, timerY, paint);
						break;
					default:
						canvas.drawBitmap(bitmapSec2, timerX, timerY, paint);
						break;
				}

				canvas.drawBitmap(bitmapCameraSwitch, cameraSwitchX, cameraSwitchY, paint);
				if (bLight) {
					canvas.drawBitmap(bitmapLightOn, lightX, lightY, paint);
				} else {
					canvas.drawBitmap(bitmapLightOff, lightX, lightY, paint);
				}

				// With 6 sizes, indexes 0 to 2 draw the high icon and 3 to 5 the low icon.
				if (pictureSizeInd < (pictureSizeNum/2)) {
					canvas.drawBitmap(bitmapHigh, resolutionX, resolutionY, paint);
				} else {
					canvas.drawBitmap(bitmapLow, resolutionX, resolutionY, paint);
				}

				canvas.drawBitmap(bitmapShowIntro, showIntroX, showIntroY, paint);
			} else {
				// Live mode: shot, open file and setting buttons, the progress bar and the start
				// or pause icon at partial alpha.
				paint.setAlpha(BUTTON_ALPHA);

				canvas.drawBitmap(bitmapShot, shotX, shotY, paint);
				canvas.drawBitmap(bitmapOpenFile, openFileX, openFileY, paint);
				canvas.drawBitmap(bitmapSetting, settingX, settingY, paint);

				paint.setAlpha(BUTTON_ALPHA);
				// The wider gray line is drawn first as the bar's frame; the coloured line then
				// grows from the base by getLineHeight, in a colour from getColor.
				paint.setStrokeWidth(lineTextWidth2);
				paint.setColor(Color.argb(BUTTON_ALPHA, GRAY_RED, GRAY_GREEN, GRAY_BLUE));
				canvas.drawLine(lineX, lineY - lineHeight - lineTextDiff, lineX, lineY + lineTextDiff, paint);
				paint.setStrokeWidth(lineTextWidth);
				paint.setColor(Color.argb(BUTTON_ALPHA2,
					getColor(GRADIENT_START_RED, GRADIENT_END_RED),
					getColor(GRADIENT_START_GREEN, GRADIENT_END_GREEN),
					getColor(GRADIENT_START_BLUE, GRADIENT_END_BLUE)));
				canvas.drawLine(lineX, lineY - getLineHeight(), lineX, lineY, paint);
				canvas.drawBitmap(bitmapSmallShot, smallShotX, smallShotY, paint);

				if (bPause) {
					canvas.drawBitmap(bitmapPause, startX, startY, paint);
				} else {
					canvas.drawBitmap(bitmapStart, startX, startY, paint);
				}

				// The fading centre icon takes priority over the countdown faces. With threshold
				// 16, stages 10 and 11 draw dig3, 12 and 13 dig2, 14 and 15 dig1, 16 and above the
				// smile, and below 10 nothing.
				if (centerStartAlpha > 0) {
					paint.setAlpha(centerStartAlpha);
					if (bPause) {
						canvas.drawBitmap(bitmapCenterPause, centerStartX, centerStartY, paint);
					} else {
						canvas.drawBitmap(bitmapCenterStart, centerStartX, centerStartY, paint);
					}
				} else if (stage >= threshold) {
					canvas.drawBitmap(bitmapSmile, centerStartX, centerStartY, paint);
				} else if (stage == threshold - 1 || stage == threshold - 2) {
					canvas.drawBitmap(bitmapDig1, centerStartX, centerStartY, paint);
				} else if (stage == threshold - 3 || stage == threshold - 4) {
					canvas.drawBitmap(bitmapDig2, centerStartX, centerStartY, paint);
				} else if (stage == threshold - 5 || stage == threshold - 6) {
					canvas.drawBitmap(bitmapDig3, centerStartX, centerStartY, paint);
				}
			}
		}
	}

	// color channel interpolated from start to end by the countdown progress
	private int getColor(int start, int end) {
		// Linear blend from start at stage 0 to end at threshold, with integer division truncating
		// toward zero. At stage 8 of 16, red is 3 + 227 * 8 / 16 = 116 and green is 110 - 110 * 8
		// / 16 = 55.
		if (stage >= threshold) {
			return end;
		} else {
			return start + ((end - start) * stage / threshold);
		}
	}

	/**
	 * Bar length in proportion to stage, capped at lineHeight: stage 8 of 16 with lineHeight 666
	 * gives 333.
	 */
	private int getLineHeight() {
		if (stage >= threshold) {
			return lineHeight;
		} else {
			return lineHeight * stage / threshold;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// countdownTimer
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private class MyTimer extends CountDownTimer implements SensorListener {
		/**
		 * The accelerometer listener is registered in the constructor and on each resume, and
		 * removed on pause and in onFinish. cancel() stops the ticks but not the sensor
		 * callbacks, and start() restarts the countdown from its full length.
		 */
		private SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		/**
		 * Registers the accelerometer at UI rate with this object as the listener; the
		 * SensorListener interface receives each reading as a plain array of values.
		 */
		public MyTimer(long  millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			sm.registerListener(this,
				SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_UI);
		}
		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		// onFinish
		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onFinish() {
			// Reached only if the full countdown length elapses with no cancel in between.
			sm.unregisterListener(this);
		}
		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		// onTick
		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onTick(long millisUntilFinished) {
			// In review, a detected shake is acted on over two ticks: the first marks it done, the
			// next saves the picture and relaunches through delete(), so the save happens 250 to
			// 500 ms after the shake.
			if (bShot) {
				if (bShotShakeCheck && !bShotShakeDone) {
					bShotShakeDone = true;
				} else if (bShotShakeCheck && bShotShakeDone) {
					save();
					delete();

					stage = 0;
					bShotShakeCheck = false;
					bShotShakeDone = false;
				}
				return;
			}

			// Settings and intro freeze the countdown and its redraws.
			if (bSetting) {
				return;
			}

			if (bIntro) {
				return;
			}

			// Fade steps are 255, 165, 75 and then -15, which stops the icon being drawn after
			// about three ticks.
			if (centerStartAlpha > 0) {
				centerStartAlpha = centerStartAlpha - 90;
			}

			// countdown
			if (!bPause) {
				// Counts up to threshold + 1; on the following tick shot() fires and stage returns
				// to 0.
				if (stage <= threshold) {
					stage++;

					// With threshold 16, stages 10, 12 and 14 beep, then stages 15, 16 and 17 beep
					// on every tick. Index 2 never vibrates.
					if (stage >= (threshold-6) && stage <= (threshold-2)) {
						if ((stage % 2) == 0)
							playSoundNoVibrate(2);
					} else if (stage >= (threshold-2)) {
						playSoundNoVibrate(2);
					}
				} else {
					shot();
					stage = 0;
				}
			}

			// Every live tick redraws, so the bar, colour and faces follow stage.
			demoView.invalidate();
		}

		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		// onSensorChanged
		// ------------------------------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onSensorChanged(int sensor, float[] values) {
			// ischange becomes true when any axis has moved more than SHAKE_THRESHOLD since the
			// previous reading.
			boolean ischange = false;

			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				realAccX = values[SensorManager.DATA_X];
				realAccY = values[SensorManager.DATA_Y];
				realAccZ = values[SensorManager.DATA_Z];

				if(bCheck){
					if(Math.abs(realAccX - lastAccX) > SHAKE_THRESHOLD || Math.abs(realAccY - lastAccY) > SHAKE_THRESHOLD ||
						Math.abs(realAccZ - lastAccZ) > SHAKE_THRESHOLD) {
						ischange = true;
					}
				}
				else{
					bCheck = true;
				}

				// In review, the first shake fixes the file name and announces the save, and
				// onTick performs it; later shakes are ignored until the flags are reset.
				if (bShot) {
					if (ischange && !bShotShakeCheck) {
						bShotShakeCheck = true;

						SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
						filename = "StableCamera" + sdf.format(new Date()) + ".jpg";
						Toast.makeText(getApplicationContext(), getString(R.string.file_saving)
							+ getString(R.string.savefile) + filename, Toast.LENGTH_SHORT).show();

						playSound(1);
					}
				} else if (bSetting) {
				} else {
					// In live mode a shake before threshold restarts the count; once stage reaches
					// threshold, movement no longer stops the shot.
					if (stage < threshold) {
						if (ischange) {
							stage = 0;
							demoView.invalidate();
						}
					} else {
						if (stage < threshold*1.5) {
						}
					}
				}

				// Readings are stored every time, so each shake is measured against the previous
				// sample rather than a fixed baseline.
				lastAccX = realAccX;
				lastAccY = realAccY;
				lastAccZ = realAccZ;
			}
		}
		// ------------------------------------------------------------------------------------------------
		// onAccuracyChanged
		// ------------------------------------------------------------------------------------------------
		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	}
	// ------------------------------------------------------------------------------------------------
	// shot
	// ------------------------------------------------------------------------------------------------
	private void shot() {
		// bShot is set first, which stops the preview callback from replacing bitmap_take and
		// switches drawing and ticks to review.
		bShot = true;

		// The hint shows on every call, including one that returns early below.
		if (!bAutoSave) {
			Toast.makeText(getApplicationContext(), getString(R.string.shake_to_save), Toast.LENGTH_SHORT).show();
		}
		// A capture that is already pending is not requested again.
		if (bShotCheck) {
			return;
		}
		// Without a camera no capture is requested, and review opens on the last preview frame
		// held in bitmap_take.
		if (camera != null) {
			bShotCheck = true;
			try {
				// The preview is restarted with the surface callback and type set again before
				// takePicture, which later delivers the JPEG to pic_callback.
				camera.stopPreview();
				preview.mHolder.addCallback(preview);
				preview.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				camera.startPreview();
				camera.takePicture(null, null, pic_callback);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void shot2() {
		// Shutter sound at index 0, which never vibrates.
		playSoundNoVibrate(0);
		demoView.invalidate();

		// Auto save writes the picture and relaunches at once; otherwise review waits for save,
		// share, back or a shake.
		if (bAutoSave) {
			savePhoto();
		} else {
			stage = 0;
		}
	}

	// step to the next color effect the camera supports
	private void setFilter() {
		// Advances filterInd cyclically through the nine effects until the camera supports one,
		// then applies it. With none, mono and sepia supported, starting from 0 it passes 1 and 2
		// and stops at 3, mono.
		if (cameraParameters == null && camera != null) {
			cameraParameters = camera.getParameters();
		}

		boolean bExit = false;
		do {
			filterInd += 1;
			if (filterInd >= 9) {
				filterInd = 0;
			}

			if (cameraParameters == null && camera != null) {
				cameraParameters = camera.getParameters();
			}

			// Without parameters or an effects list it stops with a toast, leaving filterInd
			// advanced by one.
			if (cameraParameters == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
				return;
			}

			if (supportColorEffects == null) {
				supportColorEffects = cameraParameters.getSupportedColorEffects();
			}
			if (supportColorEffects == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
				return;
			}

			switch (filterInd) {
				case 0:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_NONE) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
					}
					break;
				case 1:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_AQUA) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
					}
					break;
				case 2:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_BLACKBOARD) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
					}
					break;
				case 3:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_MONO) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_MONO);
					}
					break;
				case 4:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_NEGATIVE) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
					}
					break;
				case 5:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_POSTERIZE) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
					}
					break;
				case 6:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_SEPIA) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
					}
					break;
				case 7:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_SOLARIZE) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
					}
					break;
				case 8:
					bExit = (supportColorEffects.indexOf(Camera.Parameters.EFFECT_WHITEBOARD) != -1);
					if (bExit) {
						cameraParameters.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
					}
					break;
				default:
					break;
			}
		} while (!bExit || cameraParameters.getColorEffect() == null);

		// The toast names the effect that was selected.
		switch (filterInd) {
			case 0:
				Toast.makeText(getApplicationContext(), getString(R.string.no_filter), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), getString(R.string.aqua), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(getApplicationContext(), getString(R.string.blackboard), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), getString(R.string.mono), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), getString(R.string.negative), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), getString(R.string.posterize), Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), getString(R.string.sepia), Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(getApplicationContext(), getString(R.string.solarize), Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(getApplicationContext(), getString(R.string.whiteboard), Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getApplicationContext(), getString(R.string.no_filter), Toast.LENGTH_SHORT).show();
				break;
		}

		// The chosen effect reaches the camera only through setParameters; a failure shows a
		// toast, while filterInd keeps the new value.
		try {
			if (camera != null && cameraParameters != null) {
				camera.setParameters(cameraParameters);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.set_filter_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Gives the shared spinner a fresh adapter over _array and preselects _ind, which must be a
	 * valid index into that array.
	 */
	private void setSpinnerSource(String[] _array, int _ind) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, _array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_source.setAdapter(adapter);
		spinner_source.setSelection(_ind);
		adapter.notifyDataSetChanged();
	}

	// pick the widest preview size with the picture's aspect ratio that is not wider than the picture
	private void setPreviewSize() {
		// Ratios are compared with exact float equality: 1440/1080 and 4000/3000 both round to the
		// same float for 4/3, so they match. For a 4000x3000 picture with previews 1920x1080,
		// 1440x1080 and 640x480 this picks 1440x1080; with no match, index stays 0, the first
		// reported preview size.
		float picture_ratio = (float)pictureSizeWidth[pictureSizeInd] / (float)pictureSizeHeight[pictureSizeInd];
		int preview_width = 0;
		int index = 0;

		for (int i = 0; i < previewSizeWidth.length; ++i) {
			float ratio = (float)previewSizeWidth[i] / (float)previewSizeHeight[i];
			if (ratio == picture_ratio) {
				if (previewSizeWidth[i] > preview_width &&
					previewSizeWidth[i] <= pictureSizeWidth[pictureSizeInd]) {
					preview_width = previewSizeWidth[i];
					index = i;
				}
			}
		}

		// Only edits the cached parameters; the caller applies them with setParameters.
		cameraParameters.setPreviewSize(previewSizeWidth[index], previewSizeHeight[index]);
	}

	/**
	 * Assigned in onCreate, because it refers to shot2 and the activity's fields.
	 */
	private Camera.PictureCallback pic_callback;

	/**
	 * Runs for each preview frame; outside review it turns the frame into bitmap_take, so a
	 * picture exists even before takePicture returns or when it is not called.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] _data, Camera _camera) {
			// Format and size come from the cached parameters, so they must match what was last
			// applied to the camera.
			int preview_format = cameraParameters.getPreviewFormat();

			if (bShot) {
			} else {
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}

				// BitmapFactory cannot decode raw YUV frames, so these are first compressed to
				// JPEG at quality 80 and then decoded.
				if (preview_format == ImageFormat.NV21 ||
					preview_format == ImageFormat.YUY2 ||
					preview_format == ImageFormat.NV16) {
					int w = cameraParameters.getPreviewSize().width;
					int h = cameraParameters.getPreviewSize().height;

					YuvImage yuv_img = new YuvImage(_data, preview_format, w, h, null);
					Rect rect = new Rect(0, 0, w, h);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					yuv_img.compressToJpeg(rect, 80, baos);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap_take = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap_take = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);
				}

				if (bitmap_take != null) {
					width_take = bitmap_take.getWidth();
					height_take = bitmap_take.getHeight();

					// Front camera frames are mirrored so that the preview image and the captured
					// picture match.
					if (bFrontCamera) {
						Matrix mtx = new Matrix();
						mtx.preScale(-1f, 1f);
						bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0, width_take, height_take, mtx, false);
					}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key restarts a countdown not yet past threshold.
		if (stage <= threshold) {
			stage = 0;
		}

		// Back first leaves review, restarting the preview without a relaunch, or closes settings;
		// only from live mode does it ask whether to exit.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if (bShot) {
				if (camera != null) {
					camera.startPreview();
				}
				bShot = false;

				return true;
			} else if (bSetting) {
				stage = 0;
				bSetting = false;

				return true;
			}

			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage(getString(R.string.exitMessage));
			dlg.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (stage <= threshold) {
							stage = 0;
						}

						finish();
					}
				});
			dlg.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (stage <= threshold) {
							stage = 0;
						}
					}
				});
			dlg.show();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void savePhoto() {
		// The name is StableCamera followed by ten digits for month, day, hour, minute and second;
		// the picture is then saved, announced and the activity relaunched.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		filename = "StableCamera" + sdf.format(new Date()) + ".jpg";
		save();
		Toast.makeText(getApplicationContext(), getString(R.string.savefile) + filename, Toast.LENGTH_SHORT).show();

		restart();
	}

	/**
	 * Shared end point for save, discard and a closed interstitial; it releases the camera and
	 * relaunches the activity.
	 */
	private void restart() {
		delete();
	}

	/**
	 * Vibration follows bVibrate on its own and skips indices 0 and 2; sound then plays only when
	 * bSound is true.
	 */
	private void playSound(int _ind) {
		if (bVibrate) {
			if (_ind != 2 && _ind != 0) {
				vibrator.vibrate(VIBRATE_TIME);
			}
		}
		if (!bSound) {
			return;
		}

		// Only one player is held: the previous one is stopped and released before the next clip
		// is created.
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}

		switch (_ind) {
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
				break;
			case 0:
			default:
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
				break;
		}

		// MediaPlayer.create returns null when the clip cannot be prepared, so start is guarded.
		if (mpSound != null) {
			mpSound.start();
		}
	}

	/**
	 * Behaves exactly as playSound for every index; the countdown and shutter pass 2 and 0, which
	 * never vibrate.
	 */
	private void playSoundNoVibrate(int _ind) {
		if (bVibrate) {
			if (_ind != 2 && _ind != 0) {
				vibrator.vibrate(VIBRATE_TIME);
			}
		}
		if (!bSound) {
			return;
		}

		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}

		switch (_ind) {
			case 1:
				mpSound = MediaPlayer.create(this, R.raw.click);
				break;
			case 2:
				mpSound = MediaPlayer.create(this, R.raw.deleteme);
				break;
			case 3:
				mpSound = MediaPlayer.create(this, R.raw.rotate2);
				break;
			case 0:
			default:
				mpSound = MediaPlayer.create(this, R.raw.cameraclick);
				break;
		}

		if (mpSound != null) {
			mpSound.start();
		}
	}

	/* ****************************************************************
 	 *  class Preview
	 * ****************************************************************/
	// ************************************************
	// class : Preview
	// ************************************************
	@SuppressWarnings("deprecation")
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Holder of this surface; shot() re-adds the callback and sets its type again before each
		 * capture.
		 */
		SurfaceHolder mHolder;

		/**
		 * Registers for surface events; SURFACE_TYPE_PUSH_BUFFERS was required for camera preview
		 * on older platforms and is ignored by newer ones.
		 */
		Preview(Context context) {
			super(context);
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// ************************************************
		// method : surfaceCreated
		// description : create surface
		// ************************************************
		public void surfaceCreated(SurfaceHolder holder) {
			// The camera is opened once per surface: the front one when bFrontCamera is set,
			// otherwise the default camera.
			if (camera == null) {
				if (bFrontCamera) {
					try {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} catch (Exception e) {
						// When the front camera fails, false is stored and the activity
						// relaunches, so the next instance opens the default camera.
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();

						SharedPreferences sp_test = getSharedPreferences(PREF, MODE_PRIVATE);
						sp_test.edit().putString(PREF_FRONTCAMERA, "false").commit();

						if (camera != null) {
							camera.setPreviewCallback(null);
							camera.release();
							camera = null;
						}

						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				} else {
					try {
						// When the default camera fails, the activity finishes.
						camera = Camera.open();
					} catch (Exception e) {
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
						finish();
					}
				}

				// The display and the per-frame callback are attached only when a camera is open;
				// the preview itself starts in surfaceChanged.
				if (camera == null || holder == null) {

				} else {
					try {
						camera.setPreviewDisplay(holder);
						camera.setPreviewCallback(previewCallback);
					} catch (IOException exception) {
						camera.release();
						camera = null;
						Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}
		// ************************************************
		// method : surfaceDestroyed
		// ************************************************
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here frees the camera whenever the surface goes away, as when the activity
			// stops.
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
		// ************************************************
		// method : surfaceChanged
		// ************************************************
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// Target height-to-width ratio of the usable area, for example 930 / 1920 = 0.484.
			float ideal_ratio = (float)screenHeight / (float)screenWidth;

			if (camera != null) {
				// Parameters are re-read and cached for the buttons and callbacks that use them
				// later.
				cameraParameters = camera.getParameters();

				List<Camera.Size> pictureSize = cameraParameters.getSupportedPictureSizes();
				if (pictureSize != null) {
					pictureSizeNum = pictureSize.size();
					pictureSizeWidth = new int[pictureSizeNum];
					pictureSizeHeight = new int[pictureSizeNum];
					pictureSizeStr = new String[pictureSizeNum];
					for (int i = 0; i < pictureSizeNum; i++) {
						pictureSizeWidth[i] = pictureSize.get(i).width;
						pictureSizeHeight[i] = pictureSize.get(i).height;
						pictureSizeStr[i] = String.valueOf(pictureSizeWidth[i]) + "x"
									+ String.valueOf(pictureSizeHeight[i]);
					}
					// sort from largest to smallest (by width + height)
					for (int i = 0; i < pictureSizeNum - 1; i++) {
						// Pairwise exchange sort by width plus height, largest first; each swap
						// moves the width, height and label together so the arrays stay aligned.
						for (int j = i + 1; j < pictureSizeNum; j++) {
							if ((pictureSizeWidth[i] + pictureSizeHeight[i]) < (pictureSizeWidth[j] + pictureSizeHeight[j])) {
								int temp = pictureSizeWidth[i];
								pictureSizeWidth[i] = pictureSizeWidth[j];
								pictureSizeWidth[j] = temp;
								temp = pictureSizeHeight[i];
								pictureSizeHeight[i] = pictureSizeHeight[j];
								pictureSizeHeight[j] = temp;
								String str_temp = pictureSizeStr[i];
								pictureSizeStr[i] = pictureSizeStr[j];
								pictureSizeStr[j] = str_temp;
							}
						}
					}

					// Keeps up to half as many candidates as sizes, ordered by width plus height,
					// among sizes of at most MAX_PIC_SIZE pixels, scanning the camera's list from
					// its second entry. For 4000x3000, 3264x2448, 1920x1080, 1280x720, 640x480 and
					// 320x240 the three slots hold 3264x2448, 1920x1080 and 1280x720.
					int[] cand_width = new int[pictureSize.size()/2];
					for (int i = 0; i < cand_width.length; i++) {
						cand_width[i] = -1;
					}
					int[] cand_width_ind = new int[pictureSize.size()/2];
					for (int i = 0; i < cand_width_ind.length; i++) {
						cand_width_ind[i] = -1;
					}
					for (int i = 1; i < pictureSize.size(); i++) {
						for (int j = 0; j < cand_width.length; j++) {
							if ((pictureSize.get(i).width + pictureSize.get(i).height >= cand_width[j]) &&
								(pictureSize.get(i).width * pictureSize.get(i).height <= MAX_PIC_SIZE)) {
								// Inserting at j shifts the later candidates down one place and
								// drops the last one.
								for (int k = cand_width.length - 1; k > j; k--) {
									cand_width[k] = cand_width[k - 1];
									cand_width_ind[k] = cand_width_ind[k - 1];
								}
								cand_width_ind[j] = i;
								cand_width[j] = pictureSize.get(i).width + pictureSize.get(i).height;
								break;
							}
						}
					}

					// Picks, from the second candidate on, the size whose height/width is closest
					// to ideal_ratio, and ties keep the earlier one. In the example 1920x1080 and
					// 1280x720 both differ from 0.484 by 0.078, so 1920x1080 wins; with no
					// candidate, ret stays 0, the camera's first size.
					int ret = 0;
					float temp_v = 9999;
					for (int i = 1; i < cand_width.length; i++) {
						if (cand_width_ind[i] != -1 &&
							temp_v > Math.abs((float)pictureSize.get(cand_width_ind[i]).height / (float)pictureSize.get(cand_width_ind[i]).width - ideal_ratio)) {
							temp_v = Math.abs((float) pictureSize.get(cand_width_ind[i]).height / (float) pictureSize.get(cand_width_ind[i]).width - ideal_ratio);
							ret = cand_width_ind[i];
						}
					}

					Camera.Size candTemp = pictureSize.get(ret);
					highWidth = candTemp.width;
					highHeight = candTemp.height;

					// Finds the chosen size in the sorted arrays, index 2 in the example.
					int ind = 0;
					for (int i = 0; i < pictureSizeNum; i++) {
						if (highWidth == pictureSizeWidth[i] && highHeight == pictureSizeHeight[i]) {
							ind = i;
							break;
						}
					}
					// The default applies when nothing is stored or when the stored index is
					// beyond this camera's list.
					if (pictureSizeInd == -1) {
						pictureSizeInd = ind;
					}
					if (pictureSizeInd >= pictureSizeNum) {
						pictureSizeInd = ind;
					}
					// Set here and applied by the setParameters call below.
					cameraParameters.setPictureSize(pictureSizeWidth[pictureSizeInd], pictureSizeHeight[pictureSizeInd]);
				}
				// Preview sizes are copied in reported order for setPreviewSize to search.
				List<Camera.Size> previewSize = cameraParameters.getSupportedPreviewSizes();
				if (previewSize != null) {
					previewSizeWidth = new int[previewSize.size()];
					previewSizeHeight = new int[previewSize.size()];
					for (int i = 0; i < previewSize.size(); i++) {
						previewSizeWidth[i] = previewSize.get(i).width;
						previewSizeHeight[i] = previewSize.get(i).height;
					}
					// Ranks preview candidates and a closest-ratio ret the same way as the picture
					// sizes above.
					int[] cand_width = new int[previewSize.size()/2];
					for (int i = 0; i < cand_width.length; i++) {
						cand_width[i] = -1;
					}
					int[] cand_width_ind = new int[previewSize.size()/2];
					for (int i = 0; i < cand_width_ind.length; i++) {
						cand_width_ind[i] = -1;
					}
					for (int i = 1; i < previewSize.size(); i++) {
						for (int j = 0; j < cand_width.length; j++) {
							if ((previewSize.get(i).width + previewSize.get(i).height >= cand_width[j]) &&
								(previewSize.get(i).width * previewSize.get(i).height <= MAX_PIC_SIZE)) {
								for (int k = cand_width.length - 1; k > j; k--) {
									cand_width[k] = cand_width[k - 1];
									cand_width_ind[k] = cand_width_ind[k - 1];
								}
								cand_width_ind[j] = i;
								cand_width[j] = previewSize.get(i).width + previewSize.get(i).height;
								break;
							}
						}
					}

					int ret = 0;
					float temp_v = 9999;
					for (int i = 1; i < cand_width.length; i++) {
						if (cand_width_ind[i] != -1 &&
							temp_v > Math.abs((float)previewSize.get(cand_width_ind[i]).height / (float)previewSize.get(cand_width_ind[i]).width - ideal_ratio)) {
							temp_v = Math.abs((float) previewSize.get(cand_width_ind[i]).height / (float) previewSize.get(cand_width_ind[i]).width - ideal_ratio);
							ret = cand_width_ind[i];
						}
					}

					// Chooses the preview size whose aspect ratio matches the selected picture
					// size.
					setPreviewSize();
				}
				// Cached for setFilter.
				supportColorEffects = cameraParameters.getSupportedColorEffects();
				// Applies the picture size, preview size and any earlier edits in one call, before
				// the preview starts.
				camera.setParameters(cameraParameters);
				try {
					camera.startPreview();
					if (camera == null) {
						return;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_camera), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				// Starts a single focus pass; cameras that cannot focus throw here, and that is
				// ignored.
				try {
					camera.autoFocus(null);
				} catch (Exception e) {
				}
			}
		}
	}

	private void save() {
		try {
			// Writes bitmap_take as a quality 100 JPEG to folder/filename, then registers the file
			// with the media store. filename must be set first; any failure, including a missing
			// picture, shows the error toast.
			File file = new File(folder.toString(), filename);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bitmap_take.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			// The canonical path is what the media store row records as the file location.
			addImageToGallery(file.getCanonicalPath(), this);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_savefile), Toast.LENGTH_SHORT).show();
		}
	}

	// release the camera and relaunch this activity
	private void delete() {
		// The camera is released before the relaunch so the new instance can open it; bShot is
		// then cleared on this instance.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}

		// The relaunch reuses this activity's own intent, finishing this instance first.
		Intent intent = getIntent();
		if (intent == null) {

		} else {
			finish();
			startActivity(intent);
		}

		bShot = false;
	}

	/**
	 * Inserts a media store row that points at the file by its path, with the current time as the
	 * date taken and a JPEG MIME type.
	 */
	public static void addImageToGallery(final String _filepath, final Context _context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, _filepath);
		_context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
						String permissions[], int[] grantResults) {
		// Each case checks only the first result, which for the onCreate request is CAMERA. On
		// grant a new instance replaces this one, which skipped creating the Preview.
		switch (requestCode) {
			case CAMERA_PERMISSION:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(this, StableCamera.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(this, getString(R.string.grant), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			// The other request codes relaunch without finishing this instance; a denial finishes
			// it.
			case LOCATION_PERMISSION:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(this, StableCamera.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.grant), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case WRITE_PERMISSION:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(this, StableCamera.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.grant), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			case AUDIO_PERMISSION:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(this, StableCamera.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, getString(R.string.grant), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
		}
	}

	public void displayInterstitial() {
		// Shows the interstitial only once it has loaded; otherwise the call does nothing and the
		// resume count moves on.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

}
