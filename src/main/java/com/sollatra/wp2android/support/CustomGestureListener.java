/*
 * Turns mostly horizontal flings into calls to gotoNext (right to left) or gotoPrevious (left to
 * right), which subclasses implement. Flings that drift too far vertically are refused.
 */
package com.sollatra.wp2android.support;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		try {
			// More than 250 px of vertical drift returns false. Otherwise the result is true, even
			// when neither threshold is met. Example: x going from 400 to 250 at velocity 60 is
			// 150 > 120 and 60 > 50, so gotoNext runs.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe

			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				gotoNext();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				gotoPrevious();
			}
		} catch (Exception e) {
				
		}	
		return true;
		
	}

	protected abstract void gotoPrevious();
	protected abstract void gotoNext();

}
