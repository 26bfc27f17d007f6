package com.dalmeno.stablecamera;

import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StableCameraTest {
	Application app;
	StableCamera activity;

	@Before
	public void setUp() {
		app = Device.host(true);
	}

	void launch() throws Exception {
		activity = Device.launch(app).get();
	}

	/** The opened camera's parameters: ShadowCamera keeps one object per camera id. */
	static Camera.Parameters parameters() {
		return Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters();
	}

	@Test
	public void launcherOpensCameraScreen() throws Exception {
		launch();
		assertTrue(((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0) instanceof SurfaceView);
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.DrawLayout)).getChildCount());
		assertNotNull(activity.findViewById(R.id.adView));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// Robolectric's sizes: 320x240, 640x480, 800x600 pictures and 320x240, 640x480 previews.
		assertEquals(320, parameters().getPictureSize().width);
		assertEquals(240, parameters().getPreviewSize().height);
	}
}
