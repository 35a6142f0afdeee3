/*
 * Tests Loader under Robolectric, with native graphics so that drawn pixels can be read back. Each
 * test builds a fresh activity and a new loader initialised with the ring and sword images. The
 * helpers stand in for Android: createSurface fires the surface callbacks that start the draw
 * thread, and drawThreadAlive scans every JVM thread for a live LoaderThread. logged searches the
 * captured log under Loader's tag, and alpha and bladeHeight read pixels from frames drawn onto a
 * bitmap. After each test, hideLoader stops any draw thread that is still running.
 */
package com.solrelia.snsloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.File;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import mss.google.swords.sorcery.rpg.Manifest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {

	private Activity activity;
	private Loader loader;

	@Before
	public void initLoader() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain new Loader, not instance(); the first test checks that initLoader makes it the
		// shared instance.
		loader = new Loader();
		loader.setContext(activity);
		loader.initLoader(read("ring.png"), read("sword.png"));
	}

	@After
	public void hideLoader() {
		// Ends a draw thread that a failed test left running, so that it fails no other test.
		loader.hideLoader();
	}

	/**
	 * Reads a whole test resource from the classpath; a missing name gives a null stream and the
	 * test fails with a NullPointerException.
	 */
	static byte[] read(String name) throws Exception {
		try (InputStream in = LoaderTest.class.getClassLoader().getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	/** Plays Android's window system: the surface is created, so its draw thread starts. */
	static LoaderSurface createSurface(FrameLayout frame) {
		// Takes the last child, which is the surface that showLoader or resumeLoader has just
		// added.
		LoaderSurface surface = (LoaderSurface) frame.getChildAt(frame.getChildCount() - 1);
		// Calls surfaceCreated on every registered callback, as the window system would, and this
		// is what starts the draw thread.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return surface;
	}

	private static boolean drawThreadAlive() {
		// Searches all threads in the JVM, so a thread left over from another test would also
		// count; the After method keeps that from happening.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof LoaderThread && t.isAlive());
	}

	private static boolean logged(String message) {
		return ShadowLog.getLogsForTag(Loader.TAG).stream().anyMatch(l -> l.msg.equals(message));
	}

	private static int alpha(Bitmap b, int x, int y) {
		// The unsigned shift gives the alpha byte as 0 to 255.
		return b.getPixel(x, y) >>> 24;
	}

	/** Height of the blue blade in the middle column. */
	private static int bladeHeight(Bitmap b) {
		int height = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			// Column 146 is the middle of the 292 px wide frame.
			int p = b.getPixel(146, y);
			// Counts a pixel as blade when its alpha is over half, its blue is above 0xA0 and its
			// red is below 0x80.
			if ((p >>> 24) > 127 && (p & 0xFF) > 0xA0 && ((p >> 16) & 0xFF) < 0x80) height++;
		}
		return height;
	}

	@Test
	public void initAddsCentredFrameAndBecomesSharedLoader() {
		assertSame(loader, Loader.instance());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.indexOfChild(loader.frameLayout) >= 0);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loader.frameLayout.getLayoutParams();
		// The frame must be the fixed size 292 by 298, centred in the content view.
		assertEquals(292, params.width);
		assertEquals(298, params.height);
		assertEquals(Gravity.CENTER, params.gravity);
	}

	@Test
	public void showStartsDrawThreadThatTurnsRingAndPulsesSword() throws Exception {
		loader.showLoader();
		assertEquals(1, loader.frameLayout.getChildCount());
		LoaderSurface surface = createSurface(loader.frameLayout);
		assertTrue(drawThreadAlive());
		Thread.sleep(100);
		// Under Robolectric the surface's real holder gives no canvas, so the draw thread logs
		// this message and does not draw.
		assertTrue(logged("Attempted drawing to null canvas"));

		Bitmap frame = Bitmap.createBitmap(292, 298, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		int[] heights = new int[60];
		for (int i = 0; i < heights.length; i++) {
			surface.drawMe(canvas);
			heights[i] = bladeHeight(frame);
			// Frame 8 is a quarter turn, so the ring turns 11.25 degrees per frame.
			if (i == 0) {
				// The ring's opening is at the top, its right side drawn.
				assertEquals(0, alpha(frame, 146, 45));
				assertEquals(255, alpha(frame, 250, 149));
			} else if (i == 8) {
				// Turned 90 degrees clockwise about its centre: the opening is at the right.
				assertEquals(255, alpha(frame, 146, 45));
				assertEquals(0, alpha(frame, 250, 149));
			}
		}
		// The sword grows to about 1.005 of its 179 px, shrinks to about 0.895, then grows back.
		int min = Integer.MAX_VALUE, max = 0, maxAfterMin = 0;
		for (int height : heights) {
			min = Math.min(min, height);
			max = Math.max(max, height);
			// Resets to 0 on each frame at the current minimum, so it ends as the tallest height
			// seen after the last minimum; if it equals max, the sword grew back.
			maxAfterMin = height == min ? 0 : Math.max(maxAfterMin, height);
		}
		// 179 × 1.005 is about 180 and 179 × 0.895 is about 160, so each range allows for rounding
		// by a pixel or two.
		assertTrue("max " + max, max >= 179 && max <= 181);
		assertTrue("min " + min, min >= 158 && min <= 162);
		assertEquals(max, maxAfterMin);
	}

	@Test
	public void hideEndsThreadAndRemovesSurface() {
		loader.showLoader();
		createSurface(loader.frameLayout);
		loader.hideLoader();
		assertFalse(drawThreadAlive());
		assertEquals(0, loader.frameLayout.getChildCount());
		// The first hide must not log the message meant for a repeated hide.
		assertFalse(logged("Loader is already hidden."));

		loader.hideLoader();
		assertTrue(logged("Loader is already hidden."));
		assertEquals(0, loader.frameLayout.getChildCount());

		// A show while showing keeps the one surface, so a hide still ends its thread.
		loader.showLoader();
		createSurface(loader.frameLayout);
		// A second show must not add another surface, as the child count that follows checks.
		loader.showLoader();
		assertEquals(1, loader.frameLayout.getChildCount());
		loader.hideLoader();
		assertFalse(drawThreadAlive());
	}

	@Test
	public void pauseHidesAndResumeShowsFreshSurfaceOnce() {
		loader.showLoader();
		LoaderSurface first = createSurface(loader.frameLayout);
		loader.pauseLoader();
		assertFalse(drawThreadAlive());
		assertEquals(0, loader.frameLayout.getChildCount());

		loader.resumeLoader();
		assertEquals(1, loader.frameLayout.getChildCount());
		// Resume builds a new surface rather than putting the paused one back.
		assertNotSame(first, loader.frameLayout.getChildAt(0));
		createSurface(loader.frameLayout);
		assertTrue(drawThreadAlive());
		// A second resume must not add a second surface.
		loader.resumeLoader();
		assertEquals(1, loader.frameLayout.getChildCount());

		loader.hideLoader();
		// After a real hide, pause and resume must leave the loader hidden.
		loader.pauseLoader();
		loader.resumeLoader();
		assertEquals(0, loader.frameLayout.getChildCount());
	}

	@Test
	public void permissionConstantNamesTheDeclaredPermission() throws Exception {
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
		assertEquals(Manifest.class.getPackage().getName(), manifest.getAttribute("package"));
		// Takes the first permission element; if the manifest has none, the cast gives null and
		// the next line fails.
		Element permission = (Element) manifest.getElementsByTagName("permission").item(0);
		assertEquals(Manifest.permission.C2D_MESSAGE, permission.getAttribute("android:name"));
	}
}
