/*
 * Static helpers that act only on a non-null view: they scale or rotate it about its center with
 * an animation that keeps its end state, or set its layout size.
 */
package com.cydalin.powerselfie.phototaker.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/**
 * 视图动画辅助类
 */
public class ViewAnimationHelper {

    /**
     * 视图缩放效果
     */
    public static void scaleView(View v, float fromX, float toX, float fromY, float toY,
            long duration) {
        if (v != null) {
            ScaleAnimation sa = new ScaleAnimation(fromX, toX, fromY, toY, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            sa.setDuration(duration);
            sa.setFillAfter(true);
            // Stopping any running animation first lets the new call replace it.
            v.clearAnimation();
            v.startAnimation(sa);
        }
    }

    /**
     * 改变视图大小
     */
    public static void resizeView(View v, int width, int height) {
        if (v != null) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // A view without layout params is left unchanged.
            if (lp != null) {
                lp.width = width;
                lp.height = height;
                v.setLayoutParams(lp);
            }
        }
    }

    /**
     * 视图旋转效果
     */
    public static void rotateView(View v, int start_degree, int end_degree, long duration) {
        if (v != null) {
            int degree = end_degree;

            // A 270° difference is played as a 90° turn the other way: from 0 to 270 the animation
            // ends at -90, and from 270 to 0 it ends at 360.
            if (start_degree - end_degree == 270) {
                degree = start_degree + 90;
            } else if (start_degree - end_degree == -270) {
                degree = start_degree - 90;
            }

            RotateAnimation sa = new RotateAnimation(start_degree, degree,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            sa.setDuration(duration);
            sa.setFillAfter(true);
            v.clearAnimation();
            v.startAnimation(sa);
        }
    }

}
