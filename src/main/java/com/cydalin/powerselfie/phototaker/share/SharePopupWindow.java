/*
 * A PopupWindow whose show and dismiss also toggle the owning controller's background view. The
 * view is hidden with a fade while the share sheet is up and made visible again when it closes.
 */
package com.cydalin.powerselfie.phototaker.share;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.cydalin.powerselfie.R;

public class SharePopupWindow extends PopupWindow {

	final SharePopupController owner;

    public SharePopupWindow(SharePopupController owner, Context context) {
        super(context);
        this.owner = owner;
    }

	/**
	 * Runs on both close paths, the immediate SharePopupController.dismiss and handler message 1
	 * after the slide-out, so the background view comes back either way.
	 */
	public void dismiss() {
		super.dismiss();
		if (owner.backgroundView != null) {
			owner.backgroundView.setVisibility(View.VISIBLE);
		}

	}

	public void showAtLocation(View parent, int gravity, int x, int y) {

		super.showAtLocation(parent, gravity, x, y);
		
		// The background view is made invisible only after the window is shown, with the fade-out
		// attached.
		if (owner.backgroundView != null) {
			owner.backgroundView.setVisibility(View.INVISIBLE);
			Animation backAnim = AnimationUtils.loadAnimation(owner.activity, R.anim.fade_out);
			owner.backgroundView.setAnimation(backAnim);
		}
	}


}
