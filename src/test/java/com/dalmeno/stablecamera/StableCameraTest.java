/*
 * Drives the camera screen end to end under Robolectric, on a landscape 640x360 dp screen, with
 * the JPEG-producing camera shadow. setUp prepares the device and marks the intro as already seen.
 * Each test then launches the activity and acts as a user or the sensors would: taps at icon spots
 * read from the activity's own fields, key presses, accelerometer readings, and main-looper time
 * in 250 ms ticks. Results are read from private fields, stored preferences, toasts, recorded
 * sounds, started intents and files in the StableCamera folder.
 */
package com.dalmeno.stablecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics makes bitmaps really encode and decode, which the JPEG size checks rely on. The
 * qualifiers fix the screen size the tap spots are derived from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land", shadows = Device.JpegCamera.class)
public class StableCameraTest {
	Application app;
	ActivityController<StableCamera> controller;
	StableCamera activity;
	/**
	 * The folder pictures are saved to, the same path showPicture reads first.
	 */
	File folder;

	@Before
	public void setUp() {
		// host runs before any launch so the permissions, cameras and sensor already exist.
		app = Device.host();
		// commit writes synchronously, so the intro flag is stored before launch reads it. Tests
		// that need the intro clear the preferences again.
		prefs().edit().putString("STABLECAMERA_INTRODUCTION", "false").commit();
		folder = new File(Environment.getExternalStorageDirectory(), "StableCamera");
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences(StableCamera.PREF, Context.MODE_PRIVATE);
	}

	void launch() throws Exception {
		controller = Device.launch(app);
		activity = controller.get();
	}

	<T> T field(String name) {
		// The caller picks the type, so asking for the wrong T fails only at the cast in the
		// caller.
		return ReflectionHelpers.getField(activity, name);
	}

	int stage() {
		return this.<Integer>field("stage");
	}

	/** ACTION_DOWN on the drawing view at a spot calParameter computed, e.g. "shot" for shotX, shotY. */
	void tap(String spot) {
		// For example, tap("shot") reads shotX and shotY, so the name must match both fields. The
		// touch lands 2 px right of and below that point.
		tapAt(this.<Integer>field(spot + "X") + 2, this.<Integer>field(spot + "Y") + 2);
	}

