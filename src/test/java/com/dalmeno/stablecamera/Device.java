/*
 * Builds a simulated phone for Robolectric tests and gives helpers to drive and observe it. host
 * must run before launch, because it grants camera and storage permissions, registers camera id 0
 * as back and 1 as front, adds an accelerometer, and hooks MediaPlayer so each of the four known
 * sounds is recorded in played. launch then starts the activity the manifest's launch intent names
 * and fires the preview surface callbacks. JpegCamera, jpeg and toasts let tests take pictures and
 * read what the screen showed.
 */
package com.dalmeno.stablecamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The device under Robolectric: permissions, a back and a front camera, an accelerometer, sounds. */
class Device {
	/** The app's sounds by playSound's index. */
	static final int[] SOUNDS = { R.raw.cameraclick, R.raw.click, R.raw.deleteme, R.raw.rotate2 };

	/**
	 * Clears played on each call, so a test sees only its own sounds. The provider answers the
	 * four known raw sources with MediaInfo(100, 0) and returns null for any other source, so only
	 * these four are counted.
	 */
	static Application host() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		played.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (int id : SOUNDS) {
				if (source.equals(sound(id))) {
					played.add(id);
					return new ShadowMediaPlayer.MediaInfo(100, 0);
				}
			}
			return null;
		});
		return app;
	}

	/** The raw sounds that MediaPlayer was given, oldest first. */
	static final List<Integer> played = new ArrayList<>();

	/**
	 * The key the provider compares sources against, made from the package name and raw id. A
	 * sound set through any other source string does not match and is not recorded.
	 */
	static DataSource sound(int rawId) {
		return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + rawId);
	}

	/** A small JPEG, as a camera hands it over. */
	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Robolectric's camera, whose takePicture stops the preview and hands a 64x48 JPEG over, as a camera does. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * The Camera this shadow stands for; it goes to the JPEG callback as the camera argument.
		 */
		@RealObject Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The preview is stopped first, as on a device, so the app has to restart it after
			// review; backKeyLeavesReviewAndDiscardRelaunches checks that it does.
			stopPreview();
			// The shutter and raw callbacks are never called. Only the JPEG callback gets a
			// picture, and its 64x48 size is what assertSavedPicture checks for.
			jpeg.onPictureTaken(jpeg(64, 48), real);
		}
	}

	/** The texts of the toasts shown so far, oldest first. */
	static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The text is read by reflection from the shadow's field named text, one entry per
			// toast in the order shown.
			texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		return texts;
	}

	/** Starts the launcher activity, then creates its preview surface as the window system does. */
	static ActivityController<StableCamera> launch(Application app) throws ClassNotFoundException {
		// The activity class comes from the manifest's launch intent, so the test starts what a
		// home screen would.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<StableCamera> launcher = (Class<StableCamera>) Class.forName(intent.getComponent().getClassName());
		ActivityController<StableCamera> controller = Robolectric.buildActivity(launcher, intent).setup();
		ViewGroup frame = controller.get().findViewById(R.id.preview);
		// Without permissions the preview frame has no child, so no callbacks run.
		if (frame != null && frame.getChildCount() > 0) {
			SurfaceView preview = (SurfaceView) frame.getChildAt(0);
			SurfaceHolder holder = preview.getHolder();
			// Robolectric does not create surfaces on its own. Each registered callback gets
			// surfaceCreated and then surfaceChanged, the order a device uses, with the view's
			// laid-out width and height.
			for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, preview.getWidth(), preview.getHeight());
			}
		}
		return controller;
	}
}
