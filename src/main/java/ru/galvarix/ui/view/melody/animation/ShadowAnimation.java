/*
 * Crossfades two shadow views: as progress rises, A fades in while B fades out. Each view is set
 * GONE once its alpha is 0.01 or less and VISIBLE again above that. The fade occupies the first 1
 * / speed of the progress range. end and reset set the final states directly, with both alphas at
 * 1.
 */
package ru.galvarix.ui.view.melody.animation;

import android.animation.Animator;
import android.view.View;

public class ShadowAnimation {
    private View shadowA;
    private View shadowB;
    private float shadowAAlpha;
    private float shadowBAlpha;
    /**
     * Alpha at or below this counts as hidden, so a view is not left VISIBLE while nearly
     * transparent.
     */
    private float visibilyMargin = 0.01f;
    /**
     * At 2.4 the fade covers progress 0 to about 0.417 and later updates change nothing. The last
     * frame below that point sets the alphas a running animation is left with.
     */
    private float speed = 2.4f;

    private ProgressAnimation progressAnimation = new ProgressAnimation() {
        @Override
        void animate(float progress) {
            if (shadowA != null && shadowB != null) {
                // At progress 0.2, A gets alpha 0.48 and B gets 0.52.
                if (progress < 1f / speed) {
                    shadowAAlpha = speed * progress;
                    shadowBAlpha = 1f - shadowAAlpha;
                    shadowA.setAlpha(shadowAAlpha);
                    shadowB.setAlpha(shadowBAlpha);
                    syncVisibility(shadowA);
                    syncVisibility(shadowB);
                }
            }
        }
    };

    public void start() {
        progressAnimation.start();
    }

    public void reverse() {
        progressAnimation.reverse();
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        progressAnimation.addListener(listener);
    }

    /**
     * Visibility changes only when it disagrees with alpha, avoiding a setVisibility call on every
     * frame.
     */
    private void syncVisibility(View view) {
        if (isVisible(view) != isVisibleByAlpha(view)) {
            switchVisibility(view);
        }
    }

    private void switchVisibility(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    private boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private boolean isVisibleByAlpha(View view) {
        return view.getAlpha() > visibilyMargin;
    }

    public void setViews(View shadowA, View shadowB) {
        this.shadowA = shadowA;
        this.shadowB = shadowB;
    }

    public void setDuration(long duration) {
        progressAnimation.setDuration(duration);
    }

    /**
     * end jumps progress to 1, which the animate branch ignores, so A is made fully visible and B
     * gone here.
     */
    public void end() {
        progressAnimation.end();
        setShadowVisible(true);
    }

    /**
     * reset is the opposite state: progress 0, B shown at full alpha, A gone.
     */
    public void reset() {
        progressAnimation.reset();
        setShadowVisible(false);
    }

    private void setShadowVisible(boolean aVisible) {
        if (shadowA != null && shadowB != null) {
            shadowA.setAlpha(1f);
            shadowB.setAlpha(1f);
            shadowA.setVisibility(aVisible ? View.VISIBLE : View.GONE);
            shadowB.setVisibility(aVisible ? View.GONE : View.VISIBLE);
        }
    }
}
