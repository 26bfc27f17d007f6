/*
 * Shows one saved picture in a full-window ImageView. The activity lists the picture folder, sorts
 * it by path, and walks it from the end. It counts a stored index down over files whose names
 * start with StableCamera, so index 0 shows the last such name, 1 the one before, and so on. If
 * the index runs past the matches, the view stays empty.
 */
package com.dalmeno.stablecamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

/* ********************************************************************
 * showPicture class
 *   shows a saved picture full screen; the back key returns to the camera
 * ********************************************************************/
public class showPicture extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView image = new ImageView(this);
		setContentView(image);

		// The same folder as StableCamera.createFolder, searched in the open-file order: sorted
		// by path, from the last StableCamera* file back, so index 0 is the one it toasted.
		File folder = new File(Environment.getExternalStorageDirectory(), "StableCamera");
		if (!Environment.getExternalStorageDirectory().exists()) {
			folder = new File("StableCamera");
		}
		File[] files = folder.listFiles();
		Arrays.sort(files);
		int ind = Integer.parseInt(getSharedPreferences(StableCamera.PREF, MODE_PRIVATE)
			.getString(StableCamera.PREF_RESIND, "0"));

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel against ARGB_8888's 4, which halves the memory a large
		// photo takes, at the cost of alpha and some colour depth.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for (int i = files.length - 1; i >= 0; i--) {
			// Because && short-circuits, ind is decremented only for matching files. For example,
			// with ind 1 and matches A, B, C in sorted order, C turns ind to 0 and fails the test,
			// and B is then shown.
			if (!files[i].isDirectory() && files[i].getName().startsWith("StableCamera") && ind-- == 0) {
				image.setImageBitmap(BitmapFactory.decodeFile(files[i].getAbsolutePath(), options));
				break;
			}
		}
	}
}
