/*
 * Forwards pinch gestures from a ScaleGestureDetector to the GameActivity engine: startScale when
 * the gesture begins, onScale with each step's factor, and stopScale when it ends.
 */
package com.evvabex.carrom3d;

import android.view.ScaleGestureDetector;

class GameScaleGuestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	GameActivity activity = null;
	
	public GameScaleGuestureListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		activity.engine.onScale(detector.getScaleFactor());
		// Returning true makes the detector measure the next factor from this event.
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		activity.engine.startScale();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		activity.engine.stopScale();
	}
}