	void tapAt(float x, float y) {
		ViewGroup layout = activity.findViewById(R.id.DrawLayout);
		// The layout's first child gets a lone ACTION_DOWN at event time 0, with no ACTION_UP
		// after it.
		layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** A spot on no icon, on the main screen and in the settings panel alike. */
	void tapFree() {
		// The screen centre, used as the spot with no icon.
		tapAt(this.<Integer>field("screenWidth") / 2, this.<Integer>field("screenHeight") / 2);
	}

	void ticks(int n) {
		// One tick is 250 ms, so the default threshold of 16 takes ticks(16), four seconds. Every
		// timer task that falls due in that time runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250L * n));
	}

	void accelerate(float x, float y, float z) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Goes to every registered listener, so an activity that has unregistered gets nothing.
		shadowOf(sm).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build());
	}

	void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void key(int keyCode) {
		// Calls onKeyDown directly, skipping dispatch, so only the activity's own key handling is
		// exercised.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	String text(int id) {
		return app.getString(id);
	}

	String lastToast() {
		List<String> toasts = Device.toasts();
		// Null when no toast has been shown yet.
		return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
	}

	int lastSound() {
		// Throws an index error if no sound has been recorded.
		return Device.played.get(Device.played.size() - 1);
	}

	/** The opened camera's parameters: ShadowCamera keeps one object per camera id, as the app holds it. */
	static Camera.Parameters parameters() {
		return Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters();
	}

	void assertRelaunched() {
		// A save, delete or camera switch must both finish this screen and start StableCamera
		// again; both halves are checked.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StableCamera.class.getName(), next.getComponent().getClassName());
	}

	/** The one saved StableCameraMMddHHmmss.jpg, checked as a JPEG of the camera's picture. */
	File assertSavedPicture() {
		// \d{10} matches the MMddHHmmss stamp, so StableCameraShare.jpg and other names are not
		// counted.
		File[] files = folder.listFiles((dir, name) -> name.matches("StableCamera\\d{10}\\.jpg"));
		assertEquals(1, files.length);
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		// 64x48 is exactly what JpegCamera hands over, so any resize or re-crop during saving
		// fails here.
		assertEquals(64, saved.getWidth());
		assertEquals(48, saved.getHeight());
		return files[0];
	}

	// ---------------------------------------------------------------- open the camera screen

	@Test
	public void launcherOpensCameraScreen() throws Exception {
		launch();
		assertTrue(((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0) instanceof SurfaceView);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.DrawLayout)).getChildCount());
		assertNotNull(activity.findViewById(R.id.adView));
		// With no stored choice the front camera, id 1, is opened.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// Robolectric's sizes: 320x240, 640x480, 800x600 pictures and 320x240, 640x480 previews.
		assertEquals(320, parameters().getPictureSize().width);
		assertEquals(240, parameters().getPreviewSize().height);
	}

	@Test
	public void storedBackCameraIsOpened() throws Exception {
		prefs().edit().putString("STABLECAMERA_FRONTCAMERA", "false").commit();
		launch();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
	}

	/** surfaceChanged with the sizes of its own comments' example, and a stored index. */
	@Test
	public void pictureAndPreviewSizeChoice() throws Exception {
		// Editing camera 1's parameters before launch gives the app these lists, because the
		// shadow keeps one Parameters object per camera id.
		Camera.Parameters p = Camera.open(1).getParameters();
		p.set("picture-size-values", "4000x3000,3264x2448,1920x1080,640x480");
		p.set("preview-size-values", "1920x1080,1440x1080,640x480");
		launch();
		assertEquals(1920, p.getPictureSize().width);
		assertEquals(1080, p.getPictureSize().height);
		assertEquals(1920, p.getPreviewSize().width);
		// 1920x1080 is the third picture size in the list, so the index is 2.
		assertEquals(2, (int) this.<Integer>field("pictureSizeInd"));

		// Stored index 0 picks 4000x3000, and the preview then follows that 4:3 ratio rather than
		// 16:9.
		prefs().edit().putString("STABLECAMERA_RESOLUTION", "0").commit();
		launch();
		assertEquals(4000, p.getPictureSize().width);
		assertEquals(1440, p.getPreviewSize().width);	// the widest 4:3 preview

		prefs().edit().putString("STABLECAMERA_RESOLUTION", "9").commit();
		launch();
		assertEquals(1920, p.getPictureSize().width);	// past the end: the computed size
	}

	// ---------------------------------------------------------------- permission request

	@Test
	public void permissionRequestAndAnswers() throws Exception {
		// With both permissions denied, the launch asks for them instead of building a preview.
		shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.preview)).getChildCount());
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { android.Manifest.permission.CAMERA,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked);

		// The camera-less instance still reviews a shot; the back key leaves review without a camera.
		tap("shot");
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(field("bShot"));

		// 0 is PERMISSION_GRANTED, so granting both relaunches the activity to set the camera up.
		// -1, denied, gives a toast and finishes without relaunching.
		activity.onRequestPermissionsResult(1, asked, new int[] { 0, 0 });
		assertEquals(StableCamera.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		launch();
		activity.onRequestPermissionsResult(1, asked, new int[] { -1, -1 });
		assertEquals(text(R.string.grant), lastToast());
		assertTrue(activity.isFinishing());
	}

	// ---------------------------------------------------------------- the intro

	@Test
	public void firstStartShowsIntroUntilCancelled() throws Exception {
		// Clearing the preferences removes setUp's intro flag, so this launch counts as a first
		// start.
		prefs().edit().clear().commit();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.showIntro), shadowOf(dialog).getMessage());
		assertTrue(field("bIntro"));
		assertEquals(0, (int) this.<Integer>field("introStage"));

		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(field("bIntro"));
		assertEquals("false", prefs().getString("STABLECAMERA_INTRODUCTION", null));
		assertEquals(text(R.string.intro_msg), lastToast());

		// The shown-dialog list still holds only the first start's dialog, so this launch opened
		// none.
		launch();
		assertFalse(field("bIntro"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void firstStartIntroOkKeepsPages() throws Exception {
		prefs().edit().clear().commit();
		launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(field("bIntro"));
		// 20 ticks is five seconds, past the default four-second threshold.
		ticks(20);
		assertEquals(0, stage());	// the countdown waits for the intro
	}

	@Test
	public void introPagesStepAndEndOnce() throws Exception {
		prefs().edit().clear().commit();
		launch();
		// prev on page 0 stays at 0; next, next, prev ends on page 1.
		tap("prev");
		assertEquals(0, (int) this.<Integer>field("introStage"));
		tap("next");
		tap("next");
		tap("prev");
		assertEquals(1, (int) this.<Integer>field("introStage"));
		// From page 1, two nexts reach page 3 with the intro still shown, and one more ends it, so
		// there are four pages, 0 to 3.
		tap("next");
		tap("next");
		assertTrue(field("bIntro"));
		tap("next");
		assertFalse(field("bIntro"));
		assertEquals("false", prefs().getString("STABLECAMERA_INTRODUCTION", null));
		// The intro_msg toast is the only toast so far.
		assertEquals(Collections.singletonList(text(R.string.intro_msg)), Device.toasts());

		// settings -> intro shows the pages again from page 0; skip ends them, no second toast
		tap("setting");
		tap("showIntro");
		assertTrue(field("bIntro"));
		assertEquals(0, (int) this.<Integer>field("introStage"));
		tap("skip");
		assertFalse(field("bIntro"));
		assertEquals(1, Device.toasts().size());
	}

	// ---------------------------------------------------------------- the countdown

	@Test
	public void countdownTakesPictureForReview() throws Exception {
		launch();	// the first tick comes as the timer starts
		// The launch tick leaves stage 1, so 16 more ticks reach 17 with no picture yet.
		ticks(16);
		assertEquals(17, stage());	// threshold 16 for the default 4 s
		assertFalse(field("bShot"));
		assertTrue(Device.played.contains(R.raw.deleteme));
		// The next tick takes the picture, enters review and puts the stage back to 0.
		ticks(1);
		assertTrue(field("bShot"));
		assertEquals(text(R.string.shake_to_save), lastToast());
		assertEquals(64, ((Bitmap) field("bitmap_take")).getWidth());
		assertEquals(R.raw.cameraclick, lastSound());
		assertEquals(0, stage());
	}

	/** Timer index 0: countdown sounds on stages 2, 4, 6, 7, 8, 9 and the shot on the 10th tick. */
	@Test
	public void countdownStagesAndShotTickPerTimer() throws Exception {
		prefs().edit().putString("STABLECAMERA_TIMER", "0").commit();
		launch();
		// Index 0 is 8 ticks, two seconds at 250 ms each.
		assertEquals(8, (int) this.<Integer>field("threshold"));
		assertEquals(1, stage());
		assertTrue(Device.played.isEmpty());
		for (int tick = 2; tick <= 9; tick++) {
			// Each tick is checked alone: the played count must grow by exactly one on a sounding
			// stage and stay put on the others.
			int before = Device.played.size();
			ticks(1);
			assertEquals(tick, stage());
			boolean sounded = tick == 2 || tick == 4 || tick >= 6;
			assertEquals("tick " + tick, sounded ? before + 1 : before, Device.played.size());
		}
		assertFalse(field("bShot"));
		// Stage 9 is threshold 8 plus 1 and takes no picture; the 10th tick does, as stage 17 and
		// the 18th tick do for threshold 16.
		ticks(1);
		assertTrue(field("bShot"));

		prefs().edit().putString("STABLECAMERA_TIMER", "2").commit();
		launch();
		// Index 2 is 24 ticks, six seconds.
		assertEquals(24, (int) this.<Integer>field("threshold"));
		prefs().edit().putString("STABLECAMERA_TIMER", "7").commit();
		launch();
		assertEquals(8, (int) this.<Integer>field("threshold"));	// unknown index
	}

	@Test
	public void barColourAndHeightFollowCountdown() throws Exception {
		prefs().edit().putString("STABLECAMERA_TIMER", "0").commit();
		launch();
		int lineHeight = field("lineHeight");
		// Stage is set directly, so no timer runs between checks. With threshold 8, stage 4 is
		// halfway: 3 + (230 - 3) * 4 / 8 = 3 + 113 = 116 in integer division, and the height is
		// half of lineHeight.
		ReflectionHelpers.setField(activity, "stage", 4);
		assertEquals(116, colour(3, 230));
		assertEquals(lineHeight * 4 / 8, height());
		ReflectionHelpers.setField(activity, "stage", 0);
		assertEquals(3, colour(3, 230));
		assertEquals(0, height());
		// Stage 9 is past the threshold, yet it gives the end colour and the full lineHeight, not
		// 9/8 of it.
		ReflectionHelpers.setField(activity, "stage", 9);
		assertEquals(230, colour(3, 230));
		assertEquals(lineHeight, height());
	}

	int colour(int start, int end) {
		// Calls the private getColor(int, int) by reflection with the start and end values.
		return ReflectionHelpers.callInstanceMethod(activity, "getColor",
			ReflectionHelpers.ClassParameter.from(int.class, start), ReflectionHelpers.ClassParameter.from(int.class, end));
	}

	int height() {
		// Calls the private no-argument getLineHeight by reflection.
		return ReflectionHelpers.callInstanceMethod(activity, "getLineHeight");
	}

	/** A change above 2 on one axis restarts the countdown before the threshold, not after. */
	@Test
	public void holdingStillKeepsCountdown() throws Exception {
		launch();
		// The first reading sets the baseline; four ticks from stage 1 give stage 5.
		accelerate(0, 0, 9.8f);
		ticks(4);
		accelerate(2, -2, 7.8f);	// exactly 2 on each axis: still
		assertEquals(5, stage());
		accelerate(2, -2, 10.3f);	// 2.5 on z
		assertEquals(0, stage());
		ticks(3);
		// The reset left stage 0 and three ticks moved it on; volume up restarts it again.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, stage());
		ticks(16);
		// At stage 16, the threshold itself, even a jolt of 7 on x and 11 on y leaves the count
		// alone.
		accelerate(9, 9, 9);
		assertEquals(16, stage());

		// A paused screen stops listening; resuming listens again.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		ticks(2);
		controller.pause();
		// Not heard while paused, so the stage stays at 2 despite this large change.
		accelerate(0, 0, 0);
		assertEquals(2, stage());
		controller.resume();
		ticks(1);
		// The (0,0,0) reading was never seen, so this one is compared with (9,9,9); it is 9 off on
		// x and restarts the count.
		accelerate(0, 0, 9.8f);
		assertEquals(0, stage());
	}

	@Test
	public void tapOnFreeSpotPausesAndFadesIcon() throws Exception {
		launch();
		ticks(3);
		tapFree();
		assertTrue(field("bPause"));
		assertEquals("true", prefs().getString("STABLECAMERA_PAUSE", null));
		assertEquals(0, stage());
		// The centre icon's alpha falls by 90 per tick: 255, then 165, then 75 and -15 after two
		// more.
		assertEquals(255, (int) this.<Integer>field("centerStartAlpha"));
		ticks(1);
		assertEquals(165, (int) this.<Integer>field("centerStartAlpha"));
		ticks(2);
		assertEquals(-15, (int) this.<Integer>field("centerStartAlpha"));
		assertEquals(0, stage());

		// A second free tap resumes from stage 0, so two ticks give stage 2.
		tapFree();
		assertFalse(field("bPause"));
		assertEquals("false", prefs().getString("STABLECAMERA_PAUSE", null));
		ticks(2);
		assertEquals(2, stage());
	}

	@Test
	public void shutterButtonShootsAtOnce() throws Exception {
		launch();
		// The shutter icon skips the countdown and goes straight to review.
		tap("shot");
		assertTrue(field("bShot"));
		assertEquals(64, ((Bitmap) field("bitmap_take")).getWidth());
		assertEquals(text(R.string.shake_to_save), lastToast());
	}

	// ---------------------------------------------------------------- review

	@Test
	public void shakeInReviewSavesAndRelaunches() throws Exception {
		launch();
		// Baseline reading, so the later jolt is measured against it.
		accelerate(0, 0, 9.8f);
		tap("shot");
		// 5 on x is above the limit of 2; in review, that saves the picture instead of restarting
		// the count.
		accelerate(5, 0, 9.8f);
		String name = field("filename");
		assertEquals(text(R.string.file_saving) + text(R.string.savefile) + name, lastToast());
		// The save completes two ticks later, not one: after one tick the screen is still running,
		// after two the file exists and the relaunch has started.
		ticks(1);
		assertFalse(activity.isFinishing());
		ticks(1);
		File saved = assertSavedPicture();
		assertEquals(name, saved.getName());
		// The picture is also registered in the media store, with its canonical path as DATA.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertEquals(saved.getCanonicalPath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertRelaunched();
	}

	@Test
	public void saveButtonSavesAndRelaunches() throws Exception {
		launch();
		tap("shot");
		// The save icon saves at once, so its toast has no file_saving prefix.
		tap("save");
		File saved = assertSavedPicture();
		assertEquals(text(R.string.savefile) + saved.getName(), lastToast());
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		assertRelaunched();
	}

	@Test
	public void shareSendsContentUriWithReadGrant() throws Exception {
		launch();
		tap("shot");
		tap("share");
		// The shared copy has a fixed name that the stamp pattern in assertSavedPicture does not
		// match.
		File shared = new File(folder, "StableCameraShare.jpg");
		assertEquals(64, BitmapFactory.decodeFile(shared.getPath()).getWidth());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The picture is sent inside a chooser as a content URI from the app's provider. The read
		// grant lets the receiving app open it.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("com.dalmeno.stablecamera.provider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("/StableCameraShare.jpg"));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void backKeyLeavesReviewAndDiscardRelaunches() throws Exception {
		launch();
		tap("shot");
		// Back in review returns to the live preview without finishing the screen.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(field("bShot"));
		assertTrue(shadowOf((Camera) field("camera")).isPreviewing());
		assertFalse(activity.isFinishing());

		tap("shot");
		// Delete discards the shot: the screen relaunches and the folder stays empty.
		tap("delete");
		assertRelaunched();
		assertEquals(0, folder.listFiles().length);
	}

	@Test
	public void autoSaveSavesEachPicture() throws Exception {
		launch();
		tap("setting");
		tap("autoSave");
		assertEquals(text(R.string.autosave_on), lastToast());
		assertEquals("true", prefs().getString("STABLECAMERA_AUTOSAVE", null));
		// The panel is closed again before the shot.
		tap("setting");
		tap("shot");
		File saved = assertSavedPicture();
		assertEquals(text(R.string.savefile) + saved.getName(), lastToast());
		// With auto save on, review is skipped, so the shake hint never shows.
		assertFalse(Device.toasts().contains(text(R.string.shake_to_save)));
		assertRelaunched();
	}

	// ---------------------------------------------------------------- settings

	@Test
	public void settingsPanelOpensAndCloses() throws Exception {
		launch();
		tap("setting");
		assertTrue(field("bSetting"));
		ticks(4);
		assertEquals(0, stage());	// no countdown in settings
		// The panel closes three ways: a free tap, the back key (without raising the exit dialog),
		// or the setting icon tapped again.
		tapFree();
		assertFalse(field("bSetting"));
		tap("setting");
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(field("bSetting"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap("setting");
		tap("setting");
		assertFalse(field("bSetting"));
	}

	@Test
	public void soundSettingStoredAndSilences() throws Exception {
		launch();
		tap("setting");
		// Opening the panel plays the click sound.
		assertEquals(R.raw.click, lastSound());
		tap("sound");
		assertEquals("false", prefs().getString("STABLECAMERA_SOUND", null));
		assertEquals(text(R.string.sound_off), lastToast());
		int played = Device.played.size();
		// With sound off, a timer change and ten ticks of countdown add nothing to played.
		tap("timer");
		ticks(10);
		assertEquals(played, Device.played.size());
		tap("sound");
		assertEquals(text(R.string.sound_on), lastToast());
		// Turning sound back on plays exactly one sound.
		assertEquals(played + 1, Device.played.size());
	}

	@Test
	public void vibrateSettingStoredAndStopsVibration() throws Exception {
		launch();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		tap("setting");
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		// 250 ms outlasts the 100 ms vibration, so the off switch is seen to start none.
		ticks(1);
		tap("vibrate");
		assertEquals("false", prefs().getString("STABLECAMERA_VIBRATE", null));
		assertEquals(text(R.string.vibrate_off), lastToast());
		assertFalse(shadowOf(vibrator).isVibrating());
		tap("vibrate");
		assertEquals(text(R.string.vibrate_on), lastToast());
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	/** Sound index 0 is the shutter, 1 a click, 2 the countdown, 3 rotate2; 1 and 3 vibrate. */
	@Test
	public void soundAndVibrationPerIndex() throws Exception {
		launch();
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		for (int index = 0; index < 4; index++) {
			// Cancelling first means each index shows only its own vibration.
			vibrator.cancel();
			ReflectionHelpers.callInstanceMethod(activity, "playSound", ReflectionHelpers.ClassParameter.from(int.class, index));
			assertEquals(Device.SOUNDS[index], lastSound());
			assertEquals("index " + index, index == 1 || index == 3, shadowOf(vibrator).isVibrating());
		}
	}

	@Test
	public void timerCyclesTwoFourSixSeconds() throws Exception {
		launch();
		tap("setting");
		// From the default index 1 (16 ticks), each tap steps to the next index modulo 3: 2, 0,
		// then 1.
		int[] thresholds = { 24, 8, 16 };
		int[] toasts = { R.string.sec10, R.string.sec2, R.string.sec5 };
		String[] stored = { "2", "0", "1" };
		for (int i = 0; i < 3; i++) {
			tap("timer");
			assertEquals(thresholds[i], (int) this.<Integer>field("threshold"));
			assertEquals(text(toasts[i]), lastToast());
			assertEquals(stored[i], prefs().getString("STABLECAMERA_TIMER", null));
		}
	}

	@Test
	public void filterStepsToSupportedEffects() throws Exception {
		// Only these four effects are offered. filterInd counts positions in the app's own list,
		// where aqua and blackboard come before mono, so mono is 3.
		Camera.open(1).getParameters().set("effect-values", "none,mono,sepia,whiteboard");
		launch();
		tap("setting");
		tap("filter");	// aqua and blackboard are skipped
		assertEquals(Camera.Parameters.EFFECT_MONO, parameters().getColorEffect());
		assertEquals(text(R.string.mono), lastToast());
		assertEquals(3, (int) this.<Integer>field("filterInd"));
		tap("filter");
		assertEquals(Camera.Parameters.EFFECT_SEPIA, parameters().getColorEffect());
		tap("filter");
		assertEquals(Camera.Parameters.EFFECT_WHITEBOARD, parameters().getColorEffect());
		tap("filter");	// past whiteboard, back to none
		assertEquals(Camera.Parameters.EFFECT_NONE, parameters().getColorEffect());
		assertEquals(text(R.string.no_filter), lastToast());
	}

	@Test
	public void filterFailsWithoutEffects() throws Exception {
		// The shadow offers no effects by default, so the first tap fails and no effect is set.
		launch();
		tap("setting");
		tap("filter");
		assertEquals(text(R.string.set_filter_fail), lastToast());
		assertNull(parameters().getColorEffect());
	}

	@Test
	public void cameraSwitchNeedsTwoCameras() throws Exception {
		launch();
		tap("setting");
		// The camera list shrinks to one after launch, so only the switch sees a single camera.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		tap("cameraSwitch");
		assertEquals(text(R.string.camera_one), lastToast());
		assertFalse(activity.isFinishing());

		// With a second id the switch goes through: from the default front camera it stores the
		// back camera, releases the open camera and relaunches.
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		Camera camera = field("camera");
		tap("cameraSwitch");
		assertEquals("false", prefs().getString("STABLECAMERA_FRONTCAMERA", null));
		assertTrue(shadowOf(camera).isReleased());
		assertRelaunched();
	}

	@Test
	public void torchTogglesWhereSupported() throws Exception {
		launch();
		tap("setting");
		tap("light");	// Robolectric's flash modes: auto, on, off
		assertEquals(text(R.string.flash_disable), lastToast());
		// Once torch is offered, the toggle alternates between torch and off.
		parameters().set("flash-mode-values", "off,torch");
		tap("light");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters().getFlashMode());
		assertEquals(text(R.string.flash_on), lastToast());
		tap("light");
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters().getFlashMode());
		assertEquals(text(R.string.flash_off), lastToast());
	}

	@Test
	public void resolutionDialogSetsPictureAndPreviewSize() throws Exception {
		launch();
		tap("setting");
		tap("resolution");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is a spinner of the three picture sizes, largest first. Item 2,
		// 320x240, is preselected because launch picked it.
		Spinner spinner = (Spinner) shadowOf(dialog).getView();
		assertEquals(3, spinner.getCount());
		assertEquals("800x600", spinner.getItemAtPosition(0));
		assertEquals(2, spinner.getSelectedItemPosition());
		// Choosing 640x480 sets both the picture and preview sizes and stores index 1.
		spinner.setSelection(1);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(480, parameters().getPictureSize().height);
		assertEquals(640, parameters().getPreviewSize().width);
		assertEquals("1", prefs().getString("STABLECAMERA_RESOLUTION", null));
	}

	// ---------------------------------------------------------------- open the last photo

	@Test
	public void openFileShowsLastPicture() throws Exception {
		launch();
		// The names sort 0101 before 0202, and the widths 20 and 40 show which file was opened.
		for (String name : new String[] { "StableCamera0101000000.jpg", "StableCamera0202000000.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
				out.write(Device.jpeg(name.contains("0202") ? 40 : 20, 30));
			}
		}
		tap("openFile");
		// The later name is toasted and index 0 stored, the value showPicture counts down from.
		assertEquals(text(R.string.file_path) + new File(folder, "StableCamera0202000000.jpg").getAbsolutePath(), lastToast());
		assertEquals("0", prefs().getString(StableCamera.PREF_RESIND, null));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(showPicture.class.getName(), intent.getComponent().getClassName());

		// Starting showPicture with the same intent decodes the 40 px picture, the last file by
		// sorted name.
		Activity shown = Robolectric.buildActivity(showPicture.class, intent).setup().get();
		ImageView image = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void openFileWithoutPictures() throws Exception {
		launch();
		tap("openFile");
		// An empty folder gives a toast and starts nothing.
		assertEquals(text(R.string.no_file), lastToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- leave the app, interstitial ad

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		launch();
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.exitMessage), shadowOf(dialog).getMessage());
		// No keeps the screen open; a second back and yes finishes it.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/** The ad shows on the 2nd, 7th, 12th ... resume; closing it relaunches the activity. */
	@Test
	public void interstitialOnEveryFifthResumeFromSecond() throws Exception {
		launch();
		StringBuilder relaunches = new StringBuilder();
		for (int resume = 2; resume <= 12; resume++) {
			// Each pause and resume is one resume. Clearing isFinishing after a relaunch lets
			// later rounds be told apart.
			controller.pause().resume();
			if (shadowOf(activity).getNextStartedActivity() != null) {
				relaunches.append(resume).append(' ');
				shadowOf(activity).resetIsFinishing();
			}
		}
		assertEquals("2 7 12 ", relaunches.toString());
	}
}
