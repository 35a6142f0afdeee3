/*
 * Drives one loader through its whole lifecycle under Robolectric: it initialises the loader with
 * two image resources and shows it, then fakes the creation of the surface so that its draw thread
 * starts. Because that surface gives no canvas, four frames are drawn onto a bitmap by hand and
 * saved as a PNG for viewing. It then pauses and resumes the loader, which needs a second faked
 * surface creation, and hides it twice.
 */
package com.solrelia.snsloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: plays the game's part, calling Loader from its activity, and Android's window
 * system, creating the surface. Run it with: mvn -q test -Dtest=LoaderExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderExample {

	@Test
	public void run() throws Exception {
		// Sends the loader's log messages to the console, so the draw thread's messages can be
		// seen.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Loader loader = Loader.instance();
		loader.setContext(activity);
		loader.initLoader(LoaderTest.read("ring.png"), LoaderTest.read("sword.png"));
		loader.showLoader();
		LoaderSurface surface = LoaderTest.createSurface(loader.frameLayout);
		// Gives the draw thread time to run before the frames are drawn by hand.
		Thread.sleep(100);

		// Robolectric's surface hands out no canvas: render frames onto a bitmap instead.
		Bitmap frame = Bitmap.createBitmap(292, 298, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// Each drawMe call moves the animation on one step, so the saved PNG shows the fourth
		// frame.
		for (int i = 0; i < 4; i++) {
			surface.drawMe(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/loader-frame.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/loader-frame.png");

		loader.pauseLoader(); // the game's onPause
		loader.resumeLoader(); // the game's onResume
		// Resume adds a fresh surface, so it needs its own faked creation before it draws.
		LoaderTest.createSurface(loader.frameLayout);
		Thread.sleep(100);
		loader.hideLoader(); // loading is done
		// A second hide only logs that the loader is already hidden.
		loader.hideLoader();
	}
}
