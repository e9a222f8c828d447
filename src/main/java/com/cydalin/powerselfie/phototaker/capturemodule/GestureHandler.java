/*
 * Takes over a view's touch and click listeners and feeds its touches to a GestureDetector,
 * forwarding single-tap-up, double tap and fling to a GestureCallback and reporting other gestures
 * unhandled. detach and attach unhook and rehook the view's listeners; release only drops
 * references and leaves the listeners set.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureHandler implements 
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, 
		View.OnClickListener, View.OnTouchListener {
	
	private GestureDetector gestureDetector = new GestureDetector(this);
	private GestureCallback listener;
	private View view;
	
	public GestureHandler(View view, GestureCallback listener) {
		this.listener = listener;
		this.view = view;
		this.view.setOnTouchListener(this);
		// A click listener also makes the view clickable, so when onTouch returns false for a down
		// event the view still claims the gesture and later events keep arriving.
		this.view.setOnClickListener(this);
		gestureDetector.setOnDoubleTapListener(this);
	}
	
	public void detach() {
	    if (view != null) {
	        view.setOnTouchListener(null);
	        view.setOnClickListener(null);
	    }
	}
	
	public void attach() {
        if (view != null) {
            view.setOnTouchListener(this);
            view.setOnClickListener(this);
        }
    }	
	
	public void release() {
	    gestureDetector = null;
	    listener = null;
		listener = null;
		view = null;
	}
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (listener != null) { 
			return listener.onDoubleTap(e);
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (listener != null) { 
			return listener.onFling(e1, e2, velocityX, velocityY, view);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * Fires on the first tap of a double tap too, before onDoubleTap, because onSingleTapConfirmed
	 * is not used.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {	
		if (listener != null) { 
			return listener.onSingleTap(e, view);
		}
		return false;
	}

	/**
	 * The callback sees every raw event first; only events from the bound view reach the detector,
	 * and events from other views, or after release, are reported consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        if (this.listener != null) {
            this.listener.onTouch(event, v);
        }
        if (v == this.view && gestureDetector != null) {
            return gestureDetector.onTouchEvent(event);
        }
        return true;
	}  
}
