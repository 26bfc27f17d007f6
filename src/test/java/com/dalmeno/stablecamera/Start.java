/*
 * Launches the camera screen on the same simulated device the tests use and cancels the intro
 * dialog if it is showing. It then lets three seconds of main-looper time pass, draws the window's
 * decor view into a bitmap, writes it as a PNG, and prints every toast in order. Device.host must
 * come before Device.launch so permissions, cameras and the sensor exist when the activity starts.
 */
package com.dalmeno.stablecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in its host, Robolectric, as a device would: mvn -B test -Dtest=Start. Cancels the
 * first start's intro dialog, writes what the window shows to target/screen.png and prints the
 * toasts. Not a test; the default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Start {
	@Test
	public void run() throws Exception {
		Application app = Device.host();
		StableCamera activity = Device.launch(app).get();
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelled only while it is still showing.
		if (intro != null && intro.isShowing()) {
			intro.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		// Three seconds is 12 ticks of 250 ms, short of the 16 the default timer needs, so no
		// picture is taken before the capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		View window = activity.getWindow().getDecorView();
		// The decor view's laid-out size covers the whole window, and NATIVE graphics makes draw
		// render real pixels.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist,
		// as it does during a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (String toast : Device.toasts()) {
			System.out.println("toast: " + toast);
		}
	}
}
