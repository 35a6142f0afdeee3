package com.solrelia.snsloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Keeps one shared loader per process. It owns a fixed frame layout in the activity window and the
 * decoded bitmaps, and builds a new LoaderSurface each time it is shown.
 */
public class Loader {

	public static final String TAG = "MSLoader";
	private static Loader instance = null;
	private Context context = null;
	private LoaderSurface loaderSurface = null;
	FrameLayout frameLayout = null;
	private Bitmap ringBitmap, swordBitmap;
	private boolean showing = false;//Lets us know if the loader is currently on screen.
	private boolean showOnResume = false;

	public Loader() {
		// Every construction replaces the shared instance, so instance() returns the most recently
		// built Loader.
		instance = this;
	}

	public static Loader instance() {
		if(instance == null) {
			instance = new Loader();
		}
		return instance;
	}

	/**
	 * Set the context (an Activity) the loader is attached to
	 */
	public void setContext(Context c) {
		context = c;
	}

	/**
	 * Call setContext with an Activity first, or the cast below throws. Both byte arrays must be
	 * non-null.
	 */
	public void initLoader(byte[] ring, byte[] sword) {
		//Set up the frame layout
		frameLayout = new FrameLayout(context);
		// The 292 by 298 pixel box is centred in the window.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(292, 298, Gravity.CENTER);
		//Add this view to the activity
        ((Activity) context).getWindow().addContentView(frameLayout, frameParams);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The same options object serves both decodes, so both bitmaps come out mutable.
		opt.inMutable = true;
		ringBitmap = BitmapFactory.decodeByteArray(ring, 0, ring.length, opt);
		swordBitmap = BitmapFactory.decodeByteArray(sword, 0, sword.length, opt);

		Log.d(TAG, "Created surface.");
	}

	/**
	 * Call this method to show the loader
	 */
	public void showLoader() {
		// Already showing: the surface and its thread stay, so that hideLoader still stops them.
		if(showing) {
			return;
		}
		// A fresh surface is built each time it is shown, because each one owns a thread and a
		// thread can only be started once.
		loaderSurface = new LoaderSurface(context, this, ringBitmap, swordBitmap);
		frameLayout.addView(loaderSurface);
		loaderSurface.setZOrderOnTop(true);
		showing = true;
		Log.d(TAG, "Adding surface.");
	}

	/*
*****************************************
**                                     **
** Below are some life cycle events to **
** manage the presence of the loader   **
**                                     **
*****************************************

*/
	/**
	 * Call this to temporarily hide the loader
	 * and let it know that we want it to come back when we resume
	 */
	public void pauseLoader() {
		if(showing) {
			Log.d(TAG, "Pausing loader, will resume on wake.");
			//The loader should come back up the next time we resume
			showOnResume = true;
			// The flag is set before hiding, so a second pause is ignored and the flag stays set.
			hideLoader();
		}
	}

	public void resumeLoader(){
		//Let's see if we were paused and have some unfinished business
		if(showOnResume) {
			Log.d(TAG, "Resuming loader.");
			// Cleared first, so a repeated resume without a pause does nothing.
			showOnResume = false;
			showLoader();
		}
	}

	/**
	 * Call this to hide the loader.
	 */
	public void hideLoader() {
		if(showing) {
			//Stopping the surface's thread also removes the surface
			showing = false;
			// Blocks until the draw thread ends, and then removeSurface runs on this same call.
			loaderSurface.stopThread();

		}else {
			Log.d(TAG, "Loader is already hidden.");
		}
	}

	/**
	 * Remove the loader surface - called by the LoaderSurface once its thread has stopped
	 */
	public void removeSurface() {
		//Remove the loader from view
		frameLayout.removeAllViews();

		loaderSurface = null;
		Log.d(TAG, "Surface has been removed.");
	}

}
