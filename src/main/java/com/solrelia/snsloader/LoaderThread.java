package com.solrelia.snsloader;

import android.graphics.Canvas;

public class LoaderThread extends Thread {

	/*
	 * name 	:	Thread for drawing the surface
	 * purpose	:	This will continuously draw the loader until it is told to stop.
	 */

	private LoaderSurface surface;//We need to be able to tell it to draw, and draw it
	private boolean running = false;

	static final long FPS = 30;

	public LoaderThread(LoaderSurface s) {
		surface = s;
	}
	public void setRunning(boolean r) {
		running = r;
	}

	@Override
	public void run() {
		Canvas c;
		// Integer division gives 1000 / 30 = 33 ms per frame.
		long ticksPS = 1000 / FPS;
		long startTime, sleepTime;

		while(running){
			c = null;
			startTime = System.currentTimeMillis();
			try {
			     c = surface.getHolder().lockCanvas();
			     synchronized (surface.getHolder()) {
			         surface.drawMe(c);
			     }
			} finally {
			     // do this in a finally so that if an exception is thrown
			     // during the above, we don't leave the Surface in an
			     // inconsistent state
			     if (c != null) {
			         // Posts only a canvas that was actually locked.
			         surface.getHolder().unlockCanvasAndPost(c);
			     }
			}

			sleepTime = ticksPS-(System.currentTimeMillis() - startTime);
			try {
			     // A frame that overruns its 33 ms still sleeps 30 ms.
			     if (sleepTime > 0)
			         sleep(sleepTime);
			     else
			         sleep(30);
			} catch (Exception e) {}

		}
	}

}
