/*
 * Cross-fades two views over 300 ms by animating alpha.
 */
package com.privenex.taflib.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimHelper {
    private static final long FADE_MS = 300;

    private AnimHelper() {
    }

    /**
     * Fades viewOut to GONE and viewIn to VISIBLE.
     */
    public static void switchViewsVisibilityByFade(final View viewOut, View viewIn) {
        viewIn.setAlpha(0f);
        viewIn.setVisibility(View.VISIBLE);
        // A view animator keeps its listener, so without clearing it a view that last faded out
        // would be set GONE when this fade-in ends.
        viewIn.animate().alpha(1f).setDuration(FADE_MS).setListener(null);
        // Passing the same view only fades it in, instead of also fading it out and hiding it.
        if (viewOut == viewIn) return;
        viewOut.animate().alpha(0f).setDuration(FADE_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewOut.setVisibility(View.GONE);
                viewOut.setAlpha(1f);
            }
        });
    }
}
