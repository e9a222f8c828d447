/*
 * Draws the tap-to-focus marker over the preview and runs one autofocus attempt per tap.
 * startFocus stores the point, positions and shows the indicator through showAt, showIndicatorAt
 * and layoutAt, sets a focus area from the point, asks the FocusHandler to autofocus and posts a
 * failure task 5 seconds out. Unless cancelFail or cancelAll removes that task first, it shows the
 * failed drawable, schedules a hide 1 second later, tells the host and cancels autofocus.
 * startFocus and the show methods do nothing unless the back camera supports auto focus, and
 * bindViews must run first because it looks up the indicator view.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydalin.powerselfie.PowerCamApplication;
import com.cydalin.powerselfie.R;
import com.cydalin.powerselfie.phototaker.preview.CameraManager;
import com.cydalin.powerselfie.phototaker.preview.FocusArea;
import com.cydalin.powerselfie.phototaker.preview.Size;
import com.cydalin.powerselfie.phototaker.preview.camera.CameraParameters;

public class FocusIndicator {
	BaseCaptureFragment host;
	FocusHandler controller;
	private View      anchorView;
	ImageView      indicatorView;
	private ImageView      overlayView;
	boolean    animating;
	
    int        state = 10100;
    
	protected float touchX;
	protected float touchY;
	protected float viewCenterX;
	protected float viewCenterY;
	
	/**
	 * A Handler made with the no-argument constructor uses the looper of the thread that creates
	 * this object, so both delayed tasks run on that thread.
	 */
	private Handler handler = new Handler();
    private Runnable hideTask = new Runnable(){
        public void run() {
            indicatorView.setVisibility(View.GONE);
            state = 10100;
        }
    };
    /**
     * Timeout path: the failed drawable and the hide are queued before the host callback runs,
     * then autofocus is cancelled; host may be null but controller may not.
     */
    private Runnable failTask = new Runnable() {
        @Override
        public void run() {
            indicatorView.setBackgroundResource(R.drawable.focus_failed);
            scheduleHide();
            if (host != null) {
                host.onFocusFailed();
            }
            controller.cancelAutoFocus();
        }
    };
	protected FocusIndicator(BaseCaptureFragment host, FocusHandler controller, View anchorView) {
		this.host = host;
		this.controller = controller;
		this.anchorView = anchorView;
	}
	
	/**
	 * Turns an absolute anchor-view point into an offset from the view center, which layoutAt
	 * expects; it animates only when making the indicator visible.
	 */
	private void showAt(int visible, float cx, float cy) {
        if (isAutoFocus()) {
            int w = anchorView.getWidth();
            int h = anchorView.getHeight();
            showIndicatorAt(visible, (visible == View.VISIBLE) ? true : false,
                    (int)(cx - w * 0.5f), (int)(cy - h * 0.5f));
        }
    }
	
	/**
	 * Centers the indicator at the given offset from the anchor center: for a 1080x1920 anchor, a
	 * 128x128 drawable and a tap at (540, 300), showAt passes (0, -660), giving left margin
	 * 540+0-64=476 and top margin 960-660-64=236.
	 */
	private void layoutAt(int cx, int cy) {	    
        int w = anchorView.getWidth();
        int h = anchorView.getHeight();
        
        if (w < 1 || h < 1)
            return;
        
        int width = 128;
        int height = 128;

        Drawable d = indicatorView.getBackground();
        if (d != null) {
            width = d.getIntrinsicWidth();
            height = d.getIntrinsicHeight();
        }
        
        // A missing drawable, or one reporting an intrinsic width under 10 such as -1 for no
        // intrinsic size, falls back to 128x128.
        if (width < 10) {
            width = 128;
            height = 128;
        }
            
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        if (lp != null) {
            if (cx == 0 && cy == 0) {
                lp.leftMargin = lp.rightMargin = lp.topMargin = lp.bottomMargin = 0;
                lp.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            } else {
                lp.leftMargin = w / 2 + cx - width / 2;
                lp.rightMargin = 0;
                lp.topMargin = h / 2 + cy - height / 2;
                lp.bottomMargin = 0;
                lp.gravity = (Gravity.LEFT | Gravity.TOP);
            }
            indicatorView.setLayoutParams(lp);
        }    
	}
	
	/**
	 * Any missing piece (no manager, front camera, no parameters, no auto mode) counts as
	 * unsupported.
	 */
	private boolean isAutoFocus() {
	    boolean supported = false;
	    CameraManager manager = CameraManager.getInstance();
	    if (manager != null && !CameraManager.isFrontCamera()) {
	        CameraParameters params = manager.getParameters();
	        if (params != null) {
	            supported = params.isFocusModeSupported("auto");
	        }
	    }
	    return supported;
	}
	
	protected void bindViews() {
		indicatorView = (ImageView) anchorView.findViewById(R.id.focus_indicator);
		overlayView = (ImageView) anchorView.findViewById(R.id.focus_overlay);
		
		touchX = anchorView.getWidth() * 0.5f;
		touchY = anchorView.getHeight() * 0.5f;
		viewCenterX = anchorView.getWidth() * 0.5f;
		viewCenterY = anchorView.getHeight() * 0.5f;		
	}
	
	/**
	 * The point is stored even when auto focus is unsupported, but nothing else happens then. The
	 * focus area is set before the trigger, and the failure timeout is armed last.
	 */
	protected void startFocus(float x, float y, boolean animate) {
		touchX = x;
		touchY = y;
		if (isAutoFocus()) {
		    int v = animate ? View.VISIBLE : View.GONE;
    		showAt(v, x, y);
    		updateMeteringArea((int)x, (int)y);
    		state = 10100;
    		controller.triggerAutoFocus();
    		scheduleFail();
		}
	}
	
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {
			animating = true;
		}
	};
	
	/**
	 * 2 selects the focusing drawable and 3 the failed one; other values change nothing, and an
	 * OutOfMemoryError leaves the old background.
	 */
	protected void setIndicatorState(int newState) {
	    try {
    	    if (newState == 2) {
    	        indicatorView.setBackgroundResource(R.drawable.focus_focuing);
    	    } else if (newState == 3) {
    	        indicatorView.setBackgroundResource(R.drawable.focus_failed);
    	    }
	    } catch (OutOfMemoryError e) {/* ignore */}
	}
	
	// Maps a touch point on the preview to the camera's focus area coordinates
	protected void updateMeteringArea(int x, int y) {
	    CameraManager manager = CameraManager.getInstance();
        if (manager != null) {
            CameraParameters params = manager.getParameters();
            if (params != null) {
            	// Offsets from the view center, x taken as center minus touch; below, cy feeds the
            	// first area coordinate and cx the second.
            	int cy = y - anchorView.getHeight()/2;
            	int cx = anchorView.getWidth()/2 - x;

            	int viewHeight = anchorView.getHeight();
            	int viewWidth = anchorView.getWidth();
            	
            	int offsetX;
            	int offsetY;
            	Size camera = params.getPreviewSize();
                if (camera.width * viewWidth
            	        < camera.height * viewHeight) {
                    offsetX = cy * camera.width / viewHeight;
                    offsetY = camera.width * cx / viewHeight;
                } else {
                    offsetX = cy * camera.height / viewWidth;
                    offsetY = camera.height * cx / viewWidth;
                }
                if (params == null || camera.width == 0) return;
            	
            	// Half the preview size maps to 1000. For a 1080x1920 view, a 1920x1080 preview
            	// and a tap at (540, 300): cy=-660, cx=0, the else branch gives offsetX=-660, so
            	// areaX=-660000/960=-687 after truncation and areaY=0.
            	int areaX = offsetX * 1000 / (camera.width / 2);
            	int areaY = offsetY * 1000 / (camera.height / 2);
                
                // The constructor's 500 is replaced by weight 1000; the area is a 200x200 square,
                // e.g. left -787, right -587, top -100, bottom 100 above.
                FocusArea meteringArea = new FocusArea(0, 0, 0, 0, 500);
                meteringArea.rect.left = areaX - 100;
                meteringArea.rect.right = areaX + 100;
                meteringArea.rect.top = areaY - 100;
                meteringArea.rect.bottom = areaY + 100;
                meteringArea.weight = 1000;
                
                params.setFocusArea(meteringArea);
            }
	    }
    }
	
	protected void showIndicator(int visible, boolean animate) {
		if (isAutoFocus()) {
    		indicatorView.setVisibility(visible);
    		try {
    		    indicatorView.setBackgroundResource(R.drawable.focus_ready);
    		} catch (OutOfMemoryError e) {/* ignore */}
    		if (animate) {
    			Animation ani = AnimationUtils.loadAnimation(PowerCamApplication.getAppContext(),
    					R.anim.focus_indicator_fading);
    			ani.setAnimationListener(animationListener);
    			indicatorView.startAnimation(ani);
    		}
		}
	}
	
	/**
	 * The ready drawable is set before layoutAt so its size is the one used for the margins.
	 */
	protected void showIndicatorAt(int visible, boolean animate, int cx, int cy) {
	    if (isAutoFocus()) {
    		indicatorView.setVisibility(visible);
    		try {
                indicatorView.setBackgroundResource(R.drawable.focus_ready);
            } catch (OutOfMemoryError e) {/* ignore */}
    		
    		layoutAt(cx, cy);
    		
    		if (animate) {
    			Animation ani = AnimationUtils.loadAnimation(PowerCamApplication.getAppContext(),
    					R.anim.focus_indicator_fading);
    			ani.setAnimationListener(animationListener);
    			indicatorView.startAnimation(ani);
    		}
	    }
	}
	
	protected void scheduleHide() {
		handler.postDelayed(hideTask, 1000);
	}
	
	protected void setIndicatorVisibility(int visible) {
	    showIndicator(visible, (visible == View.VISIBLE) ? true : false);
	}
	
    protected void scheduleFail() {
        handler.postDelayed(failTask, 5000);
    }

    protected void cancelFail() {
        handler.removeCallbacks(failTask);
    }
    
    /**
     * Removes every pending copy of both tasks, so neither a failure nor a hide fires later.
     */
    protected void cancelAll() {
        handler.removeCallbacks(failTask);
        handler.removeCallbacks(hideTask);
    }    

	/**
	 * Counts as visible while the views are not bound yet.
	 */
	protected boolean isVisible() {
		return (indicatorView == null) || 
			(indicatorView.getVisibility() == View.VISIBLE);
	}
	
	protected boolean isAnimating() {
		return animating;
	}

	protected boolean isControllerReady() {
		return controller.getFocusState() == 1;
	}
}
