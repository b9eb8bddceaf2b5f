/*
 * Slides a panel vertically into or out of place over 300 ms, optionally showing or hiding a
 * companion overlay view. If anything throws, the animation is skipped and only the final
 * visibility states are set.
 */
package com.ralnovan.vezuzerno.drawer;

import android.os.Handler;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class ViewAnimator {

    public static void slideIn(View v, final View overlay) {

        try {

            if (overlay != null) { overlay.setVisibility(View.VISIBLE);}
            v.clearAnimation();
            v.setAnimation(null);

            // Starts one view-height below and moves up to rest. A height of 0, as before layout,
            // uses 300 pixels, for example moving from 300 to 0.
            TranslateAnimation animate = new TranslateAnimation(0.0f, 0.0f,
                    v.getHeight() == 0? 300 : v.getHeight(), 0.0f);
            animate.setDuration(300);
            animate.setFillAfter(true);
            v.startAnimation(animate);
            v.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            if (overlay != null) { overlay.setVisibility(View.VISIBLE);}
            v.setVisibility(View.VISIBLE);
        }
    }

    public static void slideOut(View v, final View overlay) {

        try {

            v.clearAnimation();
            v.setAnimation(null);

            TranslateAnimation animate = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                    v.getHeight());
            animate.setDuration(300);
            animate.setFillAfter(true);
            v.startAnimation(animate);
            v.setVisibility(View.GONE);

            if (overlay != null) {
                // Hides the overlay after 300 ms, matching the animation, so it stays until the
                // panel has slid away. Handler binds to the calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlay.setVisibility(View.GONE);
                    }
                }, 300);
            }

        } catch (Exception ex) {
            if (overlay != null) { overlay.setVisibility(View.GONE);}
            v.setVisibility(View.GONE);
        }
    }
}
