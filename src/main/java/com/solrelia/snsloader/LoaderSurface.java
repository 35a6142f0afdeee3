/*
 * Draws an animated loader onto a transparent SurfaceView: a spinner bitmap that turns a fixed
 * step each frame and a sword bitmap that pulses in size. The surface builds its own LoaderThread,
 * which starts once the surface exists and keeps calling drawMe. stopThread ends that loop, waits
 * for the thread to finish and only then asks the owning Loader to remove the surface.
 */
package com.solrelia.snsloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LoaderSurface extends SurfaceView {

	private Loader loader;
	private Bitmap spinnerBmp = null, swordBmp = null;
	private Paint paint;
	private Matrix spinnerMatrix, swordMatrix;
	private float currentSwordScale;
	private boolean swordScaleUp;
	private SurfaceHolder holder = null;
	private LoaderThread loaderThread = null;

	public LoaderSurface(Context context, Loader refLoader, Bitmap spinnerBitmap,
						 Bitmap swordBitmap) {
		super(context);

		loader = refLoader;
		/*************************************************
		*** Create a new thread that will draw the loader
		**************************************************/
		loaderThread = new LoaderThread(this);
		/*************************************************
		 *** END - Create a new thread that will draw the loader
		 **************************************************/

		spinnerBmp = spinnerBitmap;
		swordBmp = swordBitmap;

		spinnerMatrix = new Matrix();
		swordMatrix = new Matrix();
		currentSwordScale = 1f;
		swordScaleUp = true;//Make it grow to start it off
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder){

			}
			public void surfaceCreated(SurfaceHolder holder){
				loaderThread.setRunning(true);
				// A Thread can be started only once, which is why Loader builds a new surface each
				// time it shows.
				loaderThread.start();
			}
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

			}
		});
	}
/*******************************START - Thead Management Methods **************************************/

	public void stopThread() {
		boolean retry = true;
		loaderThread.setRunning(false);
		// join can be interrupted, so the loop keeps waiting until the thread has really ended, so
		// drawMe is never still running when the surface goes.
		while (retry) {
            try {
                    loaderThread.join();
                    retry = false;
            } catch (InterruptedException e) {

            }
		}
		Log.d(Loader.TAG, "Thread has been killed.");
		loader.removeSurface();
	}
/*******************************END - Thead Management Methods **************************************/

	/*
	 * Draw the loader elements on the canvas
	 */
	public void drawMe(Canvas canvas){
		//Clear the view if valid
		if(canvas != null) {
			// Clearing to transparent wipes the last frame, so earlier rotation angles don't leave
			// trails.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);

			//Adjust the spinner
			rotateSpinnerMatrix();
			scaleSwordMatrix();

			canvas.drawBitmap(spinnerBmp, spinnerMatrix, paint);
			canvas.drawBitmap(swordBmp, swordMatrix, paint);
		}else {
			Log.d(Loader.TAG, "Attempted drawing to null canvas");
		}
	}

/****************************START - Rotating and animation methods ***********************************/
	private void rotateSpinnerMatrix() {
	    // postRotate adds to the existing matrix, so each frame turns 10 more degrees about the
	    // spinner's centre, giving one full turn every 36 frames.
	    spinnerMatrix.postRotate(10,  spinnerBmp.getWidth() / 2, spinnerBmp.getHeight() / 2);
	}

	private void scaleSwordMatrix() {
		// The scale bounces between about 0.9 and 1: from 1.0 it rises once to 1.005, which is
		// above 1, so it then falls by 0.005 per frame until it drops below 0.9.
		if(currentSwordScale > 1f)
			swordScaleUp = false;
		else if(currentSwordScale < 0.9f)
			swordScaleUp = true;

		currentSwordScale += swordScaleUp ? 0.005f : -0.005f;

		// setScale replaces the matrix rather than adding to it, and pivots on the spinner's
		// centre, so the sword shrinks toward the middle of the spinner.
		swordMatrix.setScale(currentSwordScale, currentSwordScale, spinnerBmp.getWidth() / 2, spinnerBmp.getHeight() / 2);
	}
}
